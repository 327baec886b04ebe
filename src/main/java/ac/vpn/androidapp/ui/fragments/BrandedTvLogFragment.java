package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrandedSupportFragment;

public class BrandedTvLogFragment extends BrandedSupportFragment implements ThemedAppearanceSetter {
    private ViewGroup mBrandedFrame;
    private Drawable mBackgroundDrawable;
    private boolean mIsBackgroundTranslucent = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_badge));
        // No title text
        setTitle(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Default to theme colors, not the default Leanback background colours
        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    /**
     * Sets the background to the default/translucent style
     *
     * @param translucent Pass true to use the translucent default style, or pass false to use the
     *                    opaque default style
     */
    public void setDefaultBackground(boolean translucent) {
        mBackgroundDrawable = null;
        mIsBackgroundTranslucent = translucent;
        updateBackground();
    }

    /**
     * @return True to use translucent default background style when active, or false to use the
     * opaque default background style
     */
    public boolean isBackgroundTranslucent() {
        return mIsBackgroundTranslucent;
    }

    /**
     * Sets the background drawable, which switches off the default background
     * @param drawable Drawable to show in the background
     */
    public void setBackgroundDrawable(Drawable drawable) {
        mBackgroundDrawable = drawable;
        if (mBackgroundDrawable != null) {
            final int opacity = drawable.getOpacity();
            mIsBackgroundTranslucent = opacity == PixelFormat.TRANSPARENT
                    || opacity == PixelFormat.TRANSLUCENT;
        }
        updateBackground();
    }

    public Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_fragment_branded_log, container, false);
        mBrandedFrame = root.findViewById(R.id.branded_frame);
        updateBackground();

        installTitleView(inflater, mBrandedFrame, savedInstanceState);
        return root;
    }

    private void updateBackground() {
        if (mBrandedFrame != null) {
            if (mBackgroundDrawable != null) {
                mBrandedFrame.setBackground(mBackgroundDrawable);
            } else {
                mBrandedFrame.setBackgroundColor(mBrandedFrame.getResources().getColor(
                        mIsBackgroundTranslucent
                                ? R.color.lb_error_background_color_translucent
                                : R.color.lb_error_background_color_opaque));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Move focus to the branded frame
        mBrandedFrame.requestFocus();
    }

    @Override
    public void setThemedAppearance(int themeId) {
        if (themeId != 1) {
            setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_dark_color_primary));
        } else {
            setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_light_color_primary));
        }
    }
}
