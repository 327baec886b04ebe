/*
 * Main TV screen that hosts its content from tv_activity_main and reacts to callbacks from its
 * fragments. A theme change from TvMainFragment is stored on the application first and then
 * applied through the inherited theme and status-bar helpers. An exit from SyncErrorFragment only
 * dismisses that fragment and leaves this activity open.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.TvVpnAcApplication;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.ui.fragments.SyncErrorFragment;
import ac.vpn.androidapp.ui.fragments.TvMainFragment;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TvMainActivity extends TvBaseActivity implements ThemedAppearanceSetter, TvMainFragment.ThemeChangeCallback, SyncErrorFragment.SyncErrorFragmentCallbacks {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_main);
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void onThemeChanged(int newMode) {
        ((TvVpnAcApplication) getApplication()).setAppTheme(newMode);
        setActivityTheme(newMode);
        setStatusBarColor(newMode);
        setThemedAppearance(newMode);
    }

    @Override
    public void setThemedAppearance(int appTheme) {

    }

    @Override
    public void onExitClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment errorFragment = fragmentManager.findFragmentById(R.id.flErrorFragment);
        // The instanceof check means some other fragment placed in the same container is never
        // removed by this callback.
        if (errorFragment != null && errorFragment.isAdded() && errorFragment instanceof SyncErrorFragment) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(errorFragment);
            fragmentTransaction.commit();
        }
    }
}
