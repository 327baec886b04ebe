/*
 * Card of type CONNECT whose only extra data is an optional themed drawable wrapper, set on the
 * Builder and copied by the private constructor that build calls.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class ConnectCard extends Card {
    private ConnectCard(Builder b) {
        super(b);

        setType(Type.CONNECT);

        drawableResId = b.drawableResId;
    }

    /**
     * Delegates to the wrapper with the caller's theme value, falling back to -1 when the builder
     * got none.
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

        public ConnectCard.Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public ConnectCard build() {
            return new ConnectCard(this);
        }

        private DrawableResourceThemedWrapper drawableResId;
    }
}
