/*
 * Holds a light and a dark Drawable instance, given to Builder.themedDrawable, and returns the one
 * matching a theme value.
 */
package ac.vpn.androidapp.themed.wrappers;

import android.graphics.drawable.Drawable;

public class DrawableThemedWrapper {
    private Drawable lightDrawable, darkDrawable;

    private DrawableThemedWrapper() {
    }

    public DrawableThemedWrapper(Builder builder) {
        this.lightDrawable = builder.lightDrawable;
        this.darkDrawable = builder.darkDrawable;
    }

    /**
     * Theme 1 returns the light drawable and any other value the dark one; either is null if the
     * builder was never given drawables.
     */
    public Drawable getDrawable(int theme) {
        if (theme != 1) {
            return darkDrawable;
        }
        return lightDrawable;
    }

    public static class Builder {
        private Drawable lightDrawable;
        private Drawable darkDrawable;

        public Builder() {
        }

        public Builder themedDrawable(Drawable lightDrawable, Drawable darkDrawable) {
            this.lightDrawable = lightDrawable;
            this.darkDrawable = darkDrawable;
            return this;
        }

        public DrawableThemedWrapper build() {
            return new DrawableThemedWrapper(this);
        }
    }
}
