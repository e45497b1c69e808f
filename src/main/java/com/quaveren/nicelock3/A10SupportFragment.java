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

/**
 * Lists apps from the activity's app data with ListAdapter_a10. The list appears only once the
 * activity reports the cloud data as updated.
 */
public class A10SupportFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    ListAdapter_a10 lAdapter2;
    ListView lView2;
    SharedPreferences.Editor editor;
    int sub_count = 0;
    ArrayList<AppDB> apps_notif = new ArrayList<>();

    public A10SupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.a10supfragment, container, false);
        mainactivity = (MainActivity) getActivity();
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = settings.edit();

        if (mainactivity != null) {
            apps_notif = mainactivity.getAppsDB();
        }
        lView2 = view.findViewById(R.id.lView_a10);
        lView2.requestLayout();
        lAdapter2 = new ListAdapter_a10(getContext(), apps_notif);
        lView2.setAdapter(lAdapter2);

        // wait until the cloud data has been updated, then proceed
        final Handler handler2 = new Handler();
        // First check runs after 500 ms, then every 200 ms until isCloudupdated() is true. For
        // example, data ready at 1.1 s is seen by the check at 0.5, 0.7, 0.9 or 1.1 s. Polling
        // stops silently if the activity is destroyed or finishing, so the spinner then stays.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mainactivity.isCloudupdated()) {
                    if (!mainactivity.isDestroyed() && !mainactivity.isFinishing()) {
                        handler2.postDelayed(this, 200);
                        Log.d("LViewFix", "waiting");
                    }
                } else {
                    apps_notif = mainactivity.getAppsDB();
                    lAdapter2.apps2 = apps_notif;
                    // Setting the same adapter again makes the ListView rebuild its rows from the
                    // adapter.
                    lView2.setAdapter(lAdapter2);
                    lAdapter2.notifyDataSetChanged();
                    Log.d("LViewFix", "done");
                    lView2.setVisibility(View.VISIBLE);
                    ProgressBar loadingPB = view.findViewById(R.id.progressBar);
                    loadingPB.setVisibility(View.GONE);

                }
            }
        }, 500);
        return view;
    }

    /**
     * Callable before onCreateView: nothing is notified until the adapter exists. A null result
     * from getAppsDB() keeps the previous list.
     */
    public void UpdateFragmentListview() {
        if (mainactivity != null) {
            if (mainactivity.getAppsDB() != null) {
                apps_notif = mainactivity.getAppsDB();
            }
        }
        if (lAdapter2 != null) {
            lAdapter2.notifyDataSetChanged();
        }
    }

}
