/*
 * Base for the app's activities. It applies the stored theme and the matching status-bar color
 * when the activity is created. Subclasses can change the theme styles by overriding the two
 * getters, and setActivityTheme chooses between them.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on compat loading of vector drawables from resources. This setting is
        // process-wide, not per activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setActivityTheme(CommonUtilities.getTheme(this));
        setStatusBarColor(CommonUtilities.getTheme(this));
    }

    /**
     * Theme code LIGHT picks getLightTheme(); any other value picks getDarkTheme().
     */
    protected void setActivityTheme(int theme) {
        switch (theme) {
            case PreferencesTabFragment.Theme.LIGHT:
                setTheme(getLightTheme());
                break;
            default:
                setTheme(getDarkTheme());
                break;
        }
    }

    protected void setStatusBarColor(int theme) {
        int statusColor;

        switch (theme) {
            case PreferencesTabFragment.Theme.LIGHT:
                statusColor = ContextCompat.getColor(this, R.color.light_colorPrimaryDark);
                break;
            default:
                statusColor = ContextCompat.getColor(this, R.color.dark_colorPrimaryDark);
                break;
        }

        // setStatusBarColor exists only from API 21. The draws-system-bar-backgrounds flag is
        // needed for the color to show, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.setStatusBarColor(statusColor);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * Overridable hook; the default gives the dark no-action-bar style.
     */
    protected int getDarkTheme() {
        return R.style.AppTheme_Dark_NoActionBar;
    }

    protected int getLightTheme() {
        return R.style.AppTheme_Light_NoActionBar;
    }
}
