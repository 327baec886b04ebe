/*
 * Holds a light and a dark color resource id, set through Builder.themedColor, and returns the one
 * for a theme.
 */
package ac.vpn.androidapp.themed.wrappers;

public class ColorResourceThemedWrapper {
    private int lightColor, darkColor;

    private ColorResourceThemedWrapper() {}

    public ColorResourceThemedWrapper(Builder builder) {
        this.lightColor = builder.lightColor;
        this.darkColor = builder.darkColor;
    }

    /**
     * Theme 1 gives the light id and any other value gives the dark one; if themedColor was never
     * called, both ids are 0.
     */
    public int getColorResId(int theme) {
        if (theme != 1) {
            return darkColor;
        }
        return lightColor;
    }

    public static class Builder {
        private int lightColor;
        private int darkColor;

        public Builder() {
        }

        public Builder themedColor(int lightColor, int darkColor) {
            this.lightColor = lightColor;
            this.darkColor = darkColor;
            return this;
        }

        public ColorResourceThemedWrapper build() {
            return new ColorResourceThemedWrapper(this);
        }
    }
}
