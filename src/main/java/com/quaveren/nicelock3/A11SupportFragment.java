/*
 * Lists app entries from the hosting activity and, once the activity's cloud data is ready, also
 * shows an optional notice above the list. A Handler repeatedly checks the activity's update flag
 * until it turns true or the activity is closing. After that it reloads the list into the adapter,
 * sets the notice text if one exists, and swaps the progress bar for the list.
 * UpdateFragmentListview re-reads the activity's list and notifies the adapter.
 */
package com.quaveren.nicelock3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class A11SupportFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    ListAdapter_a11 lAdapter;
    ListView lView;
    SharedPreferences.Editor editor;
    TextView tviewNotice;
    int sub_count = 0;
    ArrayList<AppDB> apps = new ArrayList<>();

    public A11SupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.a11supfragment, container, false);
        // Casting to MainActivity fails with ClassCastException under any other host activity.
        mainactivity = (MainActivity) getActivity();
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = settings.edit();

        tviewNotice = view.findViewById(R.id.textView2);

        if (mainactivity != null) {
            // Shows whatever list the activity already holds, which can predate the cloud update.
            apps = mainactivity.getAppsDB();
        }
        lView = view.findViewById(R.id.lView_a10);
        lView.requestLayout();
        lAdapter = new ListAdapter_a11(getContext(), apps);
        lView.setAdapter(lAdapter);

        // wait until the cloud data has been updated, then proceed
        final Handler handler = new Handler();
        // Polling starts after 500 ms and repeats every 200 ms, so a flag that becomes true at 0.9
        // s is seen on the third check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mainactivity.isCloudupdated()) {
                    // A destroyed or finishing activity ends the polling without reposting,
                    // leaving the progress bar on screen.
                    if (!mainactivity.isDestroyed() && !mainactivity.isFinishing()) {
                        handler.postDelayed(this, 200);
                        Log.d("LViewFix", "waiting");
                    }
                } else {
                    apps = mainactivity.getAppsDB();
                    lAdapter.apps = apps;
                    String notice = mainactivity.getA11Notice();
                    // A null notice leaves the text view with whatever visibility and text the
                    // layout gives it.
                    if (notice != null){
                        tviewNotice.setText(notice);
                        tviewNotice.setVisibility(View.VISIBLE);
                    }
                    lView.setAdapter(lAdapter);
                    lAdapter.notifyDataSetChanged();
                    Log.d("LViewFix", "done");
                    lView.setVisibility(View.VISIBLE);
                    ProgressBar loadingPB = view.findViewById(R.id.progressBar);
                    loadingPB.setVisibility(View.GONE);

                }
            }
        }, 500);


        return view;
    }

    public void UpdateFragmentListview() {
        // Safe to call before the view exists because each reference is checked for null, and a
        // null list from the activity keeps the current one.
        if (mainactivity != null) {
            if (mainactivity.getAppsDB() != null) {
                apps = mainactivity.getAppsDB();
            }
        }
        if (lAdapter != null) {
            lAdapter.notifyDataSetChanged();
        }
    }

}
