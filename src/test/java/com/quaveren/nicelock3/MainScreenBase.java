/*
 * Gives the MainActivity tests a shared Robolectric harness. Before each test it grants the
 * notification permission and gives Picasso a new provider. Activities are built through fresh()
 * or controller(), which record every controller so restore() can destroy those still alive and
 * reset night mode and the two data-file properties. Helpers run the main looper, read list rows
 * through the adapter, drive toolbar and context menus, and search the view tree for shown text. A
 * test therefore builds, starts, idles and then inspects.
 */
package com.quaveren.nicelock3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up for the MainActivity tests: host state, starting, and reading the screen. */
abstract class MainScreenBase {
    static final String ALPHA = "com.example.nicemodules.alpha";
    static final String BETA = "com.example.nicemodules.beta";
    static final String DELTA = "com.example.nicemodules.delta";
    /**
     * Keys of the system properties that hold the paths of the JSON data files; useFile and tests
     * repoint them, and restore() puts back the values read when this instance was built.
     */
    static final String FS = "nicelock.firestore.file";
    static final String RC = "nicelock.remoteconfig.file";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes one instance per test method, so this holds the value as it was before the
     * current test changed it.
     */
    final String firestore = System.getProperty(FS);
    private final String remoteConfig = System.getProperty(RC);
    /**
     * Every controller built by fresh(), kept so restore() can tear down activities a test left
     * running.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void grantNotifications() {
        // Granted before each test; a test that needs the permission missing denies it again
        // before starting the activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The provider Picasso's manifest declares, which a device installs before the app starts.
     * Robolectric quits each test's background threads, Picasso's dispatcher among them, so each
     * test gets a new Picasso.
     */
    @Before
    public void installPicassoProvider() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @After
    public void restore() {
        for (ActivityController<MainActivity> c : started) {
            // A test may already have destroyed an activity itself, so only live ones go through
            // pause, stop and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Runs callbacks posted during teardown before the shared state below is reset.
        idle();
        // Night mode is static, process-wide state in AppCompatDelegate, so without this reset a
        // dark-mode test would leak into the next one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        System.setProperty(FS, firestore);
        System.setProperty(RC, remoteConfig);
    }

    /**
     * Runs each task queued on the main looper that is due now; delayed tasks wait until the clock
     * is advanced, for example with idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preferences file named MainActivity; tests seed flags here before the activity is built.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Registers the package with the shadow package manager, so lookups by this name find it with
     * this versionName.
     */
    void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A returning user who agreed to the policy, not yet created. */
    ActivityController<MainActivity> controller() {
        // commit() writes synchronously, so the flag is stored before the activity is created.
        prefs().edit().putBoolean("priv_agreed", true).commit();
        return fresh();
    }

    ActivityController<MainActivity> fresh() {
        // Built but not created, so the caller drives the lifecycle; recording it lets restore()
        // destroy it later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        started.add(c);
        return c;
    }

    MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible; idle() then runs what those
        // steps posted.
        MainActivity a = controller().setup().get();
        idle();
        return a;
    }

    /** Points a stand-in at a temp JSON file; single quotes are written as double quotes. */
    static void useFile(String property, String json) throws Exception {
        File f = File.createTempFile("nicelock", ".json");
        f.deleteOnExit();
        // Lets tests write JSON in Java strings without escaping, so {'a': 1} becomes {"a": 1};
        // note that any apostrophe inside a value is turned into a double quote too.
        Files.writeString(f.toPath(), json.replace('\'', '"'));
        System.setProperty(property, f.getPath());
    }

    static String row(MainActivity a, int pos, int textId) {
        // Builds a new row view from the adapter instead of reading a child of the list, so this
        // works for rows that are off screen or not laid out.
        View v = a.lView.getAdapter().getView(pos, null, a.lView);
        return ((TextView) v.findViewById(textId)).getText().toString();
    }

    static String names(MainActivity a) {
        List<String> out = new ArrayList<>();
        // Joins the names in adapter order, so three rows give "A,B,C" and an empty list gives "".
        for (int i = 0; i < a.lView.getAdapter().getCount(); i++) out.add(row(a, i, R.id.aNametxt));
        return String.join(",", out);
    }

    static void tap(MainActivity a, int pos) {
        // With a null view, performItemClick still calls the list's item listener with this
        // position and id.
        a.lView.performItemClick(null, pos, pos);
        idle();
    }

    static MenuItem menu(MainActivity a, int id) {
        // Returns null when the toolbar menu has no item with this id.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void choose(MainActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static Intent next(MainActivity a) {
        // Robolectric removes the intent it returns, so each call consumes one; it returns null
        // once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    String lastEvent() {
        List<String> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Returns the newest event, or null when nothing has been logged.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Long-presses a row as the list's touch handler does; returns the context menu dialog. */
    static AlertDialog longPress(MainActivity a, int pos) {
        View v = a.lView.getAdapter().getView(pos, null, a.lView);
        // performLongPress is not public on AbsListView, so it is called by reflection with the
        // arguments the touch handler passes: the row view, the position and the id, here also the
        // position.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, a.lView, "performLongPress",
                ClassParameter.from(View.class, v), ClassParameter.from(int.class, pos),
                ClassParameter.from(long.class, (long) pos));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Index of a context menu item in the dialog, -1 when it is not shown. */
    static int itemIndex(AlertDialog menuDialog, int id) {
        android.widget.ListAdapter items = menuDialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter entry is a MenuItem; matching by id keeps the result right even when
            // hidden items shift the positions.
            if (((MenuItem) items.getItem(i)).getItemId() == id) return i;
        }
        return -1;
    }

    static void contextItem(MainActivity a, int pos, int id) {
        AlertDialog d = longPress(a, pos);
        shadowOf(d).clickOnItem(itemIndex(d, id));
        idle();
    }

    static boolean shows(View v, String text) {
        // Depth-first search. A match needs the view to be shown (itself and every ancestor
        // visible and attached), to be a TextView and to hold exactly this text.
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
