/*
 * Leanback error screen saying favorites are missing, with one OK button that reports through
 * MissingFavoritesFragmentCallbacks. onCreate sets the badge and clears the title, onCreateView
 * restyles the message and button views inflated by the leanback layout, and onViewCreated fills
 * in the image, message and button and then colors the screen for the theme from
 * CommonUtilities.getTheme. The theme step needs mTextView, which is captured in onCreateView, so
 * it must run after the view exists.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FontUtils;
import ac.vpn.androidapp.utils.FragmentUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.leanback.app.ErrorSupportFragment;

public class MissingFavoritesFragment extends ErrorSupportFragment implements ThemedAppearanceSetter {

    public interface MissingFavoritesFragmentCallbacks {
        void onOkClicked();
    }

    private MissingFavoritesFragmentCallbacks mMissingFavoritesFragmentCallbacks;

    private TextView mTextView;
    private Button mButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looked up on attach; the click handler null-checks it, so without a host callback OK
        // does nothing.
        mMissingFavoritesFragmentCallbacks = FragmentUtils.castToCallbackInterface(this, MissingFavoritesFragmentCallbacks.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_badge));
        // With the title cleared, only the badge drawable shows in the header.
        setTitle(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // message and button are ids from the leanback error layout; each lookup is null-checked,
        // so a layout missing one is styled partially instead of failing.
        if (root != null) {
            mTextView = root.findViewById(R.id.message);
            if (mTextView != null) {
                mTextView.setTypeface(FontUtils.getFont(getContext(), FontUtils.getFontMap().get(14)));
                mTextView.setGravity(Gravity.CENTER);
            }

            mButton = root.findViewById(R.id.button);
            if (mButton != null) {
                mButton.setTypeface(FontUtils.getFont(getContext(), FontUtils.getFontMap().get(14)));
                mButton.setTextColor(ContextCompat.getColor(getContext(), R.color.tv_white));
                // The button's blue tint and white text are fixed; only the message color and
                // backdrop change with the theme.
                mButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.blue)));
            }
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setErrorContent();
        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    private void setErrorContent() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.lb_ic_sad_cloud);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.blue));
        // MULTIPLY combines the blue tint with the icon's pixels instead of painting over them.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);

        setImageDrawable(drawable);

        setMessage(getResources().getString(R.string.missing_favorites_message));
        setButtonText(getResources().getString(android.R.string.ok));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMissingFavoritesFragmentCallbacks != null) {
                    mMissingFavoritesFragmentCallbacks.onOkClicked();
                }
            }
        });
    }

    @Override
    public void setThemedAppearance(int theme) {
        // The cases fall through, and default sits with follow-system, unspecified and yes, so any
        // value other than MODE_NIGHT_NO, e.g. MODE_NIGHT_AUTO_BATTERY, gets the dark background
        // and white text.
        switch (theme) {
            default:
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
            case AppCompatDelegate.MODE_NIGHT_UNSPECIFIED:
            case AppCompatDelegate.MODE_NIGHT_YES: {
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_dark_color_primary));
                // mTextView is null if this runs before onCreateView or the layout had no message
                // view; the background is still applied.
                if (mTextView != null) {
                    mTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.tv_white));
                }
            } break;

            case AppCompatDelegate.MODE_NIGHT_NO: {
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_light_color_primary));
                if (mTextView != null) {
                    mTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                }
            } break;
        }
    }
}
