// Stand-in for AppLovin's AppLovinUserService: the consent dialog is a plain AlertDialog with an
// agree and a decline button; the choice is stored in AppLovinPrivacySettings, then onDismiss runs.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AppLovinUserService {
    public interface OnConsentDialogDismissListener {
        void onDismiss();
    }

    AppLovinUserService() {
    }

    public void showConsentDialog(Activity activity, final OnConsentDialogDismissListener listener) {
        final Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May our ad partners use your data to show you personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLovinPrivacySettings.setHasUserConsent(true, context);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLovinPrivacySettings.setHasUserConsent(false, context);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                })
                .show();
    }
}
