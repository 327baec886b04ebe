/*
 * Card of type HELP that can carry a link string, an Intent and a themed drawable, each optional.
 * Its Builder adds these three to the base Card values, and build passes the builder to the
 * private constructor, which copies them and sets the type.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

import android.content.Intent;

public class HelpCard extends Card {
    private HelpCard(Builder b) {
        super(b);

        setType(Type.HELP);

        url = b.url;
        intent = b.intent;
        drawableResId = b.drawableResId;
    }

    public String getUrl() {
        return url;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Delegates to the wrapper with the given theme, or gives -1 when no wrapper was set;
     * hasDrawableResId separates the two cases.
     */
    public int getDrawableResId(int theme) {
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }

    /**
     * url and intent are null unless the builder set them; a card may have either, both or
     * neither.
     */
    private String url;
    private Intent intent;
    private DrawableResourceThemedWrapper drawableResId;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder intent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder drawableResId(DrawableResourceThemedWrapper drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        @Override
        public HelpCard build() {
            return new HelpCard(this);
        }

        private String url;
        private Intent intent;
        private DrawableResourceThemedWrapper drawableResId;
    }
}
