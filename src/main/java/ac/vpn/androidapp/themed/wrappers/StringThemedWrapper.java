package ac.vpn.androidapp.themed.wrappers;

import android.graphics.Color;

public class StringThemedWrapper {
    private String string;
    private ColorResourceThemedWrapper textColor;

    private StringThemedWrapper() {}

    private StringThemedWrapper(Builder builder) {
        this.string = builder.string;
        this.textColor = builder.textColor;
    }

    public String getString() {
        return string;
    }

    public int getTextColor(int theme) {
        return textColor != null ? textColor.getColorResId(theme) : Color.WHITE;
    }

    public static class Builder {
        private String string;
        private ColorResourceThemedWrapper textColor;

        public Builder() {
        }

        public Builder string(String string) {
            this.string = string;
            return this;
        }

        public Builder textColor(ColorResourceThemedWrapper wrapper) {
            this.textColor = wrapper;
            return this;
        }

        public StringThemedWrapper build() {
            return new StringThemedWrapper(this);
        }
    }
}
