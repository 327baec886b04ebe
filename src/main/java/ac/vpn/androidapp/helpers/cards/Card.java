/*
 * Base data holder for items shown as cards, tagged with an int type from the Type constants.
 * Subclass builders extend Card.Builder to collect title, description and long-click listener.
 * Each subclass constructor calls super with its builder, which copies those three values and sets
 * type DEFAULT, then calls setType with its own constant. Of the builder values, only the title
 * has a public setter.
 */
package ac.vpn.androidapp.helpers.cards;

import android.view.View;

import androidx.annotation.IntDef;

public class Card {
    /**
     * IntDef lets lint flag any int passed to setType that is not one of these nineteen values.
     */
    @IntDef({
            Type.DEFAULT,
            Type.CONNECT,
            Type.SERVER,
            Type.VPN_STATUS,
            Type.CREDENTIALS,
            Type.VPN_BEHAVIOUR,
            Type.THEMES,
            Type.PROTOCOL_PORT,
            Type.CONNECTION_SETTINGS,
            Type.ALLOWED_APPS,
            Type.LOG,
            Type.CHARTS,
            Type.ALWAYS_ON_VPN,
            Type.TERMS,
            Type.CREDITS,
            Type.NEWS,
            Type.HELP,
            Type.APPLICATION,
            Type.DNS_FILTERING
    })

    public @interface Type {
        int DEFAULT = 0;
        int CONNECT = 1;
        int SERVER = 2;
        int VPN_STATUS = 3;
        int CREDENTIALS = 4;
        int VPN_BEHAVIOUR = 5;
        int THEMES = 6;
        int PROTOCOL_PORT = 7;
        int CONNECTION_SETTINGS = 8;
        int ALLOWED_APPS = 9;
        int LOG = 10;
        int CHARTS = 11;
        int ALWAYS_ON_VPN = 12;
        int TERMS = 13;
        int CREDITS = 14;
        int NEWS = 15;
        int HELP = 16;
        int APPLICATION = 17;
        int DNS_FILTERING = 18;
    }

    private Card() {
    }

    protected Card(Builder b) {
        // Subclasses overwrite this in their own constructors after super returns, so a plain Card
        // keeps DEFAULT.
        this.type = Type.DEFAULT;
        this.title = b.title;
        this.description = b.description;
        this.onLongClickListener = b.onLongClickListener;
    }

    public int getType() {
        return type;
    }

    protected void setType(@Type int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    private int type;
    private String title;
    private String description;
    private View.OnLongClickListener onLongClickListener;

    /**
     * Fields left unset stay null, so a card may have no title, description or listener.
     */
    public static class Builder {
        public Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder onLongClickListener(View.OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
            return this;
        }

        /**
         * Subclass builders override this to return their own card type.
         */
        public Card build() {
            return new Card(this);
        }

        private String title;
        private String description;
        private View.OnLongClickListener onLongClickListener;
    }
}
