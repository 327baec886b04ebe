package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ThemedNonOverlappingLinearLayout extends LinearLayout {
    private int mBackgroundResourceLight;
    private int mBackgroundResourceDark;

    public ThemedNonOverlappingLinearLayout(Context context) {
        super(context);
    }

    public ThemedNonOverlappingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedNonOverlappingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedNonOverlappingLinearLayout,
                0, 0);

        try {
            mBackgroundResourceLight = a.getResourceId(R.styleable.ThemedNonOverlappingLinearLayout_backgroundResourceLight, 0);
            mBackgroundResourceDark = a.getResourceId(R.styleable.ThemedNonOverlappingLinearLayout_backgroundResourceDark, 0);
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
            setBackgroundResource(mBackgroundResourceDark);
        } else {
            setBackgroundResource(mBackgroundResourceLight);
        }

        invalidate();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
