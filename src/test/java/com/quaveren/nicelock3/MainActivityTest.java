/*
 * Walks MainActivity's user-facing jobs end to end in Robolectric. Each test starts the activity
 * and drives it through taps, menu choices, dialogs and lifecycle calls. It then asserts on the
 * resulting views, stored preferences, toasts, dialogs and started intents. Installed packages,
 * permissions, connectivity and sample cloud data are set before the start, because the activity
 * reads them while loading. Two helpers read the policy dialog's loaded URL and the banner's first
 * view, and settle steps the navigation drawer's slide.
 */
package com.quaveren.nicelock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenBase {

    /**
     * The URL the policy dialog's WebView loaded last tells the online page from the bundled one.
     */
    private static String policyUrl(AlertDialog policy) {
        return shadowOf((WebView) policy.findViewById(R.id.webview_dialog)).getLastLoadedUrl();
    }

    /**
     * Null until a banner has been added to the ad view, so tests use it to see whether ads were
     * prepared.
     */
    private static View banner(MainActivity a) {
        return ((MaxAdView) a.findViewById(R.id.maxAdView)).getChildAt(0);
    }

    /** Job 1: first run, online policy; Agree stores the choice, prepares ads (shown from the next resume), asks for notifications. */
    @Test
    public void firstRunAgreePreparesAds() {
        // Denying the notification permission makes the activity ask for it, so the request can be
        // checked after agreeing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = fresh().setup();
        MainActivity a = c.get();
        // On a first run the latest dialog is the privacy policy, loaded from the online URL
        // because the network is up.
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.priv_policy_url), policyUrl(policy));
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("priv_agreed", false));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog now on top is the ad consent, and accepting it is what brings the banner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shows(banner(a), "Ad"));
        // The interstitial prepared on agree appears on the first following resume, not at once.
        c.pause().resume();
        assertEquals(1, a.ads_showed);
    }

    /** Job 1: offline the bundled policy loads; Exit stores false and finishes. */
    @Test
    public void firstRunExitOffline() {
        // No active network makes the policy dialog load the copy bundled in the assets.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = fresh().setup().get();
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/privacy_policy.html", policyUrl(policy));
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // contains together with the false value shows that the refusal is stored, not merely
        // absent.
        assertTrue(prefs().contains("priv_agreed"));
        assertFalse(prefs().getBoolean("priv_agreed", true));
        assertTrue(a.isFinishing());
        // Exiting prepares no ads, so no banner exists.
        assertNull(banner(a));
    }

    /** Job 2: bundled list first, then the NewDB collection replaces it, sorted and with status rows. */
    @Test
    public void moduleListBundledThenCloud() {
        install(BETA, "1.4.2");
        // create alone shows the bundled list; the cloud collection arrives only after start,
        // resume and the idle.
        ActivityController<MainActivity> c = controller().create();
        MainActivity a = c.get();
        assertEquals("Alpha Lock+,Beta Panel,Gamma Clock,Delta Sound", names(a));
        // In the bundled list row 2 is marked as a lab module; after the cloud load the same row
        // shows install status.
        assertEquals("Lab module", row(a, 2, R.id.aIsInstalled));
        c.start().resume().visible();
        idle();
        assertEquals("Alpha Lock+,Beta Panel,Gamma Clock,Delta Sound", names(a));
        assertEquals("Not installed", row(a, 0, R.id.aIsInstalled));
        // Beta installed at 1.4.2 matches the newest version, so it reads Installed rather than
        // Update available.
        assertEquals("Installed", row(a, 1, R.id.aIsInstalled));
        assertEquals("Not installed", row(a, 2, R.id.aIsInstalled));
        // Delta's row shows a module-specific text in place of the status.
        assertEquals("Needs the sound add-on from the store.", row(a, 3, R.id.aIsInstalled));
        assertEquals(a.lView.getAdapter().getCount(), a.gView.getAdapter().getCount());
    }

    /** Job 3: the cloud launcher tries ACTION_MAIN, then the SETTINGS action, then runConfig, else the error dialog. */
    @Test
    public void cloudLauncher() {
        // With activity checking on, only intents that resolve to a registered activity start, so
        // each stage below adds one target and the next tap moves up one step.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(DELTA, "0.9.1");
        MainActivity a = start();

        // Delta is installed at 0.9.1 but no activity resolves yet, so the tap logs the
        // installed-but-unconfigured event and shows the not-installed dialog.
        tap(a, 3);
        assertEquals("Missing_Launch_Config_ForInstalled", lastEvent());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                a.getString(R.string.not_installed_dialog_title)));

        // A LauncherActivity with a MAIN filter satisfies runConfig entry 1, the last resort.
        ComponentName runConfig1 = new ComponentName(DELTA, DELTA + ".LauncherActivity");
        pm.addActivityIfNotPresent(runConfig1);
        pm.addIntentFilterForActivity(runConfig1, new IntentFilter(Intent.ACTION_MAIN));
        tap(a, 3);
        assertEquals(runConfig1, next(a).getComponent());
        assertEquals("Cloud_Launch_Success", lastEvent());

        // A filter for the SETTINGS action takes precedence over runConfig.
        ComponentName settings = new ComponentName(DELTA, DELTA + ".SettingsActivity");
        pm.addActivityIfNotPresent(settings);
        pm.addIntentFilterForActivity(settings, new IntentFilter(DELTA + ".action.SETTINGS"));
        tap(a, 3);
        assertEquals(DELTA + ".action.SETTINGS", next(a).getAction());
        // Adding MAIN to the same activity makes the first attempt, ACTION_MAIN, succeed on it.
        pm.addIntentFilterForActivity(settings, new IntentFilter(Intent.ACTION_MAIN));
        tap(a, 3);
        Intent main = next(a);
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertEquals(settings, main.getComponent());

        // Alpha Lock+ is not installed, so nothing starts and the unknown-install event is logged.
        tap(a, 0);
        assertNull(next(a));
        assertEquals("CouldntLaunch_InstallUnknown", lastEvent());
    }

    /** Job 3: flag fallback_cloud_launch switches to the legacy launcher and its fixed class names. */
    @Test
    public void legacyLauncherWhenFlagged() throws Exception {
        useFile(RC, "{'fallback_cloud_launch': true}");
        shadowOf(app).checkActivities(true);
        // The legacy path uses a fixed class name and the SETTINGS action; registering exactly
        // that pair lets the Beta tap start it.
        ComponentName legacy = new ComponentName(BETA, "com.samsung.systemui.lockstar.presentation.settings.main.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(legacy);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(legacy, new IntentFilter(BETA + ".action.SETTINGS"));
        MainActivity a = start();
        tap(a, 1);
        Intent started = next(a);
        assertEquals(legacy, started.getComponent());
        assertEquals(BETA + ".action.SETTINGS", started.getAction());
    }

    /** Job 4: list/grid switch, AMOLED, sort dialog and the updates-by-Android-version toast. */
    @Test
    public void menuViewOptions() {
        MainActivity a = start();
        // The first toggle shows the grid and stores the list's visibility as GONE; the second
        // restores the list and stores VISIBLE.
        choose(a, R.id.action_gridlist);
        assertEquals(View.VISIBLE, a.gView.getVisibility());
        assertEquals(View.GONE, prefs().getInt("ListVisibility", -1));
        choose(a, R.id.action_gridlist);
        assertEquals(View.VISIBLE, a.lView.getVisibility());
        assertEquals(View.VISIBLE, prefs().getInt("ListVisibility", -1));

        choose(a, R.id.amoledBG_button);
        assertTrue(menu(a, R.id.amoledBG_button).isChecked());
        assertTrue(prefs().getBoolean("amoledBG_in_night", false));

        choose(a, R.id.Sort_button);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is A-Z, so Delta Sound now comes before Gamma Clock, unlike the default order.
        sort.getListView().performItemClick(null, 0, 0);
        assertTrue(prefs().getBoolean("ABCSortEnabled", false));
        assertEquals("Alpha Lock+,Beta Panel,Delta Sound,Gamma Clock", names(a));

        // The option is on by default, so one choice turns it off and shows the off toast.
        choose(a, R.id.updatesBasedOnAndroidVer);
        assertFalse(prefs().getBoolean("compareForUsersAndroidVer", true));
        assertEquals(a.getString(R.string.androidSpecificVersionToastOff), ShadowToast.getTextOfLatestToast());
    }

    /** Job 4: the night-mode picker stores the mode and recreates the activity in it. */
    @Test
    public void menuNightModeRecreates() {
        ActivityController<MainActivity> c = controller().setup();
        MainActivity a = c.get();
        idle();
        // The day item is checked while the default mode is in use.
        choose(a, R.id.action_nightmode);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.menupop_day).isChecked());
        // The listener is called directly, as a tap on the night item would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menupop_night));
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().getInt("NightModeState", 0));
        // Choosing a mode recreates the activity. The old instance is destroyed, and the
        // controller now returns the new one, which runs in the mode that was set as default.
        assertTrue(a.isDestroyed());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(c.get().isDestroyed());
    }

    /** Job 4: hide not-installed and show lab modules store their choice and recreate. */
    @Test
    public void menuHideNotInstalledAndLab() {
        install(BETA, "1.4.2");
        ActivityController<MainActivity> c = controller().setup();
        idle();
        // The choice recreates the activity, so b is the new instance from the controller; with
        // only Beta installed it lists only Beta Panel.
        choose(c.get(), R.id.hideapps_button);
        assertTrue(prefs().getBoolean("hideNotInstalled", false));
        MainActivity b = c.get();
        assertEquals("Beta Panel", names(b));
        assertTrue(menu(b, R.id.hideapps_button).isChecked());
        choose(b, R.id.showGLAB);
        // Lab modules are shown by default, so the toggle stores false and recreates the activity
        // again.
        assertFalse(prefs().getBoolean("showLabModules", true));
        assertTrue(b.isDestroyed());
    }

    /** Job 4: share, purchase, forum, privacy policy and notification settings. */
    @Test
    public void menuLinksAndPages() {
        MainActivity a = start();
        choose(a, R.id.Share_button);
        // Share goes through a chooser whose wrapped SEND intent carries the free app's store
        // link.
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.quaveren.nicelock3\n"));

        choose(a, R.id.purchase_button);
        // Purchase opens the store page of the package with the Paid suffix.
        assertEquals("market://details?id=com.quaveren.nicelock3Paid", next(a).getDataString());
        choose(a, R.id.XDA_button);
        assertTrue(next(a).getDataString().startsWith("https://forum.xda-developers.com/"));

        choose(a, R.id.priv_pol_button);
        assertEquals(a.getString(R.string.priv_policy_url), policyUrl((AlertDialog) ShadowDialog.getLatestDialog()));

        choose(a, R.id.Notification_Settings_Button);
        // Notification settings opens the same page as the drawer and checks that drawer item.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.const_layout) instanceof NotificationsFragment);
        assertTrue(a.nvDrawer.getMenu().findItem(R.id.nav_notifications).isChecked());
    }

    /** Job 5: long-press menu: ignore update, app settings, shortcut dialog, copy name and version. */
    @Test
    public void contextMenu() {
        // Beta is installed at 1.0 against the newest 1.4.2, so it has an update, while row 0 is
        // not installed.
        install(BETA, "1.0");
        MainActivity a = start();
        // -1 means the item is absent: ignoring an update is offered only on a row that has one.
        assertEquals(-1, itemIndex(longPress(a, 0), R.id.ignoreUpdate));
        // Ignoring stores the key of the newest version and updates the row at once, after which
        // the item disappears.
        contextItem(a, 1, R.id.ignoreUpdate);
        assertTrue(prefs().getBoolean(BETA + "_ignoreupdate_1.4.2", false));
        assertEquals("Installed", row(a, 1, R.id.aIsInstalled));
        assertEquals(-1, itemIndex(longPress(a, 1), R.id.ignoreUpdate));

        // App settings for a module that is not installed only shows a toast; for an installed one
        // it opens the system details page for its package.
        contextItem(a, 0, R.id.context_appsettings);
        assertEquals("Alpha Lock+ is not installed", ShadowToast.getTextOfLatestToast());
        contextItem(a, 1, R.id.context_appsettings);
        Intent details = next(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + BETA, details.getDataString());

        // Accepting the shortcut dialog leads to the paid app's store page.
        contextItem(a, 1, R.id.context_shortcut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(next(a).getDataString().endsWith("id=com.quaveren.nicelock3Paid"));

        contextItem(a, 1, R.id.context_package);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the module name and its installed version on the clipboard, separated by a
        // space.
        assertEquals("Beta Panel 1.0", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 6: an older installed version shows the update text and snackbar; then the A11 snack. */
    @Test
    public void updateSnackbarThenA11Snack() throws Exception {
        // 1.4 is below 1.4.2, so the row text and the update snackbar both appear, while the A11
        // snackbar waits.
        install(BETA, "1.4");
        MainActivity a = start();
        assertEquals("Update available", row(a, 1, R.id.aIsInstalled));
        View root = a.getWindow().getDecorView();
        assertTrue(shows(root, a.getString(R.string.update_snackbar_text)));
        assertFalse(shows(root, a.getString(R.string.a11_snackbar_text)));
        // The snackbar's action opens the forum, and a second later the A11 snackbar is showing.
        a.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(next(a).getDataString().startsWith("https://forum.xda-developers.com/"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(root, a.getString(R.string.a11_snackbar_text)));
    }

    /** Job 7: drawer pages replace the content; home opens and closes it; Back returns to modules. */
    @Test
    public void navigationDrawer() {
        MainActivity a = start();
        // items and pages pair by index: each drawer item must put exactly that fragment class in
        // the content container.
        int[] items = {R.id.nav_changelogs, R.id.nav_faq, R.id.nav_notifications, R.id.nav_a10support,
                R.id.nav_a11support, R.id.nav_refreshrate};
        Class<?>[] pages = {ChangelogsFragment.class, FAQFragment.class, NotificationsFragment.class,
                A10SupportFragment.class, A11SupportFragment.class, RefreshRateFragment.class};
        for (int i = 0; i < items.length; i++) {
            a.nvDrawer.getMenu().performIdentifierAction(items[i], 0);
            idle();
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.const_layout);
            assertEquals(pages[i], shown.getClass());
        }
        // The modules item removes the fragment, leaving the module list itself.
        a.nvDrawer.getMenu().performIdentifierAction(R.id.nav_modules, 0);
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.const_layout));

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // home toggles the drawer, and settle lets each slide finish before the state is read.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        a.nvDrawer.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        idle();
        // Back from a drawer page returns to the modules and checks that item.
        a.onBackPressed();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.const_layout));
        assertEquals(R.id.nav_modules, a.nvDrawer.getCheckedItem().getItemId());
    }

    /** Robolectric does not draw, so the drawer's slide is stepped as a frame would. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll moves the drawer's settling slide to where the advanced clock puts it, the
        // step a real frame would perform.
        drawer.computeScroll();
        idle();
    }

    /** Job 8: the first cloud load subscribes every module's topic and the Android SDK topic. */
    @Test
    public void firstCloudLoadSubscribesTopics() {
        String[] topics = {"AlphaLock_en", "BetaPanel_en", "GammaClock_en", "DeltaSound_en",
                "AndroidSDK" + Build.VERSION.SDK_INT + "_en"};
        // Unsubscribing first makes every topic found afterwards a result of this first load.
        for (String t : topics) FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
        idle();
        start();
        Set<String> subscribed = FirebaseMessaging.getInstance().getSubscribedTopics();
        for (String t : topics) assertTrue(t, subscribed.contains(t));
        // The count is four, one per module; the SDK topic is not part of it.
        assertEquals(4, prefs().getInt("successful_initial_subs", 0));
        // Each module's name plus _sub records its subscription, here for Alpha Lock+.
        assertTrue(prefs().getBoolean("Alpha Lock+_sub", false));
        assertEquals(Build.VERSION.SDK_INT, prefs().getInt("androidVerSub", 0));
    }

    /** Job 9: a resume without an ad asks for a review past the trigger; the count resets and is saved. */
    @Test
    public void reviewPromptResetsLaunchCount() {
        // 15 is not past the trigger and comes back unchanged; 16 is, so the review runs and 0 is
        // stored after destroy. No consent is given, so no resume shows an ad.
        for (int count : new int[]{15, 16}) {
            prefs().edit().putInt("app_launch_count", count).commit();
            ActivityController<MainActivity> c = controller().setup();
            idle();
            c.pause().resume().pause().resume();
            idle();
            c.pause().stop().destroy();
            assertEquals(count == 16 ? 0 : 15, prefs().getInt("app_launch_count", -1));
        }
    }

    /** Job 10: consent dialog, banner, an interstitial on resume, and the consent reset item. */
    @Test
    public void adsConsentBannerAndReset() {
        ActivityController<MainActivity> c = controller().setup();
        MainActivity a = c.get();
        idle();
        // Before consent there is no banner and the reset item is hidden.
        assertNull(banner(a));
        assertFalse(menu(a, R.id.reset_ad_consent).isVisible());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shows(banner(a), "Ad"));
        c.pause().resume();
        assertEquals(1, a.ads_showed);

        // The menu is rebuilt so that it reflects the consent now given, which makes the reset
        // item visible.
        a.invalidateOptionsMenu();
        idle();
        assertTrue(menu(a, R.id.reset_ad_consent).isVisible());
        choose(a, R.id.reset_ad_consent);
        android.app.AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // Declining in the reset dialog stores has_user_consent as false.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.getSharedPreferences("applovin_privacy_stub", 0).getBoolean("has_user_consent", true));
    }

    /** Job 11: the licence refusal hides both lists; the panel's images open the store pages. */
    @Test
    public void licenceBlockPanel() {
        MainActivity a = start();
        // With the licence refused at start, the block panel shows and both the list and the grid
        // are gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.checkView).getVisibility());
        assertEquals(View.GONE, a.lView.getVisibility());
        assertEquals(View.GONE, a.gView.getVisibility());
        // The two images open the free and the paid store pages.
        a.findViewById(R.id.imageViewfree).performClick();
        assertEquals("market://details?id=com.quaveren.nicelock3", next(a).getDataString());
        a.findViewById(R.id.imageViewpaid).performClick();
        assertEquals("market://details?id=com.quaveren.nicelock3Paid", next(a).getDataString());
    }

    /** Job 12: the notification permission is asked once; a denial shows a toast and is remembered. */
    @Test
    public void notificationPermissionAskedOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = start();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Feeding back a denied result produces the toast and sets the remembered flag.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.notification_permisson_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("NotifPermissionEverAsked", false));
        // A new start with the flag set does not ask again.
        assertNull(shadowOf(start()).getLastRequestedPermission());
        // Without the flag but with the permission already granted, there is also nothing to ask.
        prefs().edit().remove("NotifPermissionEverAsked").commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}
