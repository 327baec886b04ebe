/*
 * Card of type PROTOCOL_PORT carrying an optional themed drawable wrapper, set through the Builder
 * and copied by the private constructor that build calls after the base Card values.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class ProtocolPortCard extends Card {
    private ProtocolPortCard(Builder b) {
        super(b);

        setType(Type.PROTOCOL_PORT);

        drawableResId = b.drawableResId;
    }

    /**
     * Resolves the drawable id for the theme through the wrapper, returning -1 if none was given.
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
        public ProtocolPortCard build() {
            return new ProtocolPortCard(this);
        }

        private DrawableResourceThemedWrapper drawableResId;
    }
}
