/*
 * Card of type TERMS holding an optional link string and an optional themed drawable, filled by
 * its Builder and copied in the private constructor.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

public class TermsCard extends Card {
    private TermsCard(Builder b) {
        super(b);

        setType(Type.TERMS);

        url = b.url;
        drawableResId = b.drawableResId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Asks the wrapper for the id that fits the theme; with no wrapper the result is -1.
     */
    public int getDrawableResId(int theme) {
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }

    /**
     * Null when the builder never set a url; nothing here checks its format.
     */
    private String url;
    private DrawableResourceThemedWrapper drawableResId;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        /**
         * Returns TermsCard rather than Card, so callers need no cast.
         */
        @Override
        public TermsCard build() {
            return new TermsCard(this);
        }

        private String url;
        private DrawableResourceThemedWrapper drawableResId;
    }
}
