/*
 * Gives a radio button a light and a dark set of text colors and button drawables. Both sets are
 * read from XML when the view is built and kept for the life of the view. setThemedAppearance
 * applies one set after inflation or on a later call, and changes only the parts whose attributes
 * were present.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ThemedRadioButton extends CustomRadioButton {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;
    private Drawable mButtonLight;
    private Drawable mButtonDark;

    /**
     * No attributes are read, so all four fields stay null and setThemedAppearance changes nothing
     * but triggers a redraw.
     */
    public ThemedRadioButton(Context context) {
        super(context);
    }

    public ThemedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedRadioButton,
                0, 0);

        try {
            // getColorStateList returns null when the attribute is absent. The null checks in
            // setThemedAppearance rely on this.
            mTextColorLight = a.getColorStateList(R.styleable.ThemedRadioButton_textColorLight);
            mTextColorDark = a.getColorStateList(R.styleable.ThemedRadioButton_textColorDark);

            // Each drawable is loaded once here, and the same instance is reused every time its
            // theme is applied.
            mButtonLight = a.getDrawable(R.styleable.ThemedRadioButton_buttonLight);
            mButtonDark = a.getDrawable(R.styleable.ThemedRadioButton_buttonDark);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    public void setThemedAppearance(int theme) {
        // theme 1 selects the light resources, anything else the dark ones
        if (theme != 1) {
            // A missing dark color keeps whatever text color the button has now. After a switch
            // from light, that can be the light color.
            if (mTextColorDark != null) {
                setTextColor(mTextColorDark);
            }

            // Without a dark button drawable, the current check mark graphic is left as it is.
            if (mButtonDark != null) {
                setButtonDrawable(mButtonDark);
            }
        } else {
            if (mTextColorLight != null) {
                setTextColor(mTextColorLight);
            }

            if (mButtonLight != null) {
                setButtonDrawable(mButtonLight);
            }
        }

        invalidate();
    }
}
