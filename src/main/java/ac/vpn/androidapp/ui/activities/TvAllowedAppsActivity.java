/*
 * Hosts the TV screen for choosing which apps the VPN applies to. It reads the disallow flag and
 * the allowed package set from the launching intent and hands them to TvAllowedAppsFragment. It
 * then tracks the edits the fragment reports through AllowedAppsCallbacks. On back, if anything
 * changed, it returns both values in a RESULT_OK intent under the same extra keys; otherwise it
 * finishes normally with the default result.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.ui.fragments.TvAllowedAppsFragment;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;
import java.util.HashSet;

public class TvAllowedAppsActivity extends TvBaseActivity implements
        ThemedAppearanceSetter,
        TvAllowedAppsFragment.AllowedAppsCallbacks {
    public static final int RC_SELECT_ALLOWED_APPS = 900;
    private boolean mAllowedAppsVpnAreDisallowed = true;
    private HashSet<String> mAllowedAppsVpn;
    private boolean changesWereMade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_allowed_apps);
        setThemedAppearance(CommonUtilities.getTheme(this));
        // Defaults to true when the launching intent lacks this extra.
        mAllowedAppsVpnAreDisallowed = getIntent().getBooleanExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed",
                true);
        mAllowedAppsVpn = extractAllowedAppsVpn();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flAllowedAppsFragment,
                TvAllowedAppsFragment.newInstance(mAllowedAppsVpnAreDisallowed, mAllowedAppsVpn),
                TvAllowedAppsFragment.FRAGMENT_TAG);
        // commit() throws once state has been saved; the fallback commits allowing state loss, and
        // a second failure is only printed.
        try {
            transaction.commit();
        } catch (Exception e) {
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Keeps only non-null String entries of a HashSet extra, so a missing or differently typed
     * extra gives an empty set. The result is never null, so onApplicationChecked can add to and
     * remove from it freely.
     */
    private HashSet<String> extractAllowedAppsVpn() {
        HashSet<String> apps = new HashSet<>();
        Serializable set = getIntent().getSerializableExtra("ac.vpn.androidapp.vpn_allowed_apps");
        if (set != null && set instanceof HashSet) {
            for (Object app : (HashSet) set) {
                if (app != null && app instanceof String) {
                    apps.add((String) app);
                }
            }
        }
        return apps;
    }

    @Override
    public void setThemedAppearance(int theme) {
    }

    /**
     * Any callback marks the screen as changed, even one that restores the original value, so back
     * will then return a result.
     */
    @Override
    public void onAllowedAppsVpnAreDisallowedChanged(boolean allowedAppsVpnAreDisallowed) {
        this.mAllowedAppsVpnAreDisallowed = allowedAppsVpnAreDisallowed;
        changesWereMade = true;
    }

    @Override
    public void onApplicationChecked(String packageName, boolean checked) {
        if (checked) {
            mAllowedAppsVpn.add(packageName);
        } else {
            mAllowedAppsVpn.remove(packageName);
        }
        changesWereMade = true;
    }

    @Override
    public void onBackPressed() {
        if (!changesWereMade) {
            super.onBackPressed();
        } else {
            Intent data = new Intent();
            data.putExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed", mAllowedAppsVpnAreDisallowed);
            // HashSet is Serializable, so the edited set goes back under the same key it was read
            // from.
            data.putExtra("ac.vpn.androidapp.vpn_allowed_apps", mAllowedAppsVpn);
            setResult(RESULT_OK, data);
            supportFinishAfterTransition();
        }
    }
}
