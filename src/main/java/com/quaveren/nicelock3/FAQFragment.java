/*
 * Shows the FAQ page in a WebView when the device has an active network connection. Without one it
 * shows a short toast instead.
 */
package com.quaveren.nicelock3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class FAQFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    ProgressBar loadingPB;
    WebView webView;

    public FAQFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.faqfragment, container, false);

        webView = view.findViewById(R.id.webview_faq);

        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // comes before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if(isConnected){
            // The page address ends with a localized suffix string, so each language loads its own
            // FAQ page.
            webView.loadUrl("https://docs.example/faq-" + getString(R.string.FAQ_langSuffix));
        }else{
            // The toast text joins two string resources directly, with nothing between them.
            Toast.makeText(getContext(), getResources().getString(R.string.faq_no_internet) + getResources().getString(R.string.navdrawer_FAQ), Toast.LENGTH_SHORT).show();
        }



        return view;
    }

}
