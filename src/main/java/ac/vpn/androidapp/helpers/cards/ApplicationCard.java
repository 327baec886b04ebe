/*
 * Card of type APPLICATION pairing an app's ApplicationInfo with a checked flag. The Builder sets
 * both and the constructor copies them; afterwards only checked can change, through setChecked.
 */
package ac.vpn.androidapp.helpers.cards;

import android.content.pm.ApplicationInfo;

public class ApplicationCard extends Card {
    private ApplicationCard(Builder b) {
        super(b);

        setType(Type.APPLICATION);

        application = b.application;
        // checked starts false unless the builder set it.
        checked = b.checked;
    }

    public ApplicationInfo getApplication() {
        return application;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes only this card's flag; the ApplicationInfo stays as built.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private ApplicationInfo application;
    private boolean checked;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder application(ApplicationInfo application) {
            this.application = application;
            return this;
        }

        public Builder checked(boolean checked) {
            this.checked = checked;
            return this;
        }

        @Override
        public ApplicationCard build() {
            return new ApplicationCard(this);
        }

        private ApplicationInfo application;
        private boolean checked;
    }
}
