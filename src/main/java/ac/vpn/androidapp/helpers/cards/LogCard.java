/*
 * Card of type LOG whose Builder adds an optional themed drawable to the base values; build calls
 * the private constructor, which copies them and sets the type.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class LogCard extends Card {
    private LogCard(Builder b) {
        super(b);

        setType(Type.LOG);

        drawableResId = b.drawableResId;
    }

    /**
     * -1 when the builder received no wrapper, otherwise the wrapper's id for the theme.
     */
    public int getDrawableResId(int theme) {
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }

    private DrawableResourceThemedWrapper drawableResId;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public LogCard build() {
            return new LogCard(this);
        }

        private DrawableResourceThemedWrapper drawableResId;
    }
}
