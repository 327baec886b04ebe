/*
 * Card of type DNS_FILTERING with an optional themed drawable wrapper. The Builder takes the
 * wrapper, build passes the builder to the private constructor, and the constructor copies it and
 * overrides the DEFAULT type.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class DnsFilteringCard extends Card {
    private DnsFilteringCard(Builder b) {
        super(b);

        setType(Type.DNS_FILTERING);

        drawableResId = b.drawableResId;
    }

    /**
     * The theme goes straight to the wrapper; a card built without one returns -1.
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

        public DnsFilteringCard.Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public DnsFilteringCard build() {
            return new DnsFilteringCard(this);
        }

        private DrawableResourceThemedWrapper drawableResId;
    }
}
