/*
 * Inflates the refreshfragment layout into its container without attaching it and keeps the root
 * in view. No listeners or data are bound, so the screen shows only what the layout itself
 * declares.
 */
package com.quaveren.nicelock3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class RefreshRateFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    TextView changelogTextView;
    String changelogText;
    ProgressBar loadingPB;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.refreshfragment, container, false);

        return view;
    }
}
