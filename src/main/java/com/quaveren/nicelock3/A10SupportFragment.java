/*
 * Shows a list of app entries taken from the hosting activity, first with whatever list the
 * activity holds when the view is built, then again once the activity reports its cloud data as
 * updated. A Handler polls that flag, and on success it swaps the adapter's list, rebinds it,
 * reveals the list and hides the progress bar. UpdateFragmentListview lets outside code re-read
 * the activity's list and refresh the adapter.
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class A10SupportFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    ListAdapter_a10 lAdapter;
    ListView lView;
    SharedPreferences.Editor editor;
    int sub_count = 0;
    ArrayList<AppDB> apps = new ArrayList<>();

    public A10SupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.a10supfragment, container, false);
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        mainactivity = (MainActivity) getActivity();
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = settings.edit();

        if (mainactivity != null) {
            // The activity's list may still be the pre-cloud data here, so the adapter first shows
            // that.
            apps = mainactivity.getAppsDB();
        }
        lView = view.findViewById(R.id.lView_a10);
        lView.requestLayout();
        lAdapter = new ListAdapter_a10(getContext(), apps);
        lView.setAdapter(lAdapter);

        // wait until the cloud data has been updated, then proceed
        final Handler handler = new Handler();
        // The first check runs after 500 ms and then every 200 ms; if the flag turns true at 1.1
        // s, checks run at 0.5, 0.7, 0.9 and 1.1 s, and the fourth check fills the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mainactivity.isCloudupdated()) {
                    // Once the activity is destroyed or finishing, nothing is reposted, so polling
                    // stops and the progress bar stays visible.
                    if (!mainactivity.isDestroyed() && !mainactivity.isFinishing()) {
                        handler.postDelayed(this, 200);
                        Log.d("LViewFix", "waiting");
                    }
                } else {
                    apps = mainactivity.getAppsDB();
                    // The adapter's own list field is replaced directly, since the fragment's
                    // field alone is not what the adapter reads.
                    lAdapter.apps = apps;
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
        // The null checks let this be called before onCreateView, and a null list from the
        // activity keeps the previous one.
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
