/*
 * A card of type VPN_BEHAVIOUR holding an optional themed drawable wrapper; instances come only
 * from Builder.build(), which copies the builder's wrapper into the card, and no setter changes it
 * afterwards.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class VpnBehaviourCard extends Card {

    private DrawableResourceThemedWrapper drawableResId;

    private VpnBehaviourCard(Builder builder) {
        super(builder);
        setType(Type.VPN_BEHAVIOUR);
        this.drawableResId = builder.drawableResId;
    }

    public int getDrawableResId(int theme) {
        // A card built without a wrapper yields -1 here, so check hasDrawableResId first.
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }

    public static class Builder extends Card.Builder {

        private DrawableResourceThemedWrapper drawableResId;

        public Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public VpnBehaviourCard build() {
            return new VpnBehaviourCard(this);
        }
    }
}
