/*
 * Shows the terms screen: it inflates the layout, looks up the themed views, binds the toolbar's
 * back control to back navigation, and then styles every view with the current app theme. The view
 * fields must all be set before setThemedAppearance runs; the toolbar's views only when the layout has
 * a toolbar.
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

public class TermsActivity extends BaseActivity implements ThemedAppearanceSetter {

    private ThemedLinearLayout llMainContainer;
    private Toolbar toolbar;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;
    private ThemedTextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        llMainContainer = (ThemedLinearLayout) findViewById(R.id.llMainContainer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The back control and its icon and label are looked up only when the layout has a
        // toolbar.
        if (toolbar != null) {
            View llBack = toolbar.findViewById(R.id.llBack);
            llBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping the back area acts the same as the system back button.
                    onBackPressed();

                }

            });
            ivBack = (ThemedImageView) toolbar.findViewById(R.id.ivBack);
            tvBack = (ThemedTextView) toolbar.findViewById(R.id.tvBack);
        }
        tvContent = (ThemedTextView) findViewById(R.id.tvContent);

        // Called last in onCreate, after every view field is assigned, because it reads all of
        // them.
        setThemedAppearance(CommonUtilities.getTheme(this));

    }

    @Override
    public void setThemedAppearance(int theme) {

        llMainContainer.setThemedAppearance(theme);
        if (toolbar != null) {
            toolbar.setBackgroundResource(android.R.color.transparent);
            ivBack.setThemedAppearance(theme);
            tvBack.setThemedAppearance(theme);
        }
        tvContent.setThemedAppearance(theme);

    }

}
