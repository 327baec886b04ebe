/*
 * Card of type ALWAYS_ON_VPN carrying an optional themed drawable wrapper. The Builder collects it
 * alongside title, description and long-click listener; the private constructor copies everything
 * and sets the type after super has set DEFAULT.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class AlwaysOnVpnCard extends Card {
    private AlwaysOnVpnCard(Builder b) {
        super(b);

        setType(Type.ALWAYS_ON_VPN);

        drawableResId = b.drawableResId;
    }

    /**
     * Yields -1 when no wrapper was supplied, otherwise the id the wrapper returns for this theme.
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
        public AlwaysOnVpnCard build() {
            return new AlwaysOnVpnCard(this);
        }

        private DrawableResourceThemedWrapper drawableResId;
    }
}
