/*
 * A card of type VPN_STATUS built through its Builder, holding an optional themed drawable wrapper
 * that, unlike the themes and behaviour cards, can be replaced after construction through
 * setDrawableResId.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class VpnStatusCard extends Card {

    private DrawableResourceThemedWrapper drawableResId;

    private VpnStatusCard(Builder builder) {
        super(builder);
        setType(Type.VPN_STATUS);
        this.drawableResId = builder.drawableResId;
    }

    public int getDrawableResId(int theme) {
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }

    /**
     * The new wrapper decides what later getDrawableResId calls return; passing null makes
     * hasDrawableResId false and getDrawableResId return -1.
     */
    public void setDrawableResId(DrawableResourceThemedWrapper drawableResId) {
        this.drawableResId = drawableResId;
    }

    public static class Builder extends Card.Builder {

        private DrawableResourceThemedWrapper drawableResId;

        public Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public VpnStatusCard build() {
            return new VpnStatusCard(this);
        }
    }
}
