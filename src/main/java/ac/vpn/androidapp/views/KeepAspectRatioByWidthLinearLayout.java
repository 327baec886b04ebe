/*
 * Sizes a LinearLayout so its height follows its measured width divided by an aspectRatio
 * attribute read once at construction. onMeasure then swaps the height spec for an exact one; with
 * a ratio of 0 it measures like a plain LinearLayout.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class KeepAspectRatioByWidthLinearLayout extends LinearLayout {

    /**
     * Zero means no ratio, so onMeasure passes the parent's height spec through unchanged.
     */
    private float aspectRatio = 0;

    public KeepAspectRatioByWidthLinearLayout(Context context) {
        super(context);
    }

    public KeepAspectRatioByWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KeepAspectRatioByWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor the attribute is not read and the ratio stays 0.
        if (!isInEditMode()) {
            Point point = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getSize(point);
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeepAspectRatioByWidthLinearLayout, 0, 0);

            try {
                // A negative value is made positive; a missing attribute yields 0.
                aspectRatio = Math.abs(typedArray.getFloat(R.styleable.KeepAspectRatioByWidthLinearLayout_aspectRatio, 0));
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width 300 px with ratio 1.5 gives an exact height of 200 px; the int cast drops any
        // fraction.
        super.onMeasure(widthMeasureSpec, aspectRatio > 0 ? View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(widthMeasureSpec) / aspectRatio), View.MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
}
