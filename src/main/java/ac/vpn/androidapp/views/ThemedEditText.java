/*
 * Switches an edit field between a light and a dark look. Text colors and background resource ids
 * are read once from the XML attributes at construction. After inflation, setThemedAppearance
 * applies one of the two sets according to CommonUtilities.getTheme, and callers can call it again
 * later to change the look. A view made with the context-only constructor reads no attributes, so
 * its colors stay null and its background ids stay 0.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ThemedEditText extends CustomEditText {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;
    private int mBackgroundResourceLight;
    private int mBackgroundResourceDark;

    public ThemedEditText(Context context) {
        super(context);
    }

    public ThemedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        // Both default-style arguments are 0, so values come only from the XML tag, any style it
        // names and the theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedEditText,
                0, 0);

        try {
            mTextColorLight = a.getColorStateList(R.styleable.ThemedEditText_textColorLight);
            mTextColorDark = a.getColorStateList(R.styleable.ThemedEditText_textColorDark);

            mBackgroundResourceLight = a.getResourceId(R.styleable.ThemedEditText_backgroundResourceLight, 0);
            mBackgroundResourceDark = a.getResourceId(R.styleable.ThemedEditText_backgroundResourceDark, 0);
        } finally {
            // The array goes back to the pool even if a read throws. The fields already hold every
            // value read, so nothing touches the array after this.
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In a layout editor preview this is skipped, so the view keeps its plain XML appearance
        // there.
        if (!isInEditMode()) {
            setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    public void setThemedAppearance(int theme) {
        // theme 1 selects the light resources, anything else the dark ones
        if (theme != 1) {
            if (mTextColorDark != null) {
                // Null means the attribute was absent, and the current text color is kept rather
                // than cleared.
                setTextColor(mTextColorDark);
            }

            // This call is not guarded. An absent attribute left the id at 0, and
            // setBackgroundResource(0) removes the background.
            setBackgroundResource(mBackgroundResourceDark);
        } else {
            if (mTextColorLight != null) {
                setTextColor(mTextColorLight);
            }

            setBackgroundResource(mBackgroundResourceLight);
        }

        invalidate();
    }
}
