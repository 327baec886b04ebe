/*
 * Screen for charts with a toolbar back control. When created, it themes the container and back
 * controls from the stored theme. Unlike the allowed-apps screen, it does not install the toolbar
 * as the action bar and has no menu.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class ChartsActivity extends BaseActivity implements ThemedAppearanceSetter {
    private Toolbar toolbar;
    private ThemedLinearLayout llMainContainer;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        llMainContainer = findViewById(R.id.llMainContainer);

        toolbar = findViewById(R.id.toolbar);
        // The back views are found only when a toolbar exists. setThemedAppearance uses them
        // without checking, so this layout must contain one.
        if (toolbar != null) {
            toolbar.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ivBack = (ThemedImageView)toolbar.findViewById(R.id.ivBack);
            tvBack = (ThemedTextView)toolbar.findViewById(R.id.tvBack);
        }

        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void setThemedAppearance(int theme) {
        // The toolbar is transparent in every theme, so the container behind it sets the visible
        // color.
        toolbar.setBackgroundResource(android.R.color.transparent);
        llMainContainer.setThemedAppearance(theme);
        ivBack.setThemedAppearance(theme);
        tvBack.setThemedAppearance(theme);
    }
}
