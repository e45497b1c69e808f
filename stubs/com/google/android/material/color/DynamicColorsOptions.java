// Stand-in for Material Components' DynamicColorsOptions (material 1.7+, whose resources Debian's
// aapt can't build): only the theme overlay chosen through the Builder.
package com.google.android.material.color;

public class DynamicColorsOptions {
    private final int themeOverlay;

    private DynamicColorsOptions(Builder builder) {
        themeOverlay = builder.themeOverlay;
    }

    public int getThemeOverlay() {
        return themeOverlay;
    }

    public static class Builder {
        private int themeOverlay;

        public Builder setThemeOverlay(int themeOverlay) {
            this.themeOverlay = themeOverlay;
            return this;
        }

        public DynamicColorsOptions build() {
            return new DynamicColorsOptions(this);
        }
    }
}
