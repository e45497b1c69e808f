/*
 * Checks the rules behind MainActivity one at a time. Static helpers are called directly with
 * edge-case input. The other tests seed sample data, installed packages, preferences and device
 * state, then start the activity. They assert on the rows, preferences, analytics events and
 * started intents that follow. All seeding happens before the start, because the activity applies
 * these rules while it loads.
 */
package com.quaveren.nicelock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest extends MainScreenBase {

    /** Rule: dotted versions compare numerically part by part; non-numbers count as 0; null is no update. */
    @Test
    public void isUpdateAvailable() {
        // Each part is compared as a number, so 1.9 against 1.10 is 9 against 10, an update; a
        // plain string comparison would order them the other way.
        assertTrue(MainActivity.isUpdateAvailable("2.1", "2.1.1"));
        assertTrue(MainActivity.isUpdateAvailable("1.9", "1.10"));
        assertFalse(MainActivity.isUpdateAvailable("1.10", "1.9"));
        // Missing parts count as zero, so 1.0 and 1.0.0 are equal and there is no update.
        assertFalse(MainActivity.isUpdateAvailable("1.0", "1.0.0"));
        // "rc" counts as 0, so 1.2.rc is 1.2.0 against 1.2 and nothing is newer; in the next case
        // "2-beta" is not a number, so the installed side reads as 1.0, behind 1.2.1.
        assertFalse(MainActivity.isUpdateAvailable("1.2.rc", "1.2"));
        assertTrue(MainActivity.isUpdateAvailable("1.2-beta", "1.2.1"));
        // A null on either side gives false rather than an exception.
        assertFalse(MainActivity.isUpdateAvailable(null, "2"));
        assertFalse(MainActivity.isUpdateAvailable("2", null));
    }

    /** Rule: runConfig keeps object entries only, every value read as a string; null gives an empty map. */
    @Test
    public void convertRunConfigToMap() throws Exception {
        // The replace turns single quotes into double quotes so the text is valid JSON; entry "2"
        // is a plain string and is dropped, while the number 5 in entry "1" comes back as "5".
        Map<String, Map<String, String>> m = MainActivity.convertRunConfigToMap(
                new JSONObject("{'1': {'package': 'p', 'n': 5}, '2': 'x'}".replace('\'', '"')));
        assertEquals(1, m.size());
        assertEquals("p", m.get("1").get("package"));
        assertEquals("5", m.get("1").get("n"));
        assertTrue(MainActivity.convertRunConfigToMap(null).isEmpty());
    }

    /** Rule: network country, the SIM country on CDMA, else "nl" for a wrong length or an exception. */
    @Test
    public void userCountryFallbacks() {
        // The shadow sets what the telephony service reports, so each assertion below changes one
        // value and reads the country again.
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tm.setNetworkCountryIso("DE");
        tm.setSimCountryIso("FR");
        // On GSM the network country wins over the SIM and is lower-cased.
        assertEquals("de", MainActivity.getUserCountry(app));
        // A three-letter code fails the length check and falls back to nl.
        tm.setNetworkCountryIso("deu");
        assertEquals("nl", MainActivity.getUserCountry(app));
        // On CDMA the SIM country is used instead, and an empty SIM country then also falls back.
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("fr", MainActivity.getUserCountry(app));
        tm.setSimCountryIso("");
        assertEquals("nl", MainActivity.getUserCountry(app));
        // A context whose getSystemService throws shows that an exception while reading the
        // country also yields nl.
        assertEquals("nl", MainActivity.getUserCountry(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                throw new SecurityException("no phone");
            }
        }));
    }

    /** Rule: runConfig entries "1".."n" by count: incomplete ones are skipped, keys past n never tried; only starts count as launches. */
    @Test
    public void runConfigEntriesAndLaunchCount() throws Exception {
        // Omega's runConfig has two entries, so only keys 1 and 2 are tried: key 1 has no class
        // and is skipped, key 2 is absent, and key 3 is never reached. Quux's key 1 has no package
        // and is skipped, so its key 2 is the one that starts.
        useFile(FS, "{'NewDB': {"
                + "'o': {'AppName': 'Omega', 'PackageName': 'p.o', 'ClassName': 'p.o.Main', 'defaultPosition': 0, 'runConfig': {"
                + "'1': {'intent': 'android.intent.action.MAIN', 'package': 'p.o'},"
                + "'3': {'intent': 'android.intent.action.MAIN', 'package': 'p.o', 'class': 'p.o.Third'}}},"
                + "'q': {'AppName': 'Quux', 'PackageName': 'p.q', 'ClassName': 'p.q.Main', 'defaultPosition': 1, 'runConfig': {"
                + "'1': {'intent': 'android.intent.action.MAIN', 'class': 'p.q.First'},"
                + "'2': {'intent': 'android.intent.action.MAIN', 'package': 'p.q', 'class': 'p.q.Second'}}}}}");
        // With activity checking on, a start whose intent resolves to no registered activity fails
        // instead of being recorded.
        shadowOf(app).checkActivities(true);
        // Only Omega's package is installed, which is why the failed Omega tap reports the
        // installed-but-unconfigured event.
        install("p.o", "1");
        for (String cls : new String[]{"p.o.Third", "p.q.First", "p.q.Second"}) {
            // The first three characters of each class name are its package, p.o or p.q, so each
            // target is registered under the package its entry names, with an ACTION_MAIN filter.
            ComponentName cn = new ComponentName(cls.substring(0, 3), cls);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(Intent.ACTION_MAIN));
        }
        ActivityController<MainActivity> c = controller().setup();
        MainActivity a = c.get();
        idle();
        assertEquals("Omega,Quux", names(a));
        tap(a, 0);
        // Omega has no usable entry, so the tap yields no started intent.
        assertNull(next(a));
        assertEquals("Missing_Launch_Config_ForInstalled", lastEvent());
        tap(a, 1);
        assertEquals("p.q.Second", next(a).getComponent().getClassName());
        // The success event records which runConfig key worked.
        assertEquals("2", FirebaseAnalytics.getInstance(app).getLastEventParams("Cloud_Launch_Success").getString("config"));
        c.pause().stop().destroy();
        // The count is read after destroy; only the one successful start was counted, and the
        // failed Omega tap added nothing.
        assertEquals(1, prefs().getInt("app_launch_count", 0));
    }

    /** Rule: the update badge honours only the ignore key of the latest version, and clears when the module goes. */
    @Test
    public void updateCheckIgnoreKeyAndUninstall() {
        install(BETA, "1.4");
        // The newest Beta version in this data is 1.4.2, so ignoring exactly that version hides
        // the update for the installed 1.4.
        prefs().edit().putBoolean(BETA + "_ignoreupdate_1.4.2", true).commit();
        assertEquals("Installed", row(start(), 1, R.id.aIsInstalled));

        // An ignore key for an older version such as 1.4.1 has no effect, so the badge comes back.
        prefs().edit().remove(BETA + "_ignoreupdate_1.4.2").putBoolean(BETA + "_ignoreupdate_1.4.1", true).commit();
        ActivityController<MainActivity> c = controller().setup();
        idle();
        assertEquals("Update available", row(c.get(), 1, R.id.aIsInstalled));
        // Removing the package and then resuming shows that install status is checked again on
        // resume, not only on create.
        shadowOf(app.getPackageManager()).deletePackage(BETA);
        c.pause().resume();
        assertEquals("Not installed", row(c.get(), 1, R.id.aIsInstalled));
    }

    /** Rule: default order by defaultPosition; A-Z is case-sensitive; the sort dialog switches back. */
    @Test
    public void sortOrders() throws Exception {
        // Default order follows defaultPosition: alpha 0, Beta 1, Zed 2.
        useFile(FS, "{'NewDB': {'a': {'AppName': 'alpha', 'defaultPosition': 0},"
                + "'b': {'AppName': 'Zed', 'defaultPosition': 2}, 'c': {'AppName': 'Beta', 'defaultPosition': 1}}}");
        assertEquals("alpha,Beta,Zed", names(start()));
        prefs().edit().putBoolean("ABCSortEnabled", true).commit();
        MainActivity a = start();
        // A case-sensitive A-Z puts capitals first, so Beta and Zed come before alpha.
        assertEquals("Beta,Zed,alpha", names(a));
        choose(a, R.id.Sort_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the sort dialog restores the default order and stores false.
        assertEquals("alpha,Beta,Zed", names(a));
        assertFalse(prefs().getBoolean("ABCSortEnabled", true));
    }

    /** Rule: hide-not-installed keeps only installed modules, from the bundled list and again after the cloud load. */
    @Test
    public void hideNotInstalled() {
        // Beta and Delta are the only installed packages, so both the list built on create and the
        // one after the cloud load must hold just those two.
        prefs().edit().putBoolean("hideNotInstalled", true).commit();
        install(BETA, "1.4.2");
        install(DELTA, "1.0.0");
        ActivityController<MainActivity> c = controller().create();
        assertEquals("Beta Panel,Delta Sound", names(c.get()));
        c.start().resume().visible();
        idle();
        assertEquals("Beta Panel,Delta Sound", names(c.get()));
        // The grid adapter is filtered as well, not only the list.
        assertEquals(2, c.get().gView.getAdapter().getCount());
    }

    /** Rule: interstitials on the resumes counted 0 and 6, then once after 14, at most three. */
    @Test
    public void interstitialCounting() {
        ActivityController<MainActivity> c = controller().setup();
        idle();
        // Paired checkpoints: after after[i] pause-resume cycles, ads_showed must equal ads[i].
        // The first cycle shows one ad and cycles 2 to 6 add none. The 7th adds the second, and
        // none follow through cycle 15. The 16th adds the third, and up to cycle 30 the cap of
        // three holds.
        int[] after = {1, 6, 7, 15, 16, 30};
        int[] ads = {1, 1, 2, 2, 3, 3};
        // resumes carries over between checkpoints, so each while loop adds only the cycles still
        // needed to reach the next target.
        for (int resumes = 0, i = 0; i < after.length; i++) {
            while (resumes < after[i]) {
                c.pause().resume();
                resumes++;
            }
            assertEquals("after " + after[i] + " resumes", ads[i], c.get().ads_showed);
        }
    }

    /** Rule: country "tr" gets no banner and no interstitial; the review still runs on resume. */
    @Test
    public void turkeyGetsNoAds() {
        // The country is read from the network, so setting it to tr is enough; a launch count of
        // 16 puts the review past its trigger.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("tr");
        prefs().edit().putInt("app_launch_count", 16).commit();
        ActivityController<MainActivity> c = controller().setup();
        MainActivity a = c.get();
        idle();
        // Consent is given, so the missing banner and interstitials come from the country rule
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 8; i++) c.pause().resume();
        idle();
        assertEquals(0, ((MaxAdView) a.findViewById(R.id.maxAdView)).getChildCount());
        assertEquals(0, a.ads_showed);
        c.pause().stop().destroy();
        // The review ran and reset the count to 0, which is what is stored after destroy.
        assertEquals(0, prefs().getInt("app_launch_count", -1));
    }

    /** Rule: no bulk topics once the user saved their own; the Edge Lighting typo fix; the SDK topic only once per level. */
    @Test
    public void topicGuards() {
        // The SDK topic name depends on the running API level, so it is built here the same way.
        String sdkTopic = "AndroidSDK" + Build.VERSION.SDK_INT + "_en";
        // Unsubscribing first means any of these topics found later was subscribed by this start.
        for (String t : new String[]{"AlphaLock_en", "EdgeLighting_en", sdkTopic}) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
        }
        idle();
        // The user-saved flag blocks the bulk subscribe. The misspelt key triggers the rename.
        // androidVerSub already at this SDK level means the SDK topic is not subscribed again.
        prefs().edit().putBoolean("notification_subs_savedbyuser", true).putBoolean("Edge Lightning+_sub", true)
                .putInt("androidVerSub", Build.VERSION.SDK_INT).commit();
        start();
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("EdgeLighting_en"));
        assertFalse(topics.contains("AlphaLock_en"));
        assertFalse(topics.contains(sdkTopic));
        // Both the flag marking the fix and the correctly spelt key end up stored.
        assertTrue(prefs().getBoolean("edgelighting_sub_typofix", false));
        assertTrue(prefs().getBoolean("Edge Lighting+_sub", false));
    }

    /** Rule: a module not found under its package counts as installed under the first installed alternate of cloud_run_config. */
    @Test
    public void alternatePackageFromRemoteConfig() throws Exception {
        // cloud_run_config is JSON text held inside a string value, hence the escaped quotes. The
        // Nobody entry matches no module. Gamma Clock's entry 1 names a package that is not
        // installed, and its entry 2 names one that is.
        useFile(RC, "{'cloud_run_config': '{\\'Nobody\\': {}, \\'Gamma Clock\\': {\\'1\\': {\\'package\\': \\'com.missing\\'},"
                + " \\'2\\': {\\'package\\': \\'com.alt.gamma\\'}}}'}");
        install("com.alt.gamma", "3.0.0");
        MainActivity a = start();
        assertEquals("Installed", row(a, 2, R.id.aIsInstalled));
        // The module keeps the alternate package it was found under, not its own.
        assertEquals("com.alt.gamma", a.apps_active.get(2).getPackageName());
        // Row 0 has no alternate and stays not installed.
        assertEquals("Not installed", row(a, 0, R.id.aIsInstalled));
    }

    /** Rule: a list row or grid cell reused for a bundled icon keeps it when the remote icon it was loading arrives. */
    @Test
    public void reusedIconViewKeepsBundledIcon() throws Exception {
        // The nanoTime query makes the URL unique to this run, so no image cached earlier can
        // answer the request.
        String png = new File("src/main/res/drawable-xhdpi/free_icon.png").toURI() + "?" + System.nanoTime();
        useFile(FS, "{'NewDB': {'r': {'AppName': 'Remote', 'defaultPosition': 0, 'Drawables': '" + png + "'},"
                + "'b': {'AppName': 'Bundled', 'ImgRes': 'paid_icon', 'defaultPosition': 1}}}");
        MainActivity a = start();
        for (AbsListView parent : new AbsListView[]{a.lView, a.gView}) {
            // Invalidated on each pass, so the grid pass loads from scratch again after the list
            // pass.
            Picasso.get().invalidate(png);
            // cell binds row 0, the remote icon, and starts its load; other binds the same row
            // separately and only serves to notice when that load ends.
            View cell = parent.getAdapter().getView(0, null, parent);
            ImageView other = parent.getAdapter().getView(0, null, parent).findViewById(R.id.appIconIV);
            Drawable loading = other.getDrawable();
            // Rebinding cell to row 1, the bundled icon, is the reuse case: the load it started
            // for row 0 must not overwrite the new icon.
            ImageView icon = parent.getAdapter().getView(1, cell, parent).findViewById(R.id.appIconIV);
            Drawable bundled = icon.getDrawable();
            // Waits at most 100 rounds of 100 ms looper time plus 20 ms real sleep, about 2
            // seconds of wall time; the sleep gives the image time to decode off the main thread.
            for (int i = 0; i < 100 && other.getDrawable() == loading; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertNotSame(loading, other.getDrawable());
            assertSame(bundled, icon.getDrawable());
        }
    }
}
