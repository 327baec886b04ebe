/*
 * Themes a seek bar with tick marks through three parts: a color filter on the progress drawable,
 * the tick paint color passed to the inherited setTickPaintColor, and the thumb drawable. Light
 * and dark values for each part are read from XML at construction. setThemedAppearance applies one
 * set after inflation and on later calls.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ThemedSeekBarTicks extends SeekBarTicks {
    private int mProgressColorLight;
    private int mProgressColorDark;
    private Drawable mThumbLight;
    private Drawable mThumbDark;
    private int mTickColorLight;
    private int mTickColorDark;
    private Drawable progressDrawable;
    private Paint mTickPaint;
    private float mTickHeight;

    /**
     * There is no context-only constructor, so every instance reads the themed attributes.
     */
    public ThemedSeekBarTicks(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedSeekBarTicks(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedSeekBarTicks,
                0, 0);

        try {
            // Progress and tick colors fall back to opaque black when absent, so both are always
            // applied. Thumbs have no fallback and stay null when not given.
            mProgressColorLight = a.getColor(R.styleable.ThemedSeekBarTicks_progressColorLight, Color.BLACK);
            mProgressColorDark = a.getColor(R.styleable.ThemedSeekBarTicks_progressColorDark, Color.BLACK);
            mThumbLight = a.getDrawable(R.styleable.ThemedSeekBarTicks_thumbLight);
            mThumbDark = a.getDrawable(R.styleable.ThemedSeekBarTicks_thumbDark);
            mTickColorLight = a.getColor(R.styleable.ThemedSeekBarTicks_tickColorLight, Color.BLACK);
            mTickColorDark = a.getColor(R.styleable.ThemedSeekBarTicks_tickColorDark, Color.BLACK);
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
            // SRC_IN keeps the drawable's own alpha, and so its shape, but replaces every pixel's
            // color with the given one. The filter goes on the drawable the bar holds at this
            // moment, so a progress drawable set later carries no filter until this method runs
            // again.
            getProgressDrawable().setColorFilter(mProgressColorDark, PorterDuff.Mode.SRC_IN);
            setTickPaintColor(mTickColorDark);

            if (mThumbDark != null) {
                // This is skipped when the attribute is absent, which leaves the thumb that is
                // already on the bar.
                setThumb(mThumbDark);
            }
        } else {
            // This mirrors the dark branch with the light progress color.
            getProgressDrawable().setColorFilter(mProgressColorLight, PorterDuff.Mode.SRC_IN);
            setTickPaintColor(mTickColorLight);

            if (mThumbLight != null) {
                setThumb(mThumbLight);
            }
        }

        invalidate();
    }
}
