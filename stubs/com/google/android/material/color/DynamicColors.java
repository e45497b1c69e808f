// Stand-in for Material Components' DynamicColors (material 1.7+, whose resources Debian's aapt
// can't build): where dynamic colour exists (API 31 on), applies the options' theme overlay to
// the activity's theme.
package com.google.android.material.color;

import android.app.Activity;
import android.os.Build;

public class DynamicColors {
    private DynamicColors() {
    }

    public static void applyToActivityIfAvailable(Activity activity, DynamicColorsOptions options) {
        if (Build.VERSION.SDK_INT >= 31 && options.getThemeOverlay() != 0) {
            activity.getTheme().applyStyle(options.getThemeOverlay(), true);
        }
    }
}
