/*
 * Pairs a text string with an optional ColorResourceThemedWrapper, and can only be built through
 * Builder.
 */
package ac.vpn.androidapp.themed.wrappers;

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
        // Without a color wrapper, the framework's white color resource is returned for both
        // themes; otherwise the wrapper picks by theme.
        return textColor != null ? textColor.getColorResId(theme) : android.R.color.white;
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
