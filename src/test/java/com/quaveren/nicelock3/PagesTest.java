/*
 * Exercises MainActivity's drawer pages and the push-message service against local JSON data. Each
 * test starts from MainScreenBase and may first repoint the Firestore or remote-config file
 * property, or seed preferences and server topics. It then opens a page through the navigation
 * drawer, advances the main looper so the page's queued work runs, and reads the page's views.
 * Private helpers write temp JSON files, build list rows and find a snackbar in the view tree. The
 * last test calls the messaging service directly instead of going through an activity.
 */
package com.quaveren.nicelock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends MainScreenBase {
    /** The drawer item and list of the notification, Android 10 and Android 11 pages. */
    private static final int[][] LIST_PAGES = {{R.id.nav_notifications, R.id.lView_notifs},
            {R.id.nav_a10support, R.id.lView_a10}, {R.id.nav_a11support, R.id.lView_a10}};
    /** The sample cloud modules, in the order the pages list them. */
    private static final String[] MODULES = {"Alpha Lock+", "Beta Panel", "Gamma Clock", "Delta Sound"};
    /**
     * The exact text that snackbar() matches against the shown snackbar_text views.
     */
    private static final String PERMISSION_SNACK = "You haven't enabled notification permission for NiceLock. You can update it in system settings.";

    /**
     * Files from tempFile live here and are removed after each test; tmp.getRoot() also serves for
     * building paths that do not exist.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void open(MainActivity activity, int item) {
        // Selects the drawer item the way a tap would; idleFor moves the looper clock ahead one
        // second so delayed work runs too, which plain idle() would leave queued.
        activity.nvDrawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sets the stand-in server's subscription state for these topics before a test. */
    private static void serverTopics(boolean subscribed, String... topics) {
        for (String topic : topics) {
            // idle() after the loop runs whatever these calls posted, so the topics are settled
            // before the activity starts.
            if (subscribed) FirebaseMessaging.getInstance().subscribeToTopic(topic);
            else FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        idle();
    }

    private String tempFile(String json) throws Exception {
        // newFile gives a unique empty file under tmp; writing UTF-8 bytes keeps non-ASCII text
        // intact.
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The sample Firestore data with one more NewDB module (no support fields). */
    private String firestoreWith(String name, String packageName, int position) throws Exception {
        // Reads the path saved when this instance was built, so the base is always the original
        // sample data even if the test already repointed the property.
        JSONObject db = new JSONObject(new String(Files.readAllBytes(Paths.get(firestore)), StandardCharsets.UTF_8));
        // Added under the key extra with only name, package and defaultPosition; in
        // supportPagesCopyDataForListedPackages, position 5 puts the row at index 2.
        db.getJSONObject("NewDB").put("extra", new JSONObject().put("AppName", name)
                .put("PackageName", packageName).put("defaultPosition", position));
        return tempFile(db.toString());
    }

    /** Opens a page from the drawer while the cloud load is still on its way, then lets both run. */
    private MainActivity openBeforeCloudLoad(int item) {
        // create() only, so the drawer selection below happens before the activity starts and
        // before the cloud load can finish.
        ActivityController<MainActivity> controller = fresh().create();
        controller.get().nvDrawer.getMenu().performIdentifierAction(item, 0);
        // These are the remaining steps of setup(), run after the page is already chosen; idleFor
        // then completes both the page and the load.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row from the adapter, so it need not be on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A support page's list shows every module with {@code label} and its support text. */
    private static void assertSupportRows(ListView list, String label, String... support) {
        assertEquals(View.VISIBLE, list.getVisibility());
        // Callers pass one support text per module, in MODULES order.
        assertEquals(MODULES.length, list.getAdapter().getCount());
        for (int i = 0; i < MODULES.length; i++) {
            assertEquals(MODULES[i], rowText(list, i, R.id.aNameNotif));
            // The row text is the label followed by the support text, for example "Android 10
            // Support: " plus "Yes\nStable".
            assertEquals(label + support[i], rowText(list, i, R.id.supStat));
        }
    }

    /** The shown snackbar's content (text and action) whose text is {@code text}, or null. */
    private static ViewGroup snackbar(View view, String text) {
        // Matches the snackbar's text view by its library id and returns the parent, which also
        // holds snackbar_action, so a caller can click the action.
        if (view.getId() == R.id.snackbar_text && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            return (ViewGroup) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = snackbar(((ViewGroup) view).getChildAt(i), text);
                // The first match in depth-first order wins.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Job 13: the changelogs page shows ModuleInfo/changelog_en's ChangeLog rendered as HTML. */
    @Test
    public void changelogsPageShowsCloudChangelogAsHtml() {
        MainActivity activity = start();
        open(activity, R.id.nav_changelogs);

        TextView text = activity.findViewById(R.id.changelog_textview);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_changelog).getVisibility());
        // The cast to Spanned and the StyleSpan count check that markup was rendered, not just
        // that the plain text matches.
        assertTrue(text.getText().toString().startsWith("Version 3.0\n- Modules list is loaded from the cloud\n"));
        Spanned shown = (Spanned) text.getText();
        assertTrue(shown.getSpans(0, shown.length(), StyleSpan.class).length > 0);
    }

    /** Job 13: a failed read keeps the spinner and hides the text; a missing document shows an empty text. */
    @Test
    public void changelogReadFailureAndMissingDocument() throws Exception {
        MainActivity activity = start();
        // A path in the temp folder that was never created, so the read fails.
        System.setProperty(FS, new File(tmp.getRoot(), "missing.json").getPath());
        open(activity, R.id.nav_changelogs);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_changelog).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.changelog_textview).getVisibility());

        // ModuleInfo exists but holds no changelog_en document.
        System.setProperty(FS, tempFile("{\"ModuleInfo\": {}}"));
        // Leaving the page and opening it again makes it read the data once more under the new
        // property.
        open(activity, R.id.nav_modules);
        open(activity, R.id.nav_changelogs);
        TextView text = activity.findViewById(R.id.changelog_textview);
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_changelog).getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("", text.getText().toString());
    }

    /** Job 14: online the FAQ WebView loads the English FAQ URL; offline it loads nothing and a toast says so. */
    @Test
    public void faqPageLoadsUrlOnlineAndToastsOffline() {
        MainActivity activity = start();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is set as the active one before the page opens.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(activity, R.id.nav_faq);
        WebView web = activity.findViewById(R.id.webview_faq);
        assertEquals("https://docs.example/faq-en", shadowOf(web).getLastLoadedUrl());

        // With no active network, the page has to be opened again to see the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(activity, R.id.nav_modules);
        open(activity, R.id.nav_faq);
        web = activity.findViewById(R.id.webview_faq);
        // A null last URL means no load was started on the new page's WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("No internet connection, so this page can't be loaded: FAQ", ShadowToast.getTextOfLatestToast());
    }

    /** Job 15: rows restore <name>_sub, a tap toggles and saves it, Save syncs every topic with progress and a toast. */
    @Test
    public void notificationsPageTogglesAndSavesSubscriptions() {
        // Without the notification permission the page shows its snackbar.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Server state: three topics subscribed and Gamma not; the saved toggles below differ, so
        // Save has both subscribes and unsubscribes to do.
        serverTopics(true, "AlphaLock_en", "BetaPanel_en", "DeltaSound_en");
        serverTopics(false, "GammaClock_en");
        // The saved toggles turn on only Alpha and Gamma; the rows must show these rather than the
        // server state.
        prefs().edit().putInt("successful_initial_subs", 4).putBoolean("Alpha Lock+_sub", true)
                .putBoolean("Gamma Clock_sub", true).commit();
        MainActivity activity = start();
        open(activity, R.id.nav_notifications);

        ListView list = activity.findViewById(R.id.lView_notifs);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        boolean[] checked = {true, false, true, false};
        assertEquals(MODULES.length, list.getAdapter().getCount());
        for (int i = 0; i < MODULES.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(MODULES[i], ((TextView) row.findViewById(R.id.aNameNotif)).getText().toString());
            // The module name is the assertion message, so a failure names the row.
            assertEquals(MODULES[i], checked[i], ((CheckBox) row.findViewById(R.id.checkBoxNotif)).isChecked());
        }
        assertNotNull(snackbar(activity.getWindow().getDecorView(), PERMISSION_SNACK));

        // The laid-out child is clicked, not a new adapter view, so the test reads the same
        // CheckBox the click toggled.
        View alphaRow = list.getChildAt(0);
        list.performItemClick(alphaRow, 0, 0);
        assertFalse(((CheckBox) alphaRow.findViewById(R.id.checkBoxNotif)).isChecked());
        // The default of true makes this fail if the key was never written.
        assertFalse(prefs().getBoolean("Alpha Lock+_sub", true));

        Button save = activity.findViewById(R.id.button_savenotif);
        save.performClick();
        // Checked before idle(): the label counts finished topics out of all four, and the button
        // stays disabled while the work is queued.
        assertEquals("Updating (0/4)", save.getText().toString());
        assertFalse(save.isEnabled());
        idle();

        // Only Gamma remains: the tap turned Alpha off, and Beta and Delta were never on in the
        // saved toggles.
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("GammaClock_en"));
        assertFalse(topics.contains("AlphaLock_en"));
        assertFalse(topics.contains("BetaPanel_en"));
        assertFalse(topics.contains("DeltaSound_en"));
        assertEquals("Notification settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("notification_subs_savedbyuser", false));
        assertEquals("Save", save.getText().toString());
        assertTrue(save.isEnabled());
    }

    /** Job 15: a refused topic still counts towards the total and gives the failure toast; with the permission granted no snackbar shows. */
    @Test
    public void notificationsSaveCompletesWhenATopicIsRefused() throws Exception {
        // Adds a fifth module whose topic the test expects to stay unsubscribed after Save.
        System.setProperty(FS, firestoreWith("Omega Lock!", "com.example.nicemodules.omega", 12));
        // Beta starts unsubscribed on the server but on in the toggles, so its subscribe has to go
        // through.
        serverTopics(false, "BetaPanel_en");
        prefs().edit().putInt("successful_initial_subs", 4).putBoolean("Omega Lock!_sub", true)
                .putBoolean("Beta Panel_sub", true).commit();
        MainActivity activity = start();
        open(activity, R.id.nav_notifications);
        // The permission granted by the base class means no snackbar shows.
        assertNull(snackbar(activity.getWindow().getDecorView(), PERMISSION_SNACK));

        Button save = activity.findViewById(R.id.button_savenotif);
        save.performClick();
        // The total counts every module, including the one whose topic fails.
        assertEquals("Updating (0/5)", save.getText().toString());
        idle();

        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("BetaPanel_en"));
        // The failed topic is absent while Beta's went through, so one failure does not stop the
        // others.
        assertFalse(topics.contains("OmegaLock!_en"));
        assertEquals("Save", save.getText().toString());
        assertTrue(save.isEnabled());
        assertEquals(activity.getString(R.string.notificationSub_failed_toast), ShadowToast.getTextOfLatestToast());
        // Even after a failure, the settings are still marked as saved by the user.
        assertTrue(prefs().getBoolean("notification_subs_savedbyuser", false));
    }

    /** Jobs 15-17: without cloud data the notification and support pages keep their spinner and hide the list. */
    @Test
    public void listPagesWaitForCloudData() {
        // The data file does not exist, so the cloud data never arrives.
        System.setProperty(FS, new File(tmp.getRoot(), "missing.json").getPath());
        MainActivity activity = start();
        for (int[] page : LIST_PAGES) {
            open(activity, page[0]);
            // Two seconds beyond the one in open show the spinner is not just waiting out a short
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // page[1] is the list id; both support pages share lView_a10.
            assertEquals(View.GONE, activity.findViewById(page[1]).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        }
    }

    /** Jobs 15-17: with a cloud list that holds no modules, the pages open and show it empty. */
    @Test
    public void listPagesOpenWithEmptyCloudList() throws Exception {
        // NewDB exists but has no module entries.
        System.setProperty(FS, tempFile("{\"NewDB\": {}}"));
        MainActivity activity = start();
        for (int[] page : LIST_PAGES) {
            open(activity, page[0]);
            ListView list = activity.findViewById(page[1]);
            assertEquals(View.VISIBLE, list.getVisibility());
            // The empty list is visible rather than hidden behind the spinner, so an empty result
            // still counts as loaded.
            assertEquals(0, list.getAdapter().getCount());
        }
    }

    /** Jobs 15-17: pages opened before the cloud load show the cloud list, with the saved toggles restored. */
    @Test
    public void pagesOpenedBeforeCloudLoadShowCloudList() {
        // priv_agreed is set here because fresh() skips the write that controller() makes.
        prefs().edit().putBoolean("priv_agreed", true).putInt("successful_initial_subs", 4)
                .putBoolean("Gamma Clock_sub", true).commit();
        // Gamma is on both on the server and in the saved toggles, so a Save from a page that
        // loaded late must keep it subscribed.
        serverTopics(true, "GammaClock_en");
        MainActivity activity = openBeforeCloudLoad(R.id.nav_notifications);
        // Save runs right after opening, on the list the page holds once the late load has
        // arrived.
        activity.findViewById(R.id.button_savenotif).performClick();
        idle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("GammaClock_en"));

        // Each call builds a new activity; the earlier one stays in the base class's list and is
        // destroyed at teardown.
        activity = openBeforeCloudLoad(R.id.nav_a10support);
        // Row 2 is Gamma Clock, and its text matches the full cloud data.
        assertEquals("Android 10 Support: Yes\nStable", rowText(activity.findViewById(R.id.lView_a10), 2, R.id.supStat));
        activity = openBeforeCloudLoad(R.id.nav_a11support);
        assertEquals("Android 11 Support: Yes\nBeta", rowText(activity.findViewById(R.id.lView_a10), 2, R.id.supStat));
    }

    /** Job 16: the Android 10 support page lists each cloud module with its A10Support and ModuleStatus. */
    @Test
    public void a10SupportPageListsCloudSupportText() {
        MainActivity activity = start();
        open(activity, R.id.nav_a10support);

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertSupportRows(activity.findViewById(R.id.lView_a10), "Android 10 Support: ",
                "Yes\nStable", "Yes\nStable", "Yes\nStable", "Partial\nBeta");
    }

    /** Job 17: the Android 11 support page shows the a11_notice and each module's A11Support and ModuleStatus11. */
    @Test
    public void a11SupportPageListsCloudSupportTextAndNotice() {
        MainActivity activity = start();
        open(activity, R.id.nav_a11support);

        // textView2 holds the a11_notice value from remote config.
        TextView notice = activity.findViewById(R.id.textView2);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Some modules still wait for Android 11 updates.", notice.getText().toString());
        assertSupportRows(activity.findViewById(R.id.lView_a10), "Android 11 Support: ",
                "Yes\nStable", "Partial\nBeta", "Yes\nBeta", "No\nWaiting");
    }

    /** Job 17: an empty a11_notice leaves the notice hidden while the list still shows. */
    @Test
    public void a11NoticeHiddenWhenEmpty() throws Exception {
        // Replaces the whole remote-config file: a11_showSnack stays true and a11_notice is empty.
        System.setProperty(RC, tempFile("{\"a11_showSnack\": true, \"a11_notice\": \"\"}"));
        MainActivity activity = start();
        open(activity, R.id.nav_a11support);

        // The empty notice is GONE rather than shown as an empty view.
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lView_a10).getVisibility());
    }

    /** Job 17: after the update check the A11 status snackbar shows, and its action opens the Android 11 page. */
    @Test
    public void a11SnackbarActionOpensA11Page() {
        MainActivity activity = start();
        // Looked up by the app's string resource, so the test does not depend on the wording.
        ViewGroup snack = snackbar(activity.getWindow().getDecorView(), activity.getString(R.string.a11_snackbar_text));
        assertNotNull(snack);

        // snackbar() returns the parent, which also holds the action button.
        snack.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page counts as open when the fragment in const_layout is the Android 11 one and the
        // drawer marks its item as checked.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.const_layout) instanceof A11SupportFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lView_a10).getVisibility());
        assertEquals(R.id.nav_a11support, activity.nvDrawer.getCheckedItem().getItemId());
    }

    /** Jobs 16-17: a listed package without support data copies it from entry 0 (A10) and entry 3 (A11). */
    @Test
    public void supportPagesCopyDataForListedPackages() throws Exception {
        // Adds a module with a listed package and no support fields; position 5 places it at row 2
        // among the samples.
        System.setProperty(FS, firestoreWith("Stats Module", "com.samsung.android.statsd", 5));
        MainActivity activity = start();

        open(activity, R.id.nav_a10support);
        ListView list = activity.findViewById(R.id.lView_a10);
        assertEquals("Stats Module", rowText(list, 2, R.id.aNameNotif));
        // Its Android 10 text equals entry 0's, "Yes\nStable".
        assertEquals("Android 10 Support: Yes\nStable", rowText(list, 2, R.id.supStat));

        open(activity, R.id.nav_a11support);
        list = activity.findViewById(R.id.lView_a10);
        assertEquals("Android 11 Support: Yes\nBeta", rowText(list, 2, R.id.supStat));
    }

    /** Job 18: the refresh rate page opens from the drawer and shows its text. */
    @Test
    public void refreshRatePageShowsText() {
        MainActivity activity = start();
        open(activity, R.id.nav_refreshrate);

        // The page's text has no id to find, so it is read as the first child of the fragment's
        // root view.
        ViewGroup page = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.const_layout).getView();
        TextView text = (TextView) page.getChildAt(0);
        // isShown also requires every ancestor to be visible, so this confirms the page is on
        // screen.
        assertTrue(text.isShown());
        assertEquals(activity.getString(R.string.refresh_rate_info), text.getText().toString());
    }

    /** Job 19: a push message is posted as a notification with its title and body on the "default" channel; a data-only one is not. */
    @Test
    public void pushMessageShowsNotificationOnDefaultChannel() {
        // create() only; onMessageReceived is called directly, without any messaging connection.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("module", "Zeta Lock");
        // The first message carries only data keys, so it must not produce a notification.
        service.onMessageReceived(new RemoteMessage(data));
        // Adding a title and body to the same bundle turns the second message into one that must
        // be posted.
        data.putString("gcm.notification.title", "New module");
        data.putString("gcm.notification.body", "Zeta Lock is out");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("default"));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Exactly one notification, which shows the data-only message posted nothing.
        assertEquals(1, all.size());
        Notification notification = all.get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("New module", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zeta Lock is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
