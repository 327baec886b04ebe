/*
 * Base for the TV activities: on creation it reads the theme value twice, once to pick the
 * leanback style and once to pick the status bar colour. Subclasses can override getDarkTheme and
 * getLightTheme to supply their own styles while keeping the selection logic.
 */
package ac.vpn.androidapp.base;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class TvBaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable vector drawable use.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setActivityTheme(CommonUtilities.getTheme(this));
        setStatusBarColor(CommonUtilities.getTheme(this));
    }

    protected void setActivityTheme(int themeId) {
        // 1 selects the light theme, anything else the dark one.
        if (themeId != 1) {
            setTheme(getDarkTheme());
        } else {
            setTheme(getLightTheme());
        }
    }

    protected void setStatusBarColor(int themeId) {
        int statusBarColor = ContextCompat.getColor(this, R.color.dark_colorPrimaryDark);
        // Value 1 picks the light primary-dark colour, and any other value keeps the dark one.
        if (themeId != 1) {
            statusBarColor = ContextCompat.getColor(this, R.color.dark_colorPrimaryDark);
        } else {
            statusBarColor = ContextCompat.getColor(this, R.color.light_colorPrimaryDark);
        }

        Window window = this.getWindow();
        window.setStatusBarColor(statusBarColor);
        // The status bar colour only takes effect when the window draws the system bar
        // backgrounds, which this flag enables.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * These are the default styles, and a subclass overrides these two getters to change them.
     */
    protected int getDarkTheme() {
        return R.style.Tv_LeanbackTheme_Dark;
    }

    protected int getLightTheme() {
        return R.style.Tv_LeanbackTheme_Light;
    }
}
