/*
 * Inflates the TV charts layout and passes the current theme to setThemedAppearance, whose body is
 * empty, so the look comes only from the layout.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;

public class TvChartsActivity extends TvBaseActivity implements ThemedAppearanceSetter {
    public static final int RC_VIEW_CHARTS = 1100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_charts);
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void setThemedAppearance(int theme) {
    }
}
