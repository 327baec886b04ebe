/*
 * Shows one of two image resources, chosen by whether the app theme is light or dark. The two ids
 * come from XML attributes or from setThemedImageResource. After inflation, and after every
 * setThemedImageResource call, setThemedAppearance picks the image for the current theme.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ThemedImageView extends AppCompatImageView {
    private int mSrcLight;
    private int mSrcDark;

    public ThemedImageView(Context context) {
        super(context);
    }

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainThemedAttributes(context, attrs);
    }

    public ThemedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        obtainThemedAttributes(context, attrs);
    }

    private void obtainThemedAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThemedImageView,
                0, 0);

        try {
            // Each id is 0 when its attribute is absent, and setImageResource(0) leaves the view
            // with no image for that theme.
            mSrcLight = a.getResourceId(R.styleable.ThemedImageView_srcLight, 0);
            mSrcDark = a.getResourceId(R.styleable.ThemedImageView_srcDark, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            // This runs only for views inflated from XML and skips the layout editor preview.
            setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    public void setThemedAppearance(int theme) {
        // theme 1 selects the light resources, anything else the dark ones
        if (theme != 1) {
            setImageResource(mSrcDark);
        } else {
            setImageResource(mSrcLight);
        }

        invalidate();
    }

    /**
     * Both ids are replaced and the current theme is applied at once. This is how a view built
     * with the context-only constructor, which reads no attributes, gets its images.
     */
    public void setThemedImageResource(int srcLight, int srcDark) {
        mSrcLight = srcLight;
        mSrcDark = srcDark;

        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }
}
