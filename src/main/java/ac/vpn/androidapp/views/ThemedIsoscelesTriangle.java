/*
 * Gives a triangle shape theme-dependent colors for its main fill, its secondary fills and its
 * stroke. Six colors, a light and a dark one for each part, are read from XML when the view is
 * built. setThemedAppearance passes the chosen three to the inherited paint setters and then
 * requests a redraw. It runs automatically after inflation and can be called again when the theme
 * changes.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

public class ThemedIsoscelesTriangle extends IsoscelesTriangle {
    private int mMainFillColorLight;
    private int mMainFillColorDark;
    private int mSecondaryFillColorLight;
    private int mSecondaryFillColorDark;
    private int mStrokeColorLight;
    private int mStrokeColorDark;

    /**
     * No attributes are read here, so all six colors stay 0, a fully transparent color, and
     * setThemedAppearance on such a view passes that value to every paint. Unlike the other themed
     * views, this class has no three-argument constructor.
     */
    public ThemedIsoscelesTriangle(Context context) {
        super(context);
    }

    public ThemedIsoscelesTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedIsoscelesTriangle,
                0, 0);

        try {
            // Each color falls back to opaque Color.BLACK when its attribute is absent. A triangle
            // declared with no themed attributes therefore gets black for all three parts in
            // either theme.
            mMainFillColorLight = a.getColor(R.styleable.ThemedIsoscelesTriangle_mainFillColorLight, Color.BLACK);
            mMainFillColorDark = a.getColor(R.styleable.ThemedIsoscelesTriangle_mainFillColorDark, Color.BLACK);
            mSecondaryFillColorLight = a.getColor(R.styleable.ThemedIsoscelesTriangle_secondaryFillColorLight, Color.BLACK);
            mSecondaryFillColorDark = a.getColor(R.styleable.ThemedIsoscelesTriangle_secondaryFillColorDark, Color.BLACK);
            mStrokeColorLight = a.getColor(R.styleable.ThemedIsoscelesTriangle_strokeColorLight, Color.BLACK);
            mStrokeColorDark = a.getColor(R.styleable.ThemedIsoscelesTriangle_strokeColorDark, Color.BLACK);
        } finally {
            // Recycled in finally, so the pooled array is returned even if a color lookup throws.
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
        // theme 1 selects the light colors, anything else the dark ones
        if (theme != 1) {
            // All three paint colors are set before the single invalidate below, so the next draw
            // shows a consistent scheme.
            setMainTrianglePaintColor(mMainFillColorDark);
            setSecondaryTrianglesPaintColor(mSecondaryFillColorDark);
            setStrokePaintColor(mStrokeColorDark);
        } else {
            setMainTrianglePaintColor(mMainFillColorLight);
            setSecondaryTrianglesPaintColor(mSecondaryFillColorLight);
            setStrokePaintColor(mStrokeColorLight);
        }

        invalidate();
    }
}
