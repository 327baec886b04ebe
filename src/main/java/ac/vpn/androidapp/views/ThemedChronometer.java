package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ThemedChronometer extends CustomChronometer {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;

    public ThemedChronometer(Context context) {
        super(context);
    }

    public ThemedChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainThemedAttributes(context, attrs);
    }

    public ThemedChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainThemedAttributes(context, attrs);
    }

    /**
     * Retrieves and stores custom theme-related attributes from the XML layout.
     * It specifically looks for light and dark theme text colors.
     * @param context The context.
     * @param attrs The attributes set in the XML.
     */
    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThemedChronometer, 0, 0);
        try {

            mTextColorLight = a.getColorStateList(R.styleable.ThemedChronometer_textColorLight);

            mTextColorDark = a.getColorStateList(R.styleable.ThemedChronometer_textColorDark);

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
     * Applies the appropriate text color based on the current theme (light or dark).
     * It also calls `invalidate()` to force a redraw of the view and apply the changes.
     * @param theme The theme identifier (1 for light, anything else for dark)
     */
    public void setThemedAppearance(int theme) {
        switch (theme) {
            case 1:
                if (mTextColorLight != null) {
                    setTextColor(mTextColorLight);
                }
                break;
            default:
                if (mTextColorDark != null) {
                    setTextColor(mTextColorDark);
                }
                break;
        }

        invalidate();
    }
}
