package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ThemedCheckedTextView extends CustomCheckedTextView {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;
    private int mBackgroundResourceLight;
    private int mBackgroundResourceDark;

    public ThemedCheckedTextView(Context context) {
        super(context);
    }

    public ThemedCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainThemedAttributes(context, attrs);
    }

    public ThemedCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainThemedAttributes(context, attrs);
    }

    /**
     * Retrieves and stores custom theme-related attributes from the XML layout.
     * It specifically looks for light and dark theme text colors and background resources.
     * @param context The context.
     * @param attrs The attributes set in the XML.
     */
    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThemedCheckedTextView, 0, 0);
        try {

            mTextColorLight = a.getColorStateList(R.styleable.ThemedCheckedTextView_textColorLight);

            mTextColorDark = a.getColorStateList(R.styleable.ThemedCheckedTextView_textColorDark);

            mBackgroundResourceLight = a.getResourceId(R.styleable.ThemedCheckedTextView_backgroundResourceLight, 0);

            mBackgroundResourceDark = a.getResourceId(R.styleable.ThemedCheckedTextView_backgroundResourceDark, 0);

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

    /**
     * Applies the appropriate styling based on whether the theme is light or dark.
     * It sets the text color and background resource accordingly. It also calls `invalidate()`
     * to ensure the view is redrawn.
     * @param theme The theme identifier (1 for light, anything else for dark).
     */
    public void setThemedAppearance(int theme) {
        switch (theme) {
            case 1:
                if (mTextColorLight != null) {
                    setTextColor(mTextColorLight);
                }
                setBackgroundResource(mBackgroundResourceLight);
                break;
            default:
                if (mTextColorDark != null) {
                    setTextColor(mTextColorDark);
                }
                setBackgroundResource(mBackgroundResourceDark);
                break;
        }

        invalidate();
    }
}
