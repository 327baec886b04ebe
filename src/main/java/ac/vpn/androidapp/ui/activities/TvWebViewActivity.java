/*
 * Shows a WebViewFragment in flWebview for the URL passed under INTENT_EXTRA_URL.
 * RC_VIEW_URL_CONTENT is the request code callers use when starting it. If the extra is absent,
 * getStringExtra returns null and that null is handed to WebViewFragment.newInstance.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.ui.fragments.WebViewFragment;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

public class TvWebViewActivity extends TvBaseActivity implements ThemedAppearanceSetter {
    public static final String INTENT_EXTRA_URL = "ac.vpn.androidapp" + ".INTENT_EXTRA_URL";

    public static final int RC_VIEW_URL_CONTENT = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_webview);
        setThemedAppearance(CommonUtilities.getTheme(this));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        WebViewFragment webViewFragment = WebViewFragment.newInstance(getIntent().getStringExtra(INTENT_EXTRA_URL));
        fragmentTransaction.replace(R.id.flWebview, webViewFragment);
        // If commit throws, the same transaction is retried with commitAllowingStateLoss. A
        // failure there is only logged, so the screen can stay empty.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void setThemedAppearance(int appTheme) {

    }
}
