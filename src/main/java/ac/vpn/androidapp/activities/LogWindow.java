/*
 * Hosts the log screen by inflating the log layout, installing the toolbar as a title-less action
 * bar and wiring a back row that goes to MainActivity instead of the previous screen. The theme
 * value is read once in onCreate. It selects a light or dark popup overlay for the toolbar menu
 * and is forwarded to the themed container, icon and label.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class LogWindow extends BaseActivity implements ThemedAppearanceSetter {

    private Toolbar toolbar;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;
    private ThemedLinearLayout llMainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);

        llMainContainer = findViewById(R.id.llMainContainer);
        
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CLEAR_TOP removes any activities above an existing MainActivity in the task
                    // so that instance comes to the front, and finish() closes this window so it
                    // is not left behind.
                    Intent openVPNViewIntent = new Intent(LogWindow.this, MainActivity.class);
                    openVPNViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(openVPNViewIntent);
                    finish();
                }
            });
                        
            ivBack = toolbar.findViewById(R.id.ivBack);
            tvBack = toolbar.findViewById(R.id.tvBack);
           
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                // The title is cleared so the action bar shows no text next to the custom back
                // row.
                getSupportActionBar().setTitle(null);
            }
        }

        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void setThemedAppearance(int theme) {
        
        // Only theme 1 selects the light overlay, and any other value, such as 0 or 2, falls
        // through to the dark overlay.
        if (theme == PreferencesTabFragment.Theme.LIGHT) {
            
            toolbar.setBackgroundResource(android.R.color.transparent);
            toolbar.setPopupTheme(R.style.ThemeOverlay_Light);

        } else {

            toolbar.setBackgroundResource(android.R.color.transparent);
            toolbar.setPopupTheme(R.style.ThemeOverlay_Dark);

        }
        
        llMainContainer.setThemedAppearance(theme);
        ivBack.setThemedAppearance(theme);
        tvBack.setThemedAppearance(theme);
    }


}
