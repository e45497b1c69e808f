/*
 * Lets the user pick which apps' push topics to follow and applies those picks to Firebase Cloud
 * Messaging. onCreateView loads the app list from MainActivity, restores each app's checkbox from
 * its "<name>_sub" preference and binds the list to ListAdapter_notif. Tapping a row flips and
 * saves its checkbox at once, while the save button subscribes or unsubscribes every app's topic
 * and counts the callbacks to know when all are done. A Handler polls MainActivity until its cloud
 * list is ready, then rebinds the adapter and hides the progress bar. On Android 13 and later it
 * also checks the notification permission and offers a snackbar that leads to it.
 */
package com.quaveren.nicelock3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView; the permission callbacks, the poller and the
     * snackbar all read it, so they rely on the view having been created.
     */
    public MainActivity mainactivity;
    /**
     * Editor on the activity's private preferences; row taps and the save callbacks write through
     * it.
     */
    SharedPreferences.Editor editor;
    ListAdapter_notif lAdapter;
    View view;
    ListView lView;
    /**
     * Number of topic callbacks finished in the current save; compared with apps_notif.size() and
     * reset to 0 once it reaches it.
     */
    int sub_count = 0;
    /**
     * Set when any topic call in the current save fails; it picks the failure toast and is cleared
     * together with sub_count.
     */
    boolean sub_failed = false;
    /**
     * Replaced by MainActivity's list in onCreateView and in the poller; the adapter holds a
     * reference to the same list, so setSubscribeStatus changes are seen by both.
     */
    ArrayList<AppDB> apps_notif = new ArrayList<AppDB>();

    /**
     * registerForActivityResult has to run before the fragment is created, which is why both
     * launchers are field initializers. On denial this one shows a long toast.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // FCM SDK (and your app) can post notifications.
                } else {
                    Toast.makeText(mainactivity, R.string.notification_permisson_not_granted, Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Launched by the save button and the snackbar action; when the request is denied it opens
     * this app's notification settings screen, where the user can enable the permission by hand.
     */
    private  ActivityResultLauncher<String> requestPermissionLauncherSettings =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // FCM SDK (and your app) can post notifications.
                } else {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", mainactivity.getPackageName());
                    startActivityLogged(this, intent);
                }
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view  = inflater.inflate(R.layout.notiffragment, container, false);
        mainactivity = (MainActivity) getActivity();

        // getPreferences gives a private file for the activity; it holds one "<app name>_sub" flag
        // per app plus "notification_subs_savedbyuser".
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

        editor = sharedPref.edit();
        Button save_button = view.findViewById(R.id.button_savenotif);
        boolean subscribe_status;


        if (mainactivity != null) {
            apps_notif = mainactivity.getAppsDB();
        }

        // A missing key reads as false, so an app that was never toggled starts unchecked.
        for (int i = 0; i < apps_notif.size(); i++) {
            String appName = apps_notif.get(i).getName();
            subscribe_status = sharedPref.getBoolean(appName + "_sub", false);
            apps_notif.get(i).setSubscribeStatus(subscribe_status);


        }

        lView = view.findViewById(R.id.lView_notifs);

        lView.requestLayout();
        lAdapter = new ListAdapter_notif(this.getContext(), apps_notif);
        // The adapter reads the subscribe status only when it inflates a row, so the statuses have
        // to be set before binding here.
        lView.setAdapter(lAdapter);



        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The clicked row's own checkbox is flipped, and the new value is saved at once
                // and copied to the model. The next save and the next launch both see it: tapping
                // an unchecked "Foo" stores true under "Foo_sub".
                CheckBox chBox = view.findViewById(R.id.checkBoxNotif);

                chBox.setChecked(!chBox.isChecked());

                editor.putBoolean(apps_notif.get(position).getName()+"_sub", chBox.isChecked());
                editor.apply();
                apps_notif.get(position).setSubscribeStatus(chBox.isChecked());

            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On Android 13 and later a missing POST_NOTIFICATIONS grant starts the request;
                // the topic calls below run whether or not it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    // FCM SDK (and your app) can post notifications.
                        } else { requestPermissionLauncherSettings.launch(android.Manifest.permission.POST_NOTIFICATIONS); }
                }

                // The button stays disabled until the last callback, so a second press cannot
                // start another round while sub_count is still counting. The label joins the
                // updating string, the count, "/", the size and ")": count 2 of 5 reads
                // "<updating>2/5)".
                save_button.setEnabled(false);
                save_button.setText(getString(R.string.notificationsub_updating) + sub_count + "/"+apps_notif.size() + ")");

                // Every app gets either a subscribe or an unsubscribe, so exactly size() callbacks
                // arrive. The save finishes when the counter reaches that size. With an empty list
                // no callback runs, so the button is given back after the loop.
                for (int i = 0; i < apps_notif.size(); i++) {
                    if (apps_notif.get(i).getSubscribeStatus()) {
                        // The topic name drops spaces and plus signs from the app name and appends
                        // a language suffix string, so "Foo Bar+" becomes "FooBar" plus the
                        // suffix. The unsubscribe branch builds the name the same way, and both
                        // must match for an unsubscribe to reach the topic.
                        FirebaseMessaging.getInstance().subscribeToTopic(apps_notif.get(i).getName().replace(" ", "")
                                .replace("+", "")+(getString(R.string.notification_sub_langSuffix)))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // The callback is counted whether or not the task
                                        // succeeded, so the total always reaches the list size.
                                        // A failed one turns the closing toast into the failure
                                        // toast. The saved flag is set either way: the choices
                                        // stay the user's, and the bulk subscription at start
                                        // must not replace them.
                                        Log.d("FCMSub","Subscribed");
                                        // An exception in these steps is caught and logged, and
                                        // the rest of this callback's steps are skipped.
                                        try {
                                            if (!task.isSuccessful()) sub_failed = true;
                                            sub_count = sub_count + 1;
                                            save_button.setText(getString(R.string.notificationsub_updating) + sub_count + "/"+apps_notif.size() + ")");
                                            // Listeners added without an executor run on the main
                                            // thread one at a time, so sub_count is never updated
                                            // concurrently and exactly one callback sees it equal
                                            // the size.
                                            if (sub_count == apps_notif.size()) {
                                                Toast.makeText(mainactivity, getString(sub_failed ? R.string.notificationSub_failed_toast : R.string.notificationSub_success_toast), Toast.LENGTH_LONG).show();
                                                editor.putBoolean("notification_subs_savedbyuser", true);
                                                editor.apply();
                                                save_button.setText(getString(R.string.saveButton_text));
                                                save_button.setEnabled(true);
                                                sub_count = 0;
                                                sub_failed = false;
                                            }
                                        } catch (Exception e) {
                                            Log.e("FCMSub","Failed-Catch block");
                                        }

                                    }

                                });
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(apps_notif.get(i).getName().replace(" ", "")
                                .replace("+", "")+(getString(R.string.notification_sub_langSuffix)))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Shares sub_count and sub_failed with the subscribe callback, so
                                // a save that mixes subscribes and unsubscribes finishes on
                                // whichever callback comes last.
                                Log.d("FCMSub","Unsubscribed");

                                try {
                                    if (!task.isSuccessful()) sub_failed = true;
                                    sub_count = sub_count + 1;
                                    save_button.setText(getString(R.string.notificationsub_updating) + sub_count + "/"+apps_notif.size() + ")");

                                    if (sub_count == apps_notif.size()) {
                                        Toast.makeText(mainactivity, getString(sub_failed ? R.string.notificationSub_failed_toast : R.string.notificationSub_success_toast), Toast.LENGTH_LONG).show();
                                        editor.putBoolean("notification_subs_savedbyuser", true);
                                        editor.apply();
                                        Log.d("FCMSub","Complete");
                                        save_button.setText(getString(R.string.saveButton_text));
                                        save_button.setEnabled(true);
                                        sub_count = 0;
                                        sub_failed = false;
                                    }
                                } catch (Exception e ) {
                                    Log.e("FCMSub","Failed-Catch block");
                                }

                            }

                        });
                    }
                }
                if (apps_notif.isEmpty()) {
                    save_button.setText(getString(R.string.saveButton_text));
                    save_button.setEnabled(true);
                }
            }


        });




        // The runnable first runs after 500 ms and re-posts itself every 200 ms until
        // isCloudupdated() is true. It stops without showing the list once the activity is
        // finishing or destroyed.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mainactivity.isCloudupdated()) {
                    apps_notif = mainactivity.getAppsDB();
                    // The cloud list holds new entries: restore their saved toggles and hand
                    // the list to the adapter.
                    for (AppDB app : apps_notif) {
                        app.setSubscribeStatus(sharedPref.getBoolean(app.getName() + "_sub", false));
                    }
                    // Handing over the new list and setting the adapter again makes the ListView
                    // re-read getViewTypeCount, which depends on the list size.
                    lAdapter.apps = apps_notif;
                    lView.setAdapter(lAdapter);
                    lAdapter.notifyDataSetChanged();
                    Log.d("LViewFix","done");
                    // The list appears and the progress bar is hidden only here, once the cloud
                    // list has arrived.
                    lView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                } else if (!mainactivity.isDestroyed() && !mainactivity.isFinishing()) {
                    handler.postDelayed(this, 200);
                    Log.d("LViewFix","waiting");
                }

            }
        }, 500);

        // Without the grant, only the snackbar is shown here; the request itself waits for its
        // action or for the save button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else {
                showNotificationSnack();
            }
        }

        return view;
    }
    /**
     * Reloads apps_notif from MainActivity when both exist and asks the adapter to redraw; each
     * step is skipped when its object is null, for example before onCreateView has run.
     */
    public void UpdateFragmentListview() {
        if (mainactivity != null && mainactivity.getAppsDB() != null ) apps_notif = mainactivity.getAppsDB();
        if (lAdapter != null) lAdapter.notifyDataSetChanged();
    }

    private void showNotificationSnack() {
// Make a Snackbar with an action button
        Snackbar mSnackbar = Snackbar.make(mainactivity.findViewById(android.R.id.content), "You haven't enabled notification permission for NiceLock. You can update it in system settings.", 4000);
        mSnackbar.setAction("Notification Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Any exception from the check or the launch is swallowed, so the action then does
                // nothing.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            // FCM SDK (and your app) can post notifications.
                        } else {
                            requestPermissionLauncherSettings.launch(android.Manifest.permission.POST_NOTIFICATIONS);

                        }
                    }
                } catch (Exception e) {}
            }
        });
        // Handles swipe-to-dismiss by hand. ACTION_DOWN stores the start point and returns true so
        // the matching UP reaches this listener. On UP, a horizontal move over 100 px or a
        // downward move over 70 px dismisses: down at (200, 50) and up at (320, 60) gives dx 120
        // and dismisses.
        mSnackbar.getView().setOnTouchListener(new View.OnTouchListener() {
            float x1, y1;


            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: { // Records initial point values
                        x1 = event.getX();
                        y1 = event.getY();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {  // Calculate the difference
                        float x2 = event.getX();
                        float y2 = event.getY();
                        float dx = x2 - x1;
                        float dy = y2 - y1;
                        if (Math.abs(dx) > 100) { // Dismisses with any X change regardless of Y
                            mSnackbar.dismiss();
                        }
                        if (dy > 70) { // Dismiss if Y is > 70 on a downward movement
                            mSnackbar.dismiss();
                        }
                    }
                }
                return false;
            }
        });

        mSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event)  {
            }
            @Override
            public void onShown(Snackbar snackbar) {

            }
        });

        View snackbarView = mSnackbar.getView();
        snackbarView.setFitsSystemWindows(true);

        mSnackbar.show();


    }

    /**
     * Logs the call through the imported Logger, then starts the activity from the given fragment;
     * a null intent returns without starting anything.
     */
    public static void startActivityLogged(NotificationsFragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quaveren/nicelock3/NotificationsFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
