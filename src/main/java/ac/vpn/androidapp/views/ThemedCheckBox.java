package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ThemedCheckBox extends CustomCheckBox {
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;
    private Drawable mButtonLight;
    private Drawable mButtonDark;

    public ThemedCheckBox(Context context) {
        super(context);
    }

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainThemedAttributes(context, attrs);
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        obtainThemedAttributes(context, attrs);
    }

    /**
     * Retrieves themed attribute styles from the XML layout.
     * This method extracts the text color and button drawable for both light and dark themes.
     * @param context The context.
     * @param attrs The XML attribute set.
     */
    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThemedCheckBox, 0, 0);
        try {

            mTextColorLight = a.getColorStateList(R.styleable.ThemedCheckBox_textColorLight);

            mTextColorDark = a.getColorStateList(R.styleable.ThemedCheckBox_textColorDark);
            mButtonLight = a.getDrawable(R.styleable.ThemedCheckBox_buttonLight);
            mButtonDark = a.getDrawable(R.styleable.ThemedCheckBox_buttonDark);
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
     * Applies the appropriate text color and button drawable based on the active theme.
     * If a themed resource (light or dark) is available for the selected theme, it is applied;
     * otherwise the current one is kept.
     * @param theme An integer representing the theme to be applied, 1 for light,
     *              anything else for dark.
     */
    public void setThemedAppearance(int theme) {
        switch (theme) {
            case 1:

                if (mTextColorLight != null) {
                    setTextColor(mTextColorLight);
                }

                if (mButtonLight != null) {
                    setButtonDrawable(mButtonLight);
                }
                break;
            default:

                if (mTextColorDark != null) {
                    setTextColor(mTextColorDark);
                }

                if (mButtonDark != null) {
                    setButtonDrawable(mButtonDark);
                }
                break;
        }

        invalidate();
    }
}
