/*
 * Gives a text view a light and a dark set of text colors and background resources. The values are
 * read from XML at construction. setThemedAppearance applies one set after inflation or on a later
 * call. Absent attributes leave that part of the view unchanged instead of clearing it.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ThemedTextView extends CustomTextView {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;
    /**
     * The id is boxed so that null can mean the attribute is absent, apart from any id value that
     * may be read.
     */
    private Integer mBackgroundResourceLight;
    private Integer mBackgroundResourceDark;

    public ThemedTextView(Context context) {
        super(context);
    }

    /**
     * Text colors come from getColorStateList, which gives null when the attribute is absent.
     */
    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedTextView,
                0, 0);

        try {
            mTextColorLight = a.getColorStateList(R.styleable.ThemedTextView_textColorLight);
            mTextColorDark = a.getColorStateList(R.styleable.ThemedTextView_textColorDark);

            // hasValue separates an absent attribute from a present one. An absent attribute
            // stores null, so the background is left alone. A present value that is not a resource
            // reference, such as a literal color, makes getResourceId return 0, which later
            // removes the background.
            mBackgroundResourceLight = a.hasValue(R.styleable.ThemedTextView_backgroundResourceLight) ? a.getResourceId(R.styleable.ThemedTextView_backgroundResourceLight, 0) : null;
            mBackgroundResourceDark = a.hasValue(R.styleable.ThemedTextView_backgroundResourceDark) ? a.getResourceId(R.styleable.ThemedTextView_backgroundResourceDark, 0) : null;
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            // This skips the editor preview. Views created in code must call setThemedAppearance
            // themselves.
            setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    public void setThemedAppearance(int theme) {
        // theme 1 selects the light resources, anything else the dark ones
        if (theme != 1) {
            if (mTextColorDark != null) {
                setTextColor(mTextColorDark);
            }

            if (mBackgroundResourceDark != null) {
                // The Integer is unboxed here. The null check above prevents the unboxing from
                // throwing.
                setBackgroundResource(mBackgroundResourceDark);
            }
        } else {
            if (mTextColorLight != null) {
                setTextColor(mTextColorLight);
            }

            // This is the light counterpart, with the same null rule.
            if (mBackgroundResourceLight != null) {
                setBackgroundResource(mBackgroundResourceLight);
            }
        }

        invalidate();
    }
}
