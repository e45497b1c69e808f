/*
 * Shows a catalogue of add-on modules as a list or a grid, lets the user launch each one, and
 * keeps display choices in the activity's private preferences. onCreate fills the catalogue at
 * once from a bundled JSON asset, then sorts it, filters it and binds both adapters. It then asks
 * Firestore for the "NewDB" collection and, on success, rebuilds the catalogue with the same
 * sorting, install checks, update checks and filtering. The shared lists apps, apps_active and
 * apps_hidenotinstalled feed the adapters, menus and launch code, and every list, grid or
 * context-menu position indexes apps_active. Remote Config values fetched in onCreate steer the
 * launch path, the extra install lookups and the review threshold, while onResume rechecks install
 * state and chooses between an interstitial ad and an in-app review.
 */
package com.quaveren.nicelock3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.transition.platform.MaterialSharedAxis;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Counts the resumes handled by the ad branch of onResume, starting from 0. Together with
     * ads_showed it decides when an interstitial is shown: counts 0 and 6 match the modulo rule,
     * and count 15 matches the "above 14" rule.
     */
    int adnumber = 0;
    /**
     * Holds the JSON text of the Remote Config key "cloud_run_config" and stays empty until a
     * fetch succeeds. While it is empty, checkInstall_status skips the search for alternative
     * packages. Its expected shape is an object keyed by module name, whose values are objects
     * keyed "1", "2" and so on, each with a "package" string.
     */
    String cloudRunConfig = "";
    /**
     * Read from preferences in onCreate and set true by the policy dialog's agree button. It gates
     * ad preparation, the notification permission prompt, the consent-reset menu entry, the ad
     * branch of onResume and the ad teardown in onDestroy.
     */
    boolean priv_agreed = false;
    /**
     * Interstitials shown by this activity instance. It caps the modulo rule at two ads and the
     * later rule at three in total, and it starts again at 0 whenever the activity is recreated.
     */
    int ads_showed = 0;
    private DrawerLayout drawerLayout;
    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity reaches the started state. Both outcomes set NotifPermissionEverAsked,
     * so onCreate never prompts again on later launches; only a denial shows the toast.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        if (isGranted) {
            editor.putBoolean("NotifPermissionEverAsked", true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.notification_permisson_not_granted, Toast.LENGTH_LONG).show();
            editor.putBoolean("NotifPermissionEverAsked", true);
        }
        editor.apply();
    });
    /**
     * Accumulates the entries built by processFirestoreData and is returned to become apps. It is
     * created once in onCreate.
     */
    private ArrayList<AppDB> appDBList;
    String usrCountry;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Module launches counted by launch_module and launch_moduleCloud. It is loaded in onCreate,
     * written back in onDestroy, compared with reviewTrigCount in onResume, and reset to 0 when a
     * review flow completes.
     */
    int app_launch_count_pers = 0;
    int consent_count = 0;
    GetAdUtil adUtil;
    ListView lView;
    GridView gView;
    ListAdapter2 lAdapter;
    GridAdapter2 gAdapter;
    /**
     * Becomes true at the end of processFirestoreData and is exposed through isCloudupdated(), so
     * other screens can tell whether the Firestore catalogue has replaced the bundled one.
     */
    boolean isCloudupdated = false;
    /**
     * Remote Config "a11_notice" text, or null when that value is empty or no fetch has succeeded
     * yet.
     */
    String noticeStringA11;
    boolean hideNotInstalled;
    /**
     * Chooses the click handler: true uses launch_module, and false uses launch_moduleCloud. It
     * defaults to false until Remote Config supplies "fallback_cloud_launch".
     */
    boolean cloudLaunchFallback;
    boolean showLabModules;
    boolean notifPermAsked = false;

    int ad_last = 0;
    int navDrawerSelectedid = 0;
    /**
     * True from onCreate until the first onResume. That resume then skips the ad and review block
     * for non-TR users; every branch leaves the flag false before the install recheck at the end
     * of onResume.
     */
    private boolean onCreateRunned = false;
    /**
     * Stored by the Firestore success listener just before processFirestoreData reads it; while it
     * is null, that method adds no entries.
     */
    private QuerySnapshot querySnapshot;
    public ArrayList<AppDB> apps = new ArrayList<>();
    /**
     * The list the adapters show. It is either the same object as apps or apps_hidenotinstalled,
     * so any sort or edit made through it also changes that list.
     */
    public ArrayList<AppDB> apps_active = new ArrayList<>();
    public ArrayList<AppDB> apps_hidenotinstalled = new ArrayList<>();
    /**
     * Loop index of subscribeAllApps, kept as a field rather than a local variable.
     */
    int mInd;
    /**
     * Touch coordinates recorded on the update snackbar to detect a swipe that should dismiss it.
     */
    float downX = 0, upX, downY = 0, upY;
    NavigationView nvDrawer;
    Snackbar snackbar11;
    Snackbar snackbar;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Launch count that must be exceeded before an in-app review is requested. It is 15 until
     * Remote Config supplies "review_trigger_launch".
     */
    long reviewTrigCount = 15;
    boolean resultpriv = false;
    /**
     * Set when CheckforUpdates finds any update; it then shows the update snackbar instead of
     * going straight to the A11 snackbar.
     */
    boolean updateToast = false;
    /**
     * Counts successful topic subscriptions from subscribeAllApps; reaching apps.size() triggers
     * writing the per-app subscription flags.
     */
    int successful_initial_subs = 0;
    /**
     * Makes processFirestoreData start the bulk subscription at most once per activity instance.
     */
    boolean called = false;
    /**
     * Ensures replaceFragment registers its back stack logging listener only once, however many
     * fragments are opened.
     */
    boolean backStackListenerAdded = false;



    /**
     * Builds the toolbar menu and sets icons and check marks from stored preferences. It uses the
     * same defaults as onCreate, so a fresh install shows the list icon, day mode, lab modules on
     * and version comparison on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        getMenuInflater().inflate(R.menu.my_menu, menu);

        MenuItem lgitem = menu.findItem(R.id.action_gridlist);
        // ListVisibility stores the list view's visibility. Any value other than VISIBLE means the
        // grid is showing, and the icon then offers a switch back to the list.
        if (sharedPref.getInt("ListVisibility", View.VISIBLE) != View.VISIBLE) {
            lgitem.setIcon(R.drawable.round_view_list_24);
        }
        MenuItem nmitem = menu.findItem(R.id.action_nightmode);
        // The stored values are AppCompatDelegate modes. The icon shows the mode a tap would move
        // towards.
        if (sharedPref.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_NO) {
            nmitem.setIcon(R.drawable.round_brightness_3_24);
        } else if (sharedPref.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
            nmitem.setIcon(R.drawable.round_wb_sunny_24);
        } else if (sharedPref.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            nmitem.setIcon(R.drawable.round_brightness_3_24);
        }

        // The consent-reset entry appears only after the policy is accepted and when the ad helper
        // reports that a reset option applies.
        if (priv_agreed && adUtil.showResetOption()) {
            menu.findItem(R.id.reset_ad_consent).setVisible(true);
        }

        menu.findItem(R.id.amoledBG_button).setChecked(sharedPref.getBoolean("amoledBG_in_night", false));

        menu.findItem(R.id.hideapps_button).setChecked(sharedPref.getBoolean("hideNotInstalled", false));

        menu.findItem(R.id.showGLAB).setChecked(sharedPref.getBoolean("showLabModules", true));

        menu.findItem(R.id.updatesBasedOnAndroidVer).setChecked(sharedPref.getBoolean("compareForUsersAndroidVer", true));

        return true;
    }

    /**
     * Handles every toolbar entry. Most branches write preferences through one editor, and the
     * hide-not-installed and lab toggles rebuild the screen by recreating the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int id = item.getItemId();
        SharedPreferences.Editor editor = sharedPref.edit();

        if (id == R.id.action_gridlist) {
            Slide enterSlide = new Slide();
            enterSlide.setSlideEdge(Gravity.TOP);
            Animation anim1 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.zoom_in);
            Animation anim2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out);
            MaterialSharedAxis mEnterTransitionMat = new MaterialSharedAxis(MaterialSharedAxis.Z, true);


            ViewGroup container = findViewById(R.id.const_layout);


            // The transition must begin before the visibility changes so those changes are
            // animated with the shared Z axis effect.
            TransitionManager.beginDelayedTransition(container, mEnterTransitionMat);


            if (gView.getVisibility() != View.VISIBLE) {
                lView.setVisibility(View.GONE);
                gView.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.round_view_list_24);
                // Stores the list's visibility after the swap: GONE once the grid is shown and
                // VISIBLE once the list is back. onCreate and onCreateOptionsMenu read this value
                // back, and commit writes it synchronously before the method returns.
                editor.putInt("ListVisibility", lView.getVisibility());
                editor.commit();
            } else {
                gView.setVisibility(View.GONE);
                lView.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.round_view_module_24);
                editor.putInt("ListVisibility", lView.getVisibility());
                editor.commit();
            }
            return true;
        }
        if (id == R.id.action_nightmode) {
            // On API 28 and above a three-way popup is shown; older versions only toggle between
            // night and day.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View menuItemView = findViewById(R.id.action_nightmode);
                PopupMenu popup = new PopupMenu(MainActivity.this, menuItemView);
                popup.inflate(R.menu.night_menu);
                int nightMode = sharedPref.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
                // Pre-checks the popup entry for the stored mode, assuming the popup's items are
                // ordered night, day, follow-system. Any other stored value leaves all three
                // unchecked.
                switch (nightMode) {
                    case AppCompatDelegate.MODE_NIGHT_YES:
                        popup.getMenu().getItem(0).setChecked(true);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_NO:
                        popup.getMenu().getItem(1).setChecked(true);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                        popup.getMenu().getItem(2).setChecked(true);
                        break;
                }

                popup.show();
                // Setting the listener after show() still works because clicks arrive later. The
                // day and night choices only store the mode and recreate; onCreate then applies it
                // with setDefaultNightMode. The follow-system choice also applies the mode at once
                // before recreating.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menupop_day:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
                                editor.commit();
                                MainActivity.this.recreate();
                                break;
                            case R.id.menupop_night:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_YES);
                                editor.commit();
                                MainActivity.this.recreate();
                                break;
                            case R.id.menupop_systemnight:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                editor.commit();
                                MainActivity.this.recreate();
                                break;

                        }
                        return false;
                    }

                });

            } else {


                // Decides the toggle from AppCompat's current default mode, which onCreate set
                // from the stored preference. The new mode is stored and the activity recreated so
                // the theme is applied.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    editor.putInt("NightModeState", AppCompatDelegate.getDefaultNightMode());
                    editor.commit();
                    recreate();

                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                    editor.putInt("NightModeState", AppCompatDelegate.getDefaultNightMode());
                    editor.commit();
                    recreate();
                }
            }
        } else if (id == R.id.purchase_button) {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no app can handle it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quaveren.nicelock3Paid")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid")));
            }
        } else if (id == R.id.XDA_button)

        {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
            } catch (android.content.ActivityNotFoundException anfe) { }
        } else if (id == R.id.Sort_button) {
            // Offers alphabetical or default order. checkedItem always ends as 0 or 1, because the
            // two conditions cover both values of the preference.
            String[] items = new String[]{getString(R.string.sortdialog_option_abc), getString(R.string.sortdialog_option_default)};
            int checkedItem = -1;

            if (sharedPref.getBoolean("ABCSortEnabled", false)) {
                checkedItem = 0;
            } else if (!sharedPref.getBoolean("ABCSortEnabled", false)) {
                checkedItem = 1;
            }

            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.dialog_sort_question))
                    .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Sorts apps_active in place and refreshes both adapters as soon as an
                            // option is tapped. The dialog stays open until Ok, and the preference
                            // makes onCreate apply the same order on the next start.
                            switch (i) {
                                case 0:
                                    ABCSort(apps_active);
                                    editor.putBoolean("ABCSortEnabled", true);
                                    editor.commit();
                                    gAdapter.notifyDataSetChanged();
                                    lAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    DefaultSort(apps_active);
                                    editor.putBoolean("ABCSortEnabled", false);
                                    editor.commit();
                                    gAdapter.notifyDataSetChanged();
                                    lAdapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    })
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (id == R.id.reset_ad_consent) {
            adUtil.resetConsent();
        } else if (id == R.id.Share_button) {
            // Shares the translated share_body text followed by a newline, this package's store
            // page address and another newline. Any failure to start the chooser is ignored.
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                String sAux = getString(R.string.share_body);
                sAux = sAux + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n";
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_nicelock_on)));
            } catch (Exception e) {}

        } else if (id == R.id.priv_pol_button)

        {
            showPrivPolicy();
        } else if (id == android.R.id.home) {
            // The toolbar home button acts as a drawer toggle, opening or closing the start-edge
            // drawer depending on its current state.
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                drawerLayout.closeDrawer(Gravity.START);
            }
        } else if (id == R.id.amoledBG_button) {
            // Checkable toolbar items are not toggled by the framework, so the state is flipped
            // here first and then read back. The AMOLED background is applied only while the
            // current configuration is in night mode; otherwise the grid gets the rounded-edge
            // drawable.
            item.setChecked(!item.isChecked());
            // Save the selection in shared preferences
            editor.putBoolean("amoledBG_in_night", item.isChecked());
            editor.apply();

            // Update grid background based on current theme
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isNightMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

            if (item.isChecked() && isNightMode) {
                gView.setBackgroundResource(R.drawable.grid_bg_amoled);
            } else {
                gView.setBackgroundResource(R.drawable.listitem_roundedge);
            }
            gView.invalidate();
        } else if (id == R.id.hideapps_button) {
            // Recreating the activity makes onCreate rebuild apps_active from the new preference.
            item.setChecked(!item.isChecked());
            // Save the selection in shared preferences
            editor.putBoolean("hideNotInstalled", item.isChecked());
            editor.commit();
            recreate();
        } else if (id == R.id.showGLAB) {
            item.setChecked(!item.isChecked());
            // Save the selection in shared preferences
            editor.putBoolean("showLabModules", item.isChecked());
            editor.commit();
            recreate();
        } else if (id == R.id.updatesBasedOnAndroidVer) {
            // Only stores the choice and confirms it with a toast; the screen is not rebuilt.
            item.setChecked(!item.isChecked());
            editor.putBoolean("compareForUsersAndroidVer", item.isChecked());
            editor.commit();
            if (item.isChecked()) {
                Toast.makeText(this, getString(R.string.androidSpecificVersionsToast), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.androidSpecificVersionToastOff), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.Notification_Settings_Button) {
            // Opening notification settings from the toolbar also checks the matching drawer item,
            // so the drawer highlight and onBackPressed see the right screen.
            replaceFragment(NotificationsFragment.class);
            mFirebaseAnalytics.setCurrentScreen(this, "NotificationSettings", this.getClass().getSimpleName());
            nvDrawer.getMenu().findItem(R.id.nav_notifications).setChecked(true);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the long-press menu for list or grid rows. Its header is the module name followed by
     * the installed versionName, or the name alone when the package is not installed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("OnCreateContextMenu", "Bad menuInfo", e);
            return;
        }

        String contextname;
        // info.position indexes apps_active, the same list that both adapters display.
        int intPos = info.position;
        PackageInfo pInfo2;
        try {
            pInfo2 = getPackageManager().getPackageInfo(apps_active.get(intPos).getPackageName(), 0);
            String version = pInfo2.versionName;
            contextname = apps_active.get(intPos).getName() + " " + version;
        } catch (PackageManager.NameNotFoundException e) {
            contextname = apps_active.get(intPos).getName();
        }

        menu.setHeaderTitle(contextname);
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // Inflates through a wrapper themed with AppTheme, so the menu is styled by that theme
        // instead of the activity's current one.
        MenuInflater inflater = new MenuInflater(new ContextThemeWrapper(this, R.style.AppTheme));
        inflater.inflate(R.menu.context_menu, menu);

        try {
            // The key joins package name, "_ignoreupdate_" and the latest version, for example
            // "com.example.app_ignoreupdate_2.1". Because the version is part of the key, a newer
            // catalogue version brings the update label and the ignore option back. The option
            // appears only while the row shows the update text and that version has not been
            // ignored.
            boolean updateIgnored = sharedPref.getBoolean(apps_active.get(intPos).getPackageName() + "_ignoreupdate_" + apps_active.get(intPos).getLatestVersion(), false);
            if (null != apps_active.get(intPos).getInfoText() && !updateIgnored && apps_active.get(intPos).getInfoText().equalsIgnoreCase(getString(R.string.update_available_cloud))) {
                menu.findItem(R.id.ignoreUpdate).setVisible(true);
            }
        } catch (Exception e) {
            Log.d("CxtMenuExcp", "onCreateContextMenu: " + e);
        }
    }

    /**
     * Runs the chosen long-press action on the apps_active entry at the pressed position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Intent actionsettings;

        Uri uri;

        int id = item.getItemId();
        int intPos = info.position;

        // Stores the ignore flag for this exact version and clears the row's info text.
        // CheckforUpdates skips the same key on later runs.
        if (id == R.id.ignoreUpdate) {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            boolean updateIgnored = sharedPref.getBoolean(apps_active.get(intPos).getPackageName() + "_ignoreupdate_" + apps_active.get(intPos).getLatestVersion(), false);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(apps_active.get(intPos).getPackageName() + "_ignoreupdate_" + apps_active.get(intPos).getLatestVersion(), true);
            editor.apply();
            apps_active.get(intPos).setInfoText(null);
            lAdapter.notifyDataSetChanged();
            gAdapter.notifyDataSetChanged();
            return true;
        } else if (id == R.id.context_appsettings) {
            String packageName = apps_active.get(intPos).getPackageName();
            try {
                actionsettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                uri = Uri.parse("package:" + packageName);
                actionsettings.setData(uri);
                getPackageManager().getPackageInfo(apps_active.get(intPos).getPackageName(), 0);
                startActivity(actionsettings);
            } catch (Exception e) {
                Toast.makeText(this, apps_active.get(intPos).getName() + getString(R.string.is_not_installed), Toast.LENGTH_SHORT).show();
            }

            return true;
        } else if (id == R.id.context_shortcut) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.addToHS_getPaid))
                    .setMessage(getString(R.string.addToHS_getPAID_explanation))
                    .setNegativeButton(getString(R.string.select_no), null)
                    .setIcon(R.drawable.paid_icon)
                    .setPositiveButton(getString(R.string.select_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid")));
                        }
                    })
                    .show();
            return true;
        } else if (id == R.id.context_package) {
            String s;
            PackageInfo pInfo2 = null;
            try {
                pInfo2 = getPackageManager().getPackageInfo(apps_active.get(intPos).getPackageName(), 0);
                String version = pInfo2.versionName;
                s = apps_active.get(intPos).getName() + " " + version;
            } catch (PackageManager.NameNotFoundException e) {
                s = apps_active.get(intPos).getName();
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.context_app_info_clipboardtag), s);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, s + " \n" + getString(R.string.copied_clipboard), Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters in this method. Preferences, night mode, window insets and dynamic colours
     * must be applied before setContentView. The views must exist before the adapters and
     * listeners are attached, and the adapters must exist before CheckforUpdates and the Firestore
     * callback update them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        int ListVis = sharedPref.getInt("ListVisibility", View.VISIBLE);
        int nmPref = sharedPref.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
        priv_agreed = sharedPref.getBoolean("priv_agreed", false);
        boolean ABCSortIsActive = sharedPref.getBoolean("ABCSortEnabled", false);
        hideNotInstalled = sharedPref.getBoolean("hideNotInstalled", false);
        showLabModules = sharedPref.getBoolean("showLabModules", true);
        notifPermAsked = sharedPref.getBoolean("NotifPermissionEverAsked", false);


        // The country code picks the ad setup and, in onResume, whether only review prompts are
        // used.
        usrCountry = getUserCountry(this);

        app_launch_count_pers = sharedPref.getInt("app_launch_count", 0);
        Log.d("LCount", "Retrieved launch counter: " + app_launch_count_pers);

        // fetchAndActivate runs asynchronously, and the fields are updated only in its success
        // callback. Until then reviewTrigCount stays 15, cloudLaunchFallback false, cloudRunConfig
        // empty and noticeStringA11 null, even though the XML defaults are registered.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d("RemoteConfig", "Config params updated: " + updated);
                            reviewTrigCount = mFirebaseRemoteConfig.getLong("review_trigger_launch");
                            Log.d("RemoteConfig", "New trigger: " + reviewTrigCount);
                            cloudLaunchFallback = mFirebaseRemoteConfig.getBoolean("fallback_cloud_launch");
                            cloudRunConfig = mFirebaseRemoteConfig.getString("cloud_run_config");
                            String notice = mFirebaseRemoteConfig.getString("a11_notice");
                            noticeStringA11 = notice.isEmpty() ? null : notice;
                        } else {
                            Log.d("RemoteConfig", "Fetch failed");
                        }

                    }
                });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        appDBList = new ArrayList<>();
        // Creates and throws away a WebView before the night mode is applied, a step the log text
        // ties to a night-mode issue. It is skipped for day mode, and any exception is only
        // logged.
        if (nmPref != AppCompatDelegate.MODE_NIGHT_NO) {
            try {
                new WebView(this.getApplicationContext());
            } catch (Exception e) {
                Log.e("WebView", "Got exception while trying to instantiate WebView to avoid night mode issue. Ignoring problem.");
            }
        }
        AppCompatDelegate.setDefaultNightMode(nmPref);
        // Below API 27 the decor fits the system windows; from API 27 up, content is drawn edge to
        // edge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        } else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        // Dynamic colours must be applied before setContentView so that the inflated views pick up
        // the overlay.
        DynamicColors.applyToActivityIfAvailable(this, new DynamicColorsOptions.Builder().setThemeOverlay(R.style.AppTheme_Overlay).build());
        setContentView(R.layout.activity_main);

        adUtil = new GetAdUtil();

        // Ads are prepared only after the policy is accepted. Otherwise the non-cancelable policy
        // dialog appears, and its agree button prepares ads and requests the notification
        // permission itself.
        if (priv_agreed) {
            adUtil.prepareAds(this, usrCountry);
        } else {
            showPrivPolicy();
        }

        // Requests the notification permission on API 33 and above only after acceptance, only if
        // it was never asked before, and only while it is not yet granted.
        if (priv_agreed && !notifPermAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.round_menu_24);
        nvDrawer = findViewById(R.id.nav_view);

        // Setup drawer view
        setupDrawerContent(nvDrawer);

        onCreateRunned = true;
        // The bundled asset gives the user a full catalogue at once; the Firestore result below
        // replaces it when it arrives.
        apps = getLocalDBCopy();
        if (ABCSortIsActive) {
            ABCSort(apps);
        } else {
            DefaultSort(apps);
        }
        // Without hiding, apps_active and apps are the same list. With hiding, apps_active becomes
        // a separate list holding the installed entries, which are the same AppDB objects.
        apps_active = apps;

        PackageManager pm = getPackageManager();
        // Runs before the adapters are created, so the adapter refresh inside checkInstall_status
        // is skipped by its null checks.
        checkInstall_status(pm);

        if (hideNotInstalled) {
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).getInstall_status()) {
                    apps_hidenotinstalled.add(apps.get(i));
                }
            }
            apps_active = apps_hidenotinstalled;
        }


        gView = findViewById(R.id.gridview);

        gAdapter = new GridAdapter2(this, apps_active);
        gView.setAdapter(gAdapter);

        // Applies the AMOLED grid background at start when the configuration is night and the
        // option is stored, matching what the toolbar toggle does later.
        if (((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES) && sharedPref.getBoolean("amoledBG_in_night", false)) {
            gView.setBackgroundResource(R.drawable.grid_bg_amoled);
        }

        registerForContextMenu(gView);

        // One animation object drives whichever of list or grid is visible and the app bar. It
        // fades and scales in over 1000 ms after a 500 ms delay and is not kept applied after it
        // ends.
        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_with_scale);

        animation.setFillAfter(false);
        animation.setDuration(1000); // set the animation duration to 1000 millis.
        animation.setStartOffset(500);

        lView = findViewById(R.id.listview);

        lAdapter = new ListAdapter2(this, apps_active);
        lView.setAdapter(lAdapter);

        registerForContextMenu(lView);

        CollectionReference colRef = FirebaseFirestore
                .getInstance()
                .collection("NewDB");

        // Loads the whole "NewDB" collection once. On success the catalogue is rebuilt in the same
        // order of steps as above; on failure the bundled catalogue stays in use and the error is
        // only logged.
        colRef
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // processFirestoreData reads this field, so it must be stored before that
                        // call.
                        querySnapshot = queryDocumentSnapshots;

                        apps = processFirestoreData();
                        if (ABCSortIsActive) {
                            ABCSort(apps);
                        } else {
                            DefaultSort(apps);
                        }
                        apps_active = apps;
                        // Install status is refreshed before CheckforUpdates, and the update check
                        // runs before filtering. The update labels are therefore set on the full
                        // list, and the filtered list reuses those same objects.
                        checkInstall_status(pm);
                        CheckforUpdates();

                        if (hideNotInstalled) {
                            // Drop the entries collected from the local copy before refilling
                            apps_hidenotinstalled.clear();
                            for (int i = 0; i < apps.size(); i++) {
                                if (apps.get(i).getInstall_status()) {
                                    apps_hidenotinstalled.add(apps.get(i));
                                }
                            }
                            apps_active = apps_hidenotinstalled;
                        }

                        // Hands the final, possibly filtered list to both adapters.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lAdapter.updateData(apps_active);
                                gAdapter.updateData(apps_active);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("NewDB", "Error getting documents.", e);
                    }
                });

        // Restores the last list or grid choice and animates only the view that ends up visible.
        if (ListVis != View.VISIBLE) {
            lView.setVisibility(View.GONE);
            gView.setVisibility(View.VISIBLE);
            gView.startAnimation(animation);

        } else {
            lView.startAnimation(animation);
        }

        // Checks the bundled catalogue for updates straight away; the Firestore callback repeats
        // the check, and the snackbar, on the new data.
        CheckforUpdates();

        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.startAnimation(animation);

        // Both click listeners pass the position into apps_active. The launch method depends on
        // cloudLaunchFallback, which is still false here unless Remote Config has already
        // answered.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (cloudLaunchFallback) {
                    launch_module(pos);
                } else {
                    launch_moduleCloud(pos);
                }
            }
        });

        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (cloudLaunchFallback) {
                    launch_module(position);
                } else {
                    launch_moduleCloud(position);
                }
            }
        });

        // Refreshes the grid whenever scrolling comes to rest; the onScroll callback is left
        // empty.
        gView.setOnScrollListener(new GridView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == GridView.OnScrollListener.SCROLL_STATE_IDLE) {
                    gAdapter.notifyDataSetChanged();
                }
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        //analytics
        mFirebaseAnalytics.setCurrentScreen(this, "MainScreen", this.getClass().getSimpleName());

        // The licence check answers through MyLicenseCheckerCallback, which posts to licHandler.
        licHandler = new Handler();
        checker = new LicenseChecker(this, new StrictPolicy(), "");
        checker.checkAccess(new MyLicenseCheckerCallback());
    }

    /**
     * Builds the catalogue from the bundled JSON asset. The top-level "NewDB" object maps keys to
     * per-module objects; the keys are only iterated, and each module object becomes one AppDB. A
     * parse error is rethrown as a RuntimeException, so a broken asset stops the activity.
     */
    private ArrayList<AppDB> getLocalDBCopy() {
        String jsonStringNewDB = loadJsonFromAssets(this, "firestore_data.json");

        // Rewrites any ": NaN" sequence to ": null" before parsing, so those values parse as JSON
        // null.
        String modifiedJsonString = jsonStringNewDB.replace(": NaN", ": null");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(modifiedJsonString);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        JSONObject newDB;
        try {
            newDB = jsonObject.getJSONObject("NewDB");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ArrayList<AppDB> appList = new ArrayList<>();

        Iterator<String> keys = newDB.keys();
        PackageManager pm = this.getPackageManager();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject appObject = null;
            try {
                appObject = newDB.getJSONObject(key);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            String appName = appObject.optString("AppName", "");
            String packageName = appObject.optString("PackageName", "");
            String className = appObject.optString("ClassName", "");
            String imgRes = appObject.optString("ImgRes", "cloud");
            // getIdentifier returns 0 when no drawable with the name given by imgRes exists;
            // "cloud" is used when the key is absent.
            int drawableResourceId = this.getResources().getIdentifier(imgRes, "drawable", this.getPackageName());
            int defaultPosition = appObject.optInt("defaultPosition", 0);
            String drawableURL = appObject.optString("DrawableURL", "");
            String infoOverride = appObject.optString("InfoOverride", "");
            String version = appObject.optString("Version", "0");
            // Retrieve the nested JSONObject runConfig
            JSONObject runConfigObject = appObject.optJSONObject("runConfig");
            // Create a new AppDB instance
            AppDB appDB = new AppDB(appName, packageName, className, drawableResourceId, defaultPosition);
            // Install state is computed while the entry is built, so the first adapter binding
            // already knows which modules are present.
            boolean installStatus = isPackageInstalled(appDB.getPackageName(), pm);
            appDB.setInstall_status(installStatus);
            if (runConfigObject != null) {
                appDB.setRunConfig(convertRunConfigToMap(runConfigObject));
            }

            appDB.setLatestVersion(version);

            // A non-blank InfoOverride is shown as the row's info text; CheckforUpdates can later
            // replace it with the update text.
            if (!infoOverride.isBlank()) {
                appDB.setInfoText(infoOverride);
            }
            appDB.setA10support(appObject.optString("A10Support", null));
            appDB.setModuleStatus(appObject.optString("ModuleStatus", null));
            appDB.setA11support(appObject.optString("A11Support", null));
            appDB.setModuleStatus11(appObject.optString("ModuleStatus11", null));
            // The first condition is true only for an empty URL, and then nothing happens. A
            // non-empty URL is kept only when the entry names no bundled icon, meaning ImgRes is
            // absent ("cloud") or empty. For example, ImgRes missing plus a DrawableURL gives an
            // entry with that URL.
            if (drawableURL.isBlank() && drawableURL.isEmpty()) {
                //continue, no issue
            } else if (imgRes.equals("cloud") || imgRes.isEmpty()) {
                appDB.setDrawableURL(drawableURL);
            }
            appList.add(appDB);
        }
        return appList;
    }

    /**
     * Turns the nested runConfig object into a map of maps. Entries that are not objects are
     * skipped, and each inner value goes through optString with an empty fallback. For example,
     * {"1":{"package":"p","class":"c"}} becomes {1={package=p, class=c}}.
     */
    public static Map<String, Map<String, String>> convertRunConfigToMap(JSONObject runConfigObject) {
        Map<String, Map<String, String>> runConfigMap = new HashMap<>();

        if (runConfigObject != null) {
            Iterator<String> keys = runConfigObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject configObject = runConfigObject.optJSONObject(key);

                if (configObject != null) {
                    Map<String, String> configMap = new HashMap<>();
                    Iterator<String> configKeys = configObject.keys();
                    while (configKeys.hasNext()) {
                        String configKey = configKeys.next();
                        String configValue = configObject.optString(configKey, "");
                        configMap.put(configKey, configValue);
                    }
                    runConfigMap.put(key, configMap);
                }
            }
        }

        return runConfigMap;
    }

    /**
     * Converts the Firestore snapshot into AppDB entries appended to appDBList, using the same
     * field rules as the bundled copy. Differences: the icon URL comes from "Drawables", and
     * runConfig is taken only when Firestore returns it as a HashMap. It then does one-off
     * messaging subscriptions and returns appDBList, which the caller assigns to apps.
     */
    private ArrayList<AppDB> processFirestoreData() {
        PackageManager pm = this.getPackageManager();
        if (querySnapshot != null) {
            for (QueryDocumentSnapshot queryDocument : querySnapshot) {
                Map<String, Object> data = queryDocument.getData();

                String appName = (String) data.getOrDefault("AppName", "");
                String packageName = (String) data.getOrDefault("PackageName", "");
                String className = (String) data.getOrDefault("ClassName", "");
                String imgRes = (String) data.getOrDefault("ImgRes", "cloud");
                int drawableResourceId = this.getResources().getIdentifier(imgRes, "drawable", this.getPackageName());
                // Firestore returns whole numbers as Long, so the value is unboxed from Long and
                // narrowed to int.
                int defaultPosition = ((Long) data.getOrDefault("defaultPosition", 0L)).intValue(); // Convert Long to int
                String drawableURL = (String) data.getOrDefault("Drawables", "");
                String infoOverride = (String) data.getOrDefault("InfoOverride", "");
                // String.valueOf accepts a version stored as text or as a number; for example, a
                // numeric 2.5 becomes "2.5".
                String version = String.valueOf(data.getOrDefault("Version", "0"));

                // Retrieve the nested runConfig, stored as a map in Firestore
                Object runConfigObject = data.get("runConfig");

                // Create and populate the AppDB object here using the retrieved data
                AppDB appDB = new AppDB(appName, packageName, className, drawableResourceId, defaultPosition);

                boolean installStatus = isPackageInstalled(appDB.getPackageName(), pm);
                appDB.setInstall_status(installStatus);

                if (runConfigObject != null && runConfigObject instanceof HashMap) {
                    appDB.setRunConfig((Map<String, Map<String, String>>) runConfigObject);
                }

                if (version != null) {
                    appDB.setLatestVersion(version);
                }

                if (!infoOverride.isBlank()) {
                    appDB.setInfoText(infoOverride);
                }
                appDB.setA10support((String) data.get("A10Support"));
                appDB.setModuleStatus((String) data.get("ModuleStatus"));
                appDB.setA11support((String) data.get("A11Support"));
                appDB.setModuleStatus11((String) data.get("ModuleStatus11"));
                if (drawableURL.isBlank() && drawableURL.isEmpty()) {
                    //continue, no issue
                } else if (Objects.equals(imgRes, "cloud") || Objects.equals(imgRes, "")) {
                    appDB.setDrawableURL(drawableURL);
                }
                appDBList.add(appDB);
            }
        }
        Log.d("NewDB", "Finished processing newdb.");


        NotificationsFragment notificationsFragment = new NotificationsFragment();
        notificationsFragment.UpdateFragmentListview();

        // Marks the cloud catalogue as processed for callers of isCloudupdated().
        isCloudupdated = true;

        //get sharedpref
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // Find if the user used notification settings to change sub settings

        boolean subsSavedbyUser = sharedPref.getBoolean("notification_subs_savedbyuser", false);
        // Subscribes to every module topic when the user has never saved notification choices and
        // fewer successes are recorded than there are modules. During this call apps still holds
        // the list from before the Firestore load, because the caller assigns the result only
        // after this method returns.
        int subsTrackerInt = sharedPref.getInt("successful_initial_subs", 0);

        if (!subsSavedbyUser && subsTrackerInt < apps.size()) {
            if (!called) {
                subscribeAllApps();
                called = true;
            }
        }

        // Extra subscription for users subscribed under the misspelled "Edge Lightning+" name
        if (!sharedPref.getBoolean("edgelighting_sub_typofix", false)) {
            // Runs only while the fix flag is unset and the old key is true. Writing the flag,
            // together with the correctly spelled key, stops it from running again.
            if (sharedPref.getBoolean("Edge Lightning+_sub", false)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                FirebaseMessaging.getInstance().subscribeToTopic("EdgeLighting" + getString(R.string.notification_sub_langSuffix));
                Log.d("FCMSub", "EdgeLigting typo fix subscription");
                editor.putBoolean("edgelighting_sub_typofix", true);
                editor.putBoolean("Edge Lighting+_sub", true);
                editor.apply();
            }

        }

        // The default of API 27 means devices on 27 or lower never subscribe here. When the system
        // version rises above the stored one, for example from 33 to 34, the device subscribes to
        // "AndroidSDK34" plus the language suffix and stores 34.
        if (sharedPref.getInt("androidVerSub", Build.VERSION_CODES.O_MR1) < Build.VERSION.SDK_INT) {
            SharedPreferences.Editor editor = sharedPref.edit();
            String androidVersionString = "AndroidSDK" + Build.VERSION.SDK_INT + getString(R.string.notification_sub_langSuffix);
            FirebaseMessaging.getInstance().subscribeToTopic(androidVersionString);
            Log.d("FCMSub", "Android version sub.");
            editor.putInt("androidVerSub", Build.VERSION.SDK_INT);
            editor.apply();
        }
        return appDBList;
    }

    /**
     * Launches a module with the class stored in its catalogue entry. If that fails, it tries
     * hard-coded activity classes chosen by the entry's case position (0, 1 or 10) or by one
     * specific package name, and shows the not-installed dialog when nothing starts. The launch
     * counter rises on the first success and also whenever the first attempt fails; only the final
     * else undoes that increase.
     */
    private void launch_module(int intPos) {

        Intent intent = new Intent(Intent.ACTION_MAIN);

        // On API 33 and above the first attempt uses "<package>.action.SETTINGS" as the action
        // instead of MAIN. The fallbacks below reuse that same intent object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(apps_active.get(intPos).getPackageName() + ".action.SETTINGS");
        }

        try  //Try to launch this on each press
        {

            intent.setClassName(apps_active.get(intPos).getPackageName(), apps_active.get(intPos).getClassname());
            startActivity(intent);
            app_launch_count_pers++;
        } catch (Exception e) {

            app_launch_count_pers++;

            // Case position 0 tries one alternative activity class; its failure dialog only
            // dismisses itself.
            if (apps_active.get(intPos).getCasePosition() == 0) {

                try {  // fall back to the module's MainActivity
                    intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.android.multistar.view.MainActivity");
                    startActivity(intent);

                } catch (Exception e3) {


                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.not_installed_dialog_title))
                            .setMessage(getString(R.string.not_installed_dialog_message))
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } else if (apps_active.get(intPos).getCasePosition() == 1) {

                try {
                    intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.systemui.lockstar.settings.main.MainActivity");
                    startActivity(intent);

                } catch (Exception e1) {
                    try {
                        intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.systemui.lockstar.presentation.settings.main.MainActivity");
                        startActivity(intent);

                    } catch (Exception e2) {
                        try {
                            intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.systemui.lockstar.settings_legacy.main.MainActivity");
                            startActivity(intent);

                        } catch (Exception e3) {

                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(getString(R.string.not_installed_dialog_title))
                                    .setMessage(getString(R.string.not_installed_dialog_message))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                        }
                                    })
                                    .show();
                        }
                    }
                }


            } else if (apps_active.get(intPos).getCasePosition() == 10) {
                try {
                    intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.android.app.goodcatch.main.activity.MainActivity");
                    startActivity(intent);
                } catch (Exception e1) {
                    try {  // retry with a plain MAIN intent

                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.android.app.goodcatch.main.activity.MainActivity");
                        startActivity(intent);

                    } catch (Exception e3) {

                        new MaterialAlertDialogBuilder(this)
                                .setTitle(getString(R.string.not_installed_dialog_title))
                                .setMessage(getString(R.string.not_installed_dialog_message))
                                .setIcon(R.mipmap.ic_launcher)
                                .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                    }
                                })
                                .show();
                    }
                }
            } else if (apps_active.get(intPos).getPackageName().equalsIgnoreCase("com.samsung.android.statsd")) {
                try {
                    intent.setClassName(apps_active.get(intPos).getPackageName(), "com.samsung.android.statsd.home.HomeActivity");
                    startActivity(intent);

                } catch (Exception e2) {

                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.not_installed_dialog_title))
                            .setMessage(getString(R.string.not_installed_dialog_message))
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                }
                            })
                            .show();
                }
            } else {  // if previous try failed give info to user
                // Takes back the increase made when the first attempt failed, since no fallback
                // applies to this entry.
                app_launch_count_pers--;

                new MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.not_installed_dialog_title))
                        .setMessage(getString(R.string.not_installed_dialog_message))
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Tries to start a module in three stages: a MAIN intent with the catalogue class, then the
     * "<package>.action.SETTINGS" action with the same class, and then each runConfig entry in
     * turn. Each success raises the launch counter. When every stage fails, the error dialog is
     * shown, and analytics records the failure when a runConfig existed.
     */
    private void launch_moduleCloud(int intPos) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        Intent intent2 = new Intent(apps_active.get(intPos).getPackageName() + ".action.SETTINGS");

        try  //Try to launch this on each press
        {

            intent.setClassName(apps_active.get(intPos).getPackageName(), apps_active.get(intPos).getClassname());
            startActivity(intent);
            app_launch_count_pers++;

        } catch (Exception exception) {

            try  //Try to launch this on each press
            {

                intent2.setClassName(apps_active.get(intPos).getPackageName(), apps_active.get(intPos).getClassname());
                startActivity(intent2);
                app_launch_count_pers++;

            } catch (Exception exception1) {
                Map<String, Map<String, String>> runConfig = apps_active.get(intPos).getRunConfig();
                // An empty runConfig goes straight to the error dialog; a runConfig that was never
                // set and is null would instead throw here, outside the inner try.
                if (!runConfig.isEmpty()) {
                    try {
                        // Convert the runConfig map to a JSONObject for easier processing
                        JSONObject jsonObject = new JSONObject(runConfig);
                        int length = jsonObject.length();

                        // Entries are read by the keys "1" up to the entry count, so the keys must
                        // run without gaps from "1". With keys "1" and "3" the loop tries "1" and
                        // then "2", and never reaches "3". An entry that lacks intent, package or
                        // class, or fails to start, is logged and the next one is tried.
                        for (int i = 1; i <= length; i++) {
                            try {
                                String intentString = jsonObject.getJSONObject(Integer.toString(i)).getString("intent");
                                String packageString = jsonObject.getJSONObject(Integer.toString(i)).getString("package");
                                String classString = jsonObject.getJSONObject(Integer.toString(i)).getString("class");

                                Intent newIntent = new Intent(intentString);
                                newIntent.setClassName(packageString, classString);

                                startActivity(newIntent);
                                app_launch_count_pers++;
                                // This will be only sent if it ran succesfull and returned from here
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("moduleName", apps_active.get(intPos).getName());
                                bundle1.putString("packageName", apps_active.get(intPos).getPackageName());
                                bundle1.putString("config", String.valueOf(i));
                                bundle1.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                                mFirebaseAnalytics.logEvent("Cloud_Launch_Success", bundle1);
                                // Returns right after the first configuration that starts, so
                                // later entries are not tried and the failure logging below is
                                // skipped.
                                return;
                            } catch (Exception e) {
                                Log.d("CloudLaunch", "Couldn't launch with config: " + i);
                            }
                        }

                        Bundle bundle = new Bundle();
                        // After all configurations fail, analytics separates modules that are
                        // known to be installed, together with their versionName, from those that
                        // are not.
                        if (apps_active.get(intPos).getInstall_status()) {
                            String versionString = null;
                            PackageInfo pInfo = null;

                            try {
                                pInfo = getPackageManager().getPackageInfo(apps_active.get(intPos).getPackageName(), 0);
                                versionString = apps_active.get(intPos).getName() + "_v_" + pInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                versionString = apps_active.get(intPos).getName();
                            }
                            bundle.putString("moduleName", apps_active.get(intPos).getName());
                            bundle.putString("packageName", apps_active.get(intPos).getPackageName());
                            bundle.putString("packageVersion", versionString);
                            bundle.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                            mFirebaseAnalytics.logEvent("Missing_Launch_Config_ForInstalled", bundle);
                            // Module installed but launch config is missing
                        } else {
                            bundle.putString("moduleName", apps_active.get(intPos).getName());
                            bundle.putString("packageName", apps_active.get(intPos).getPackageName());
                            bundle.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                            mFirebaseAnalytics.logEvent("CouldntLaunch_InstallUnknown", bundle);
                            // No config worked and the module is not known as installed, so it is uninstalled or disabled.
                        }
                        showLaunchErrorDialog();
                    } catch (Exception e) {
                        Log.d("CloudLaunch", "Cloud launch unsuccessfull:" + e);
                        showLaunchErrorDialog();
                    }
                } else {
                    showLaunchErrorDialog();
                }

            }
        }
    }

    /**
     * The shared not-installed dialog used by launch_moduleCloud; its single button only dismisses
     * it.
     */
    private void showLaunchErrorDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.not_installed_dialog_title))
                .setMessage(getString(R.string.not_installed_dialog_message))
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Records the tapped drawer item's id in navDrawerSelectedid and lets selectDrawerItem switch
     * the screen.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        navDrawerSelectedid = menuItem.getItemId();
                        selectDrawerItem(menuItem);

                        return true;
                    }
                });
    }


    /**
     * Switches screens only when the tapped item is not already checked, so tapping the current
     * screen just closes the drawer. Unknown ids open the changelogs.
     */
    @SuppressLint("NonConstantResourceId")
    private void selectDrawerItem(MenuItem menuItem) {


        Slide enterSlide = new Slide();
        enterSlide.setSlideEdge(Gravity.START);

        if (!menuItem.isChecked()) {
            switch (menuItem.getItemId()) {
                case R.id.nav_changelogs:
                    replaceFragment(ChangelogsFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "Changelogs", this.getClass().getSimpleName());
                    break;

                case R.id.nav_faq:
                    replaceFragment(FAQFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "FAQ", this.getClass().getSimpleName());
                    break;

                case R.id.nav_notifications:

                    replaceFragment(NotificationsFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "NotificationSettings", this.getClass().getSimpleName());
                    break;

                case R.id.nav_a10support:
                    replaceFragment(A10SupportFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "A10Support", this.getClass().getSimpleName());
                    break;

                case R.id.nav_a11support:
                    replaceFragment(A11SupportFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "A11Support", this.getClass().getSimpleName());
                    break;

                case R.id.nav_refreshrate:
                    replaceFragment(RefreshRateFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "RefreshRate", this.getClass().getSimpleName());
                    break;

                // popBackStack is asynchronous and the entry count does not change inside the
                // loop, so one pop is queued per existing entry. This returns to the module list
                // and restores the app title.
                case R.id.nav_modules: {
                    FragmentManager fragmentManager1 = getSupportFragmentManager();
                    for (int m = 0; m < fragmentManager1.getBackStackEntryCount(); ++m) {
                        fragmentManager1.popBackStack();
                    }
                    setTitle(getString(R.string.app_name));

                    mFirebaseAnalytics.setCurrentScreen(this, "MainScreen", this.getClass().getSimpleName());
                    break;
                }
                default:
                    replaceFragment(ChangelogsFragment.class);

            }
        }

        // Highlight the selected item
        menuItem.setChecked(true);
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    /**
     * Creates the fragment by reflection, which needs a public no-argument constructor. Failure is
     * printed and leaves the screen unchanged. Existing back stack entries are popped before the
     * new fragment replaces the content of const_layout, so at most one fragment entry is stacked
     * and Back returns to the module list.
     */
    private void replaceFragment(Class fclass) {

        Fragment fragment = null;
        try {
            fragment = (Fragment) fclass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Remove the previous fragment from BackStack one by one to prevent backstack overflow.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The logging listener is added once per activity.
        if (!backStackListenerAdded) {
            backStackListenerAdded = true;
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    int s = fragmentManager.getBackStackEntryCount();
                    if (s > 1)
                        Log.d("Backstack", s + "");
                }
            });
        }

        if (fragment != null) {
            for (int m = 0; m < fragmentManager.getBackStackEntryCount(); ++m) {
                fragmentManager.popBackStack();
            }

            fragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.zoom_in,  // enter
                    R.anim.fade_out,  // exit
                    R.anim.zoom_in,   // popEnter
                    R.anim.fade_out  // popExit
            ).replace(R.id.const_layout, fragment).addToBackStack(null).commit();
        }
    }


    /**
     * Refreshes the install flag of every apps_active entry. An entry that was installed and has
     * now disappeared loses its info text, so a stale update label is dropped. Entries still not
     * found are matched against cloudRunConfig.
     */
    private void checkInstall_status(PackageManager pm) {
        for (int i = 0; i < apps_active.size(); i++) {
            if (!(isPackageInstalled(apps_active.get(i).getPackageName(), pm)) && apps_active.get(i).getInstall_status()) {
                apps_active.get(i).setInfoText(null);
            }
            apps_active.get(i).setInstall_status(isPackageInstalled(apps_active.get(i).getPackageName(), pm));

            try { // if installation is not found by conventional way we search for other packages that maybe can run the module
                // Looks up the module's name in cloudRunConfig and checks packages "1", "2" and
                // onward in order. For example, with
                // {"Foo":{"1":{"package":"a"},"2":{"package":"b"}}}, where only b is installed,
                // Foo is marked installed and its package name becomes b. A missing name throws,
                // and the exception is ignored, leaving the entry not installed.
                if (!apps_active.get(i).getInstall_status() && !cloudRunConfig.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(cloudRunConfig).getJSONObject(apps_active.get(i).getName());
                    int length = jsonObject.length();

                    for (int i2 = 1; i2 <= length; i2++) {
                        try {

                            String packageString = jsonObject.getJSONObject(Integer.toString(i2)).getString("package");

                            if (isPackageInstalled(packageString, pm)) {
                                apps_active.get(i).setInstall_status(true);
                                apps_active.get(i).setPackagename(packageString);
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

            } catch (Exception e) {
            }


            // The refresh runs once per entry and only after both adapters exist; in onCreate it
            // is skipped because the adapters are created later.
            if (gAdapter != null && lAdapter != null) {
                gAdapter.updateData(apps_active);
                lAdapter.updateData(apps_active);
            }
        }
    }

    /**
     * Shows the non-cancelable policy dialog. Agreeing stores the acceptance, prepares ads and, on
     * API 33 and above, requests the notification permission when it is not granted. Exiting
     * stores a refusal and finishes the activity. The policy page loads from the web when a
     * network is connected and from the bundled asset otherwise.
     */
    private boolean showPrivPolicy() {
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        //inflate layout dialog_layout.xml

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_layout = inflater.inflate(R.layout.dialog_layout, null);

        // Define an AlertDialog Builder

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.priv_policy_title));
        builder.setView(dialog_layout);

        builder.setPositiveButton(getString(R.string.priv_policy_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultpriv = true;
                priv_agreed = true;
                editor.putBoolean("priv_agreed", true);
                editor.commit();
                adUtil.prepareAds(MainActivity.this, usrCountry);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        });

        //Specify the dialog is not cancelable

        builder.setNegativeButton(getString(R.string.priv_policy_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("priv_agreed", false);
                editor.commit();
                finish();
            }
        }).setCancelable(false);

        WebView wv = dialog_layout.findViewById(R.id.webview_dialog);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        //check if connected;

        if (networkInfo != null && networkInfo.isConnected()) {
            //load the online policy
            wv.loadUrl(getString(R.string.priv_policy_url));
        } else {
            //load the bundled copy of the policy
            wv.loadUrl("file:///android_asset/privacy_policy.html");
        }

        // Scrolls the dialog layout by -5 pixels on the y axis.
        dialog_layout.scrollTo(0, -5);

        //Show the dialog
        builder.show();
        return resultpriv;
    }

    /**
     * Sets the update text on every installed module whose catalogue version is newer than the
     * installed versionName and whose version is not ignored. Modules that are not installed throw
     * in getPackageInfo, and that is only logged. It then shows either the update snackbar or the
     * A11 snackbar and refreshes both adapters.
     */
    private void CheckforUpdates() {
        for (int i = 0; i < apps_active.size(); i++) {
            try {
                String installedVersion = getPackageManager().getPackageInfo(apps_active.get(i).getPackageName(), 0).versionName;
                String latestVersion = apps_active.get(i).getLatestVersion();

                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                boolean updateIgnored = sharedPref.getBoolean(apps_active.get(i).getPackageName() + "_ignoreupdate_" + apps_active.get(i).getLatestVersion(), false);
                boolean compareVersionBasedOnUser = sharedPref.getBoolean("compareForUsersAndroidVer", true);

                // See isUpdateAvailable for how versions compare; for example, installed "1.9" and
                // catalogue "1.10" count as an update.
                if (isUpdateAvailable(installedVersion, latestVersion) && !updateIgnored) {
                    apps_active.get(i).setInfoText(getString(R.string.update_available_cloud));
                    updateToast = true;
                    Log.d("CheckUpdate", "Update available for module " + apps_active.get(i).getName());
                }
            } catch (Exception e) {
                Log.d("CheckUpdate", e.toString());
            }
        }
        if (updateToast) {
            snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.update_snackbar_text, 4000);
            // Set an action on it, and a handler
            snackbar.setAction(R.string.snackbar_option_open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "No application is found to open URL", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // ACTION_DOWN returns true so this view also receives ACTION_UP. A horizontal move of
            // more than 100 px in either direction, or a downward move of more than 70 px,
            // dismisses the bar.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            downX = event.getX();
                            downY = event.getY();
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            upX = event.getX();
                            upY = event.getY();

                            float deltaX = upX - downX;
                            float deltaY = upY - downY;

                            if (Math.abs(deltaX) > 100) {
                                snackbar.dismiss();
                            }

                            if (deltaY > 70) {
                                snackbar.dismiss();
                            }
                        }
                    }
                    return false;
                }
            };
            snackbar.getView().setOnTouchListener(onTouchListener);
            snackbar.addCallback(new Snackbar.Callback() {


                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Called after the update bar closes, but not when the next check's update
                    // bar replaces it. Without an update, the same method runs directly in the
                    // else branch.
                    if (event != DISMISS_EVENT_CONSECUTIVE) {
                        showA11StatusSnack();
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {

                }
            });
            // Change snackbar background

            View snackbarView = snackbar.getView();
            snackbarView.setBackground(getDrawable(R.drawable.snack_bg));
            snackbarView.setFitsSystemWindows(false);
            // Create a layout parameter for snackbar
            FrameLayout.LayoutParams snackBarViewParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            snackBarViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            float scale = getResources().getDisplayMetrics().density;
            // Margins are converted from dp to pixels using the screen density; at density 2.75
            // that is (int) 151.25 = 151 px at the bottom and 44 px at each side.
            int marginBottomPixels = (int) (55 * scale);
            snackBarViewParams.bottomMargin = marginBottomPixels;
            int marginSidePixels = (int) (16 * scale);
            snackBarViewParams.leftMargin = marginSidePixels;
            snackBarViewParams.rightMargin = marginSidePixels;
            snackBarViewParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            snackBarViewParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;

            // add margins to snackbar's layout params
            snackbarView.setLayoutParams(snackBarViewParams);

            snackbar.show();
        } else {
            showA11StatusSnack();
        }


        gAdapter.updateData(apps_active);
        lAdapter.updateData(apps_active);
    }

    /**
     * Reads "a11_showSnack" straight from Remote Config, so before a fetch it uses the registered
     * XML default. The action opens the A11 support screen and checks the matching drawer item.
     */
    private void showA11StatusSnack() {
        if (mFirebaseRemoteConfig.getBoolean("a11_showSnack")) {
            snackbar11 = Snackbar.make(findViewById(android.R.id.content), R.string.a11_snackbar_text, 4000);
            snackbar11.setAction(R.string.snackbar_option_open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replaceFragment(A11SupportFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "A11Support", MainActivity.this.getClass().getSimpleName());
                    nvDrawer.getMenu().findItem(R.id.nav_a11support).setChecked(true);
                }
            });
            snackbar11.show();
        }
    }

    /**
     * Subscribes to one messaging topic per module: the module name without spaces and "+" signs,
     * followed by the language suffix, so "Edge Lighting+" gives "EdgeLighting" plus the suffix.
     * Only when the success count equals apps.size() are the count and every "<name>_sub" flag
     * stored. If any subscription fails, nothing is stored and a later launch tries again.
     */
    private void subscribeAllApps() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        for (mInd = 0; mInd < apps.size(); mInd++) {
            String topicToSubscribe = apps.get(mInd).getName().replace(" ", "").replace("+", "") + getString(R.string.notification_sub_langSuffix);
            FirebaseMessaging.getInstance().subscribeToTopic(topicToSubscribe)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            successful_initial_subs++;
                            Log.d("FCMSub", "Main-Subscribed success count: " + successful_initial_subs);
                            if (successful_initial_subs == apps.size()) {
                                editor.putInt("successful_initial_subs", successful_initial_subs);
                                for (int k = 0; k < apps.size(); k++) {
                                    editor.putBoolean(apps.get(k).getName() + "_sub", true);
                                }
                                editor.apply();

                            }
                        }
                    });
        }

    }

    /**
     * Shows an interstitial ad or an in-app review, then rechecks install state so modules
     * installed or removed while the app was in the background are reflected.
     */
    @SuppressLint("WrongThread")
    @Override
    public void onResume() {
        super.onResume();

        // For the "TR" country code only review prompts are used; the flag is cleared first, so a
        // review can be requested even on the resume that follows onCreate.
        if (usrCountry.equalsIgnoreCase("TR")) {
            onCreateRunned = false;
            if (app_launch_count_pers > reviewTrigCount) {
                Log.d("LCount", "Try to show review.");
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                        flow.addOnCompleteListener(task2 -> {

                            app_launch_count_pers = 0;
                            Log.d("LCount", "Review task run succesfully.");
                        });

                    } else {
                        Log.d("LCount", "Review not shown, problem.");
                    }
                });

            }
        } else if (!onCreateRunned) {
            if (priv_agreed) {
                // The first matching rule wins. Tracing adnumber: 0 shows an ad (ads_showed 1), 1
                // to 5 show none, 6 shows the second ad, 7 to 14 show none, and 15 shows the
                // third. After that the caps block further ads, and only resumes without an ad can
                // request a review.
                if ((adnumber % 6) < 1 && ads_showed < 2) {
                    adUtil.InterShow();
                    ads_showed++;
                } else if (adnumber > 14 && ads_showed < 3) {
                    adUtil.InterShow();
                    ads_showed++;
                } else if (app_launch_count_pers > reviewTrigCount) {
                    Log.d("LCount", "Try to show review.");
                    ReviewManager manager = ReviewManagerFactory.create(this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {

                                app_launch_count_pers = 0;
                                Log.d("LCount", "Review task run succesfully.");
                            });

                        } else {
                            Log.d("LCount", "Review not shown, problem.");
                        }
                    });

                }
                // Counts every resume in this branch, whether or not an ad or a review was chosen.
                adnumber++;
            }
        } else {
            onCreateRunned = false;
        }

        // Every branch above leaves the flag false, so the install recheck runs on each resume.
        if (!onCreateRunned) {
            PackageManager pm = this.getPackageManager();
            checkInstall_status(pm);
        }
    }

    /**
     * Persists the launch counter with a synchronous commit before teardown, and releases the ads
     * only when they could have been prepared, after acceptance.
     */
    @Override
    public void onDestroy() {
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("app_launch_count", app_launch_count_pers);
        editor.commit();
        Log.d("LCount", "Wrote launch counter: " + app_launch_count_pers);

        if (adUtil != null) {
            if (priv_agreed) {
                adUtil.MainDestroying();
            }
        }
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sorts in place by the name field using String.compareTo, which is case-sensitive, so "Zeta"
     * sorts before "alpha".
     */
    private void ABCSort(ArrayList Sorting) {
        Collections.sort(Sorting, new Comparator<AppDB>() {
            public int compare(AppDB appDB, AppDB appDB1) {
                return appDB.name.compareTo(appDB1.name);
            }
        });
    }

    /**
     * Sorts in place by ascending case position. Collections.sort is stable, so entries with equal
     * positions keep their previous order.
     */
    private void DefaultSort(ArrayList Sorting) {
        Collections.sort(Sorting, new Comparator<AppDB>() {
            @Override
            public int compare(AppDB lhs, AppDB rhs) {
                return lhs.getCasePosition() - rhs.getCasePosition();
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending

            }
        });
    }

    /**
     * When a fragment screen is checked in the drawer, the modules item is checked first so the
     * highlight matches the list that Back returns to.
     */
    @Override
    public void onBackPressed() {
        if (nvDrawer.getCheckedItem().getItemId() == R.id.nav_modules) {
            super.onBackPressed();
        } else {
            nvDrawer.setCheckedItem(R.id.nav_modules);
            super.onBackPressed();
        }
    }

    /**
     * Returns the network country on non-CDMA phones and the SIM country on CDMA phones,
     * lowercased, only when it is exactly two letters. Otherwise, or on any exception, it returns
     * "nl". onResume compares the result with "TR" ignoring case.
     */
    @NonNull
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    Log.d("USRLoc", "Network loc: " + networkCountry);
                    return networkCountry.toLowerCase(Locale.US);
                }
            } else { // CDMA phone, use the SIM country
                final String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    Log.d("USRLoc", "Sim loc: " + simCountry);
                    return simCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return "nl";
    }

    /**
     * Returns the full catalogue, not the filtered apps_active.
     */
    public ArrayList getAppsDB() {
        return apps;

    }

    public String getA11Notice() {
        return noticeStringA11;
    }

    public boolean isCloudupdated() {
        return isCloudupdated;
    }

    /**
     * Turns licence checker answers into licenceResult calls, which post their UI work to
     * licHandler. An answer that arrives while the activity is finishing is ignored by allow and
     * dontAllow.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            licenceResult("allow");
            Log.d("Licence", "Licence - allow user access");
            try {
                mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Allowed", this.getClass().getSimpleName());
            } catch (Exception e) {
                // continue
            }

        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.d("Licence", "Licence - dont allow user access");
            // A RETRY reason maps to "retry"; every other refusal reason maps to "block".
            if (reason == Policy.RETRY) {
                // The licence server could not give an answer, so the check should be retried.

                licenceResult("retry");
                Log.d("Licence", "Licence - retry ");
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Retry", this.getClass().getSimpleName());
                } catch (Exception e) {
                    // continue
                }

            } else {
                // Otherwise, the user is not licensed to use this app.

                licenceResult("block");
                Log.d("Licence", "Licence - block and open market");
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Block", this.getClass().getSimpleName());
                } catch (Exception e) {
                    // continue
                }
            }
        }

        /**
         * Any application error blocks the app, and the error code goes into the analytics screen
         * name.
         */
        @Override
        public void applicationError(int errorCode) {
            Log.d("Licence", "Licence application error: " + errorCode);
            licenceResult("block");
            try {
                mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-ApplicationError-" + errorCode, this.getClass().getSimpleName());
            } catch (Exception e) {
                // continue
            }
        }
    }

    /**
     * Created in onCreate with an empty string as its second constructor argument; its single
     * checkAccess call reports to MyLicenseCheckerCallback.
     */
    LicenseChecker checker;

    /**
     * Created in onCreate on the main thread, so posted tasks run on the UI thread.
     */
    private Handler licHandler;

    /**
     * "allow" and "retry" post empty tasks and leave the screen as it is. "block" hides the list
     * and grid, stops their animations, shows checkView and wires its two images to the store
     * pages of the free and paid packages. It also logs a blocked screen to analytics.
     */
    private void licenceResult(String res) {
        switch (res) {
            case "allow":
                //Let users use the app
                licHandler.post(() -> {

                });
                break;
            case "retry":
                licHandler.post(() -> {

                });

                break;
            case "block":
                licHandler.post(() -> {
                    Toast.makeText(this, "Blocked licence", Toast.LENGTH_SHORT).show();
                    ConstraintLayout checkView = MainActivity.this.findViewById(R.id.checkView);
                    checkView.setVisibility(View.VISIBLE);
                    lView.clearAnimation();
                    gView.clearAnimation();
                    lView.setVisibility(View.GONE);
                    gView.setVisibility(View.GONE);
                    ImageView iv1 = findViewById(R.id.imageViewfree);
                    iv1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quaveren.nicelock3")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quaveren.nicelock3")));
                            }
                        }
                    });
                    ImageView iv2 = findViewById(R.id.imageViewpaid);
                    iv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quaveren.nicelock3Paid")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid")));
                            }
                        }
                    });
                });
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-BLOCKED", this.getClass().getSimpleName());
                } catch (Exception e) {
                    // continue
                }

                // Block users authorization with the app.

                break;
        }

    }

    /**
     * Reads the whole asset with one read into a buffer sized by available() and decodes it as
     * UTF-8. An IOException is printed and gives null.
     */
    private String loadJsonFromAssets(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Compares dot-separated versions part by part as integers, treating missing or non-numeric
     * parts as 0. For example, "1.9" against "1.10" compares 9 with 10 and returns true, while "2"
     * against "2.0" is equal and returns false. A null on either side returns false.
     */
    public static boolean isUpdateAvailable(String installedVersion, String newVersion) {
        if (installedVersion == null || newVersion == null) return false;
        String[] currentParts = installedVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");

        int maxLength = Math.max(currentParts.length, newParts.length);
        for (int i = 0; i < maxLength; i++) {
            int currentPart = i < currentParts.length ? parseVersionPart(currentParts[i]) : 0;
            int newPart = i < newParts.length ? parseVersionPart(newParts[i]) : 0;

            if (newPart > currentPart) {
                return true;
            }
            if (newPart < currentPart) {
                return false;
            }
        }
        return false; // Versions are equal
    }

    /**
     * Turns a single version part into an int, giving 0 for text such as "3a" or an empty part.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
