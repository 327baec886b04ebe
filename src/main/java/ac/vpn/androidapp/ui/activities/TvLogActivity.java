/*
 * Opens the log screen layout and applies the saved theme through setThemedAppearance, which
 * currently has no body. RC_VIEW_LOG is the request code callers can use when starting it.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;

public class TvLogActivity extends TvBaseActivity implements ThemedAppearanceSetter {
    public static final int RC_VIEW_LOG = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_log);
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void setThemedAppearance(int theme) {

    }
}
