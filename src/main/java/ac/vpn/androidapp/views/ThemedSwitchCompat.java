/*
 * Gives a switch a light and a dark set of thumb drawable, track tint list and text color. The
 * values are read from XML once at construction. setThemedAppearance applies the set for the
 * current theme after inflation, and again whenever a caller passes a new theme value. Each of the
 * three parts is optional and is changed only when its attribute was given.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ThemedSwitchCompat extends CustomSwitchCompat {
    private Drawable mThumbLight;
    private Drawable mThumbDark;
    private ColorStateList mTrackTintListLight;
    private ColorStateList mTrackTintListDark;
    private ColorStateList mTextColorLight;
    private ColorStateList mTextColorDark;

    /**
     * No attributes are read, so all six fields stay null and setThemedAppearance leaves the
     * switch's look as it is.
     */
    public ThemedSwitchCompat(Context context) {
        super(context);
    }

    public ThemedSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedSwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedSwitchCompat,
                0, 0);

        try {
            // Color lists and drawables are null when their attributes are absent. This is what
            // the null checks in setThemedAppearance test.
            mTrackTintListLight = a.getColorStateList(R.styleable.ThemedSwitchCompat_trackTintListLight);
            mTrackTintListDark = a.getColorStateList(R.styleable.ThemedSwitchCompat_trackTintListDark);
            mThumbLight = a.getDrawable(R.styleable.ThemedSwitchCompat_thumbLight);
            mThumbDark = a.getDrawable(R.styleable.ThemedSwitchCompat_thumbDark);
            mTextColorLight = a.getColorStateList(R.styleable.ThemedSwitchCompat_textColorLight);
            mTextColorDark = a.getColorStateList(R.styleable.ThemedSwitchCompat_textColorDark);
        } finally {
            // The array is recycled in finally and never used afterward, since every value now
            // lives in a field.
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
            // The three parts are guarded independently. For example, if only thumbLight is set,
            // switching from theme 1 to theme 2 leaves the light thumb in place while the other
            // parts change where dark values exist.
            if (mThumbDark != null) {
                setThumbDrawable(mThumbDark);
            }

            if (mTrackTintListDark != null) {
                // The track tint list replaces the tint on the track drawable in every switch
                // state the list defines.
                setTrackTintList(mTrackTintListDark);
            }

            if (mTextColorDark != null) {
                setTextColor(mTextColorDark);
            }
        } else {
            // The same per-part checks apply in the light branch.
            if (mThumbLight != null) {
                setThumbDrawable(mThumbLight);
            }

            if (mTrackTintListLight != null) {
                setTrackTintList(mTrackTintListLight);
            }

            if (mTextColorLight != null) {
                setTextColor(mTextColorLight);
            }
        }

        invalidate();
    }
}
