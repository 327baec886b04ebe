/*
 * Holds a light and a dark drawable resource id, set through Builder.themedDrawableResId, and
 * returns the one matching a theme value.
 */
package ac.vpn.androidapp.themed.wrappers;

import androidx.annotation.DrawableRes;

public class DrawableResourceThemedWrapper {
    private int lightDrawableResId, darkDrawableResId;

    private DrawableResourceThemedWrapper() {
    }

    public DrawableResourceThemedWrapper(Builder builder) {
        this.lightDrawableResId = builder.lightDrawableResId;
        this.darkDrawableResId = builder.darkDrawableResId;
    }

    /**
     * Theme 1 selects the light id and every other value the dark one; ids default to 0 when the
     * builder setter was not called.
     */
    public int getDrawableResId(int theme) {
        if (theme != 1) {
            return darkDrawableResId;
        }
        return lightDrawableResId;
    }

    public static class Builder {
        private int lightDrawableResId;
        private int darkDrawableResId;

        public Builder() {
        }

        public Builder themedDrawableResId(@DrawableRes int lightDrawableResId, @DrawableRes int darkDrawableResId) {
            this.lightDrawableResId = lightDrawableResId;
            this.darkDrawableResId = darkDrawableResId;
            return this;
        }

        public DrawableResourceThemedWrapper build() {
            return new DrawableResourceThemedWrapper(this);
        }
    }
}
