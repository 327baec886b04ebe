/*
 * Shows one Leanback guided-step settings screen, picked by the integer extra
 * "ac.vpn.androidapp.wizard_screen_type", and turns that screen's outcome into the activity
 * result. onCreate builds the fragment for the screen type, using the result of clone() on a
 * parcelable extra where the screen edits data, and mounts it as the root guided step.
 * onBackPressed looks at the current guided-step fragment to decide the result: RESULT_OK with an
 * intent carrying edited data, or RESULT_CANCELED when nothing usable came back. Credential
 * results go through onSaveCredentials, which the credentials fragment can also call directly.
 * onThemeChanged rebuilds the themes screen under the new theme and marks the result OK.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.ui.fragments.TvConnectionSettingsFragment;
import ac.vpn.androidapp.ui.fragments.TvCredentialsFragment;
import ac.vpn.androidapp.ui.fragments.TvCreditsFragment;
import ac.vpn.androidapp.ui.fragments.TvDnsFilteringFragment;
import ac.vpn.androidapp.ui.fragments.TvProtocolPortFragment;
import ac.vpn.androidapp.ui.fragments.TvThemesFragment;
import ac.vpn.androidapp.ui.fragments.TvVpnBehaviourFragment;
import ac.vpn.androidapp.ui.fragments.TvVpnStatusFragment;
import ac.vpn.androidapp.ui.fragments.WizardBaseGuidedStepFragment;
import ac.vpn.androidapp.utils.CredentialsData;
import ac.vpn.androidapp.utils.ProtocolPortData;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TvWizardActivity extends TvBaseActivity implements TvThemesFragment.ThemeChangeCallback,
        TvCredentialsFragment.Callbacks {


    /**
     * Options
     */
    public static final int RC_INPUT_CREDENTIALS = 300;
    public static final int RC_CHANGE_VPN_BEHAVIOUR = 400;
    public static final int RC_CHANGE_THEME = 500;
    public static final int RC_CHANGE_PROTOCOL_PORT = 600;
    public static final int RC_CHANGE_CONNECTION_SETTINGS = 700;
    public static final int RC_VIEW_CREDITS = 800;
    public static final int RC_VIEW_VPN_STATUS = 1200;
    public static final int RC_CHANGE_DNS_FILTERING = 1100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WizardBaseGuidedStepFragment guidedStepFragment = null;
        // Determine which fragment to show within this activity. Determine which one to display based on the screen type.
        @ScreenType int screenType = getIntent().getIntExtra("ac.vpn.androidapp.wizard_screen_type", -1);
        // The extra defaults to -1, which matches no case, so a missing or unknown screen type
        // leaves guidedStepFragment null and the activity finishes cancelled.
        switch (screenType) {
            case ScreenType.CREDENTIALS:
                try {
                    CredentialsData credentialsData = getIntent().getParcelableExtra("ac.vpn.androidapp.credentials_data");
                    // The fragment gets the result of clone() rather than the intent's own object;
                    // onBackPressed later compares the fragment's data against a fresh read of
                    // this same extra.
                    guidedStepFragment = TvCredentialsFragment.newInstance(credentialsData.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            case ScreenType.VPN_BEHAVIOUR:
                guidedStepFragment = new TvVpnBehaviourFragment();
                break;
            case ScreenType.THEMES:
                // The result starts as cancelled, so backing out without choosing a theme reports
                // no change; onThemeChanged switches it to RESULT_OK.
                setResult(RESULT_CANCELED);
                guidedStepFragment = new TvThemesFragment();
                break;
            case ScreenType.PROTOCOL_PORT:
                try {
                    ProtocolPortData protocolPortData = getIntent().getParcelableExtra("ac.vpn.androidapp.protocol_port_data");
                    guidedStepFragment = TvProtocolPortFragment.newInstance(protocolPortData.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            case ScreenType.CONNECTION_SETTINGS:
                guidedStepFragment = new TvConnectionSettingsFragment();
                break;
            case ScreenType.CREDITS:
                guidedStepFragment = new TvCreditsFragment();
                break;
            case ScreenType.VPN_STATUS:
                guidedStepFragment = new TvVpnStatusFragment();
                break;
            case ScreenType.DNS_FILTERING:
                try {
                    DnsFilter filter = getIntent().getParcelableExtra("ac.vpn.androidapp.dns_filter");
                    guidedStepFragment = TvDnsFilteringFragment.newInstance(filter.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Null here means either the screen type matched no case or a clone() failed.
        if (guidedStepFragment == null) {
            // Report this error
            setResult(RESULT_CANCELED);
            supportFinishAfterTransition();
        } else {
            // android.R.id.content is the activity's root content container, so the guided step
            // fills the whole window.
            GuidedStepSupportFragment.addAsRoot(this, guidedStepFragment, android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the credentials, themes, protocol/port and DNS filtering screens get special
        // handling, and only while added; any other screen falls through to the default back
        // behaviour.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager);
        if (fragment != null && fragment instanceof TvCredentialsFragment && fragment.isAdded()) {
            final TvCredentialsFragment tvCredentialsFragment = (TvCredentialsFragment) fragment;
            // User input is written into the fragment's data before it is read, so the result
            // reflects what was typed even if not yet committed.
            tvCredentialsFragment.saveUserInputsIntoCredentialsData();
            final CredentialsData credentialsData = tvCredentialsFragment.getCredentialsData();

            final CredentialsData prevCredentialsData = getIntent().getParcelableExtra("ac.vpn.androidapp.credentials_data");

            // Backing out without edits leaves the data equal to the launch extra and yields
            // RESULT_CANCELED, as does a null or incomplete entry; only changed, complete data is
            // returned.
            if (credentialsData == null || !credentialsData.isComplete() || credentialsData.equals(prevCredentialsData)) {
                // Report this error
                setResult(RESULT_CANCELED);
                supportFinishAfterTransition();
            } else {
                // Try to save credentials provided by user
                onSaveCredentials(tvCredentialsFragment.getCredentialsData());
            }
        } else if (fragment != null && fragment instanceof TvThemesFragment && fragment.isAdded()) {
            // The result was already set when the screen was created or the theme changed
            supportFinishAfterTransition();
        } else if (fragment != null && fragment instanceof TvProtocolPortFragment && fragment.isAdded()) {
            // Unlike credentials, protocol/port data is returned with RESULT_OK on every back
            // press, with no comparison against the launch value.
            final TvProtocolPortFragment oFragment = (TvProtocolPortFragment) fragment;
            final Intent intent = new Intent();
            intent.putExtra("ac.vpn.androidapp.protocol_port_data", oFragment.getProtocolPortData());
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        } else if (fragment != null && fragment instanceof TvDnsFilteringFragment && fragment.isAdded()) {
            // DNS filter data is likewise returned with RESULT_OK whether or not it changed.
            final TvDnsFilteringFragment oFragment = (TvDnsFilteringFragment) fragment;
            final Intent intent = new Intent();
            intent.putExtra("ac.vpn.androidapp.dns_filter", oFragment.getDnsFilter());
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
        else {
            // Nothing was changed. Just close the activity
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveCredentials(CredentialsData credentialsData) {
        // Return the credentials to the calling activity
        if (credentialsData != null) {
            Intent intent = new Intent();
            intent.putExtra("ac.vpn.androidapp.credentials_data", credentialsData);
            // The auto-connect flag is passed through unchanged from the launch intent (false if
            // absent), so the caller receives it alongside the credentials.
            intent.putExtra("ac.vpn.androidapp.auto_connect_on_back_pressed", getIntent().getBooleanExtra(
                    "ac.vpn.androidapp.auto_connect_on_back_pressed", false));
            setResult(RESULT_OK, intent);
        } else {
            // Report this credentials data is null
            setResult(RESULT_CANCELED);
        }

        // The activity finishes whether the result is OK or cancelled.
        supportFinishAfterTransition();
    }

    @Override
    public void onThemeChanged(int newTheme) {
        // Make sure this fragment is currently active.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager);
        // Theme callbacks arriving while another screen is current are ignored.
        if (fragment == null || !(fragment instanceof TvThemesFragment)) {
            return;
        }

        // Set activity theme
        setActivityTheme(newTheme);

        // Recreate/swap the fragment
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.remove(fragment);
        try {
            // commit() can throw once state has been saved; the fallback commitAllowingStateLoss()
            // still removes the old fragment in that case, and a second failure is only logged.
            fragmentTransaction.commit();
        } catch (Exception e) {
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        try {
            // Pops the back stack immediately so the old themes step is cleared before the new
            // root is added.
            getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fresh TvThemesFragment is mounted as root so it is built after setActivityTheme has
        // run.
        GuidedStepSupportFragment.addAsRoot(this, new TvThemesFragment(), android.R.id.content);

        // Tells the caller a theme change happened, overriding the RESULT_CANCELED set in
        // onCreate.
        setResult(RESULT_OK);
    }

    @Override
    protected int getDarkTheme() {
        // The dark and light variants both return the same translucent Leanback style.
        return R.style.Tv_LeanbackTheme_Translucent;
    }

    @Override
    protected int getLightTheme() {
        return R.style.Tv_LeanbackTheme_Translucent;
    }

    /**
     * Source-retained int constants 1 to 8 that onCreate's switch matches; the annotation lets
     * lint flag other values passed where a ScreenType is expected.
     */
    @IntDef({ScreenType.CREDENTIALS, ScreenType.VPN_BEHAVIOUR, ScreenType.THEMES, ScreenType.PROTOCOL_PORT,
            ScreenType.CONNECTION_SETTINGS, ScreenType.CREDITS, ScreenType.VPN_STATUS, ScreenType.DNS_FILTERING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScreenType {

        int CREDENTIALS = 1;

        int VPN_BEHAVIOUR = 2;

        int THEMES = 3;

        int PROTOCOL_PORT = 4;

        int CONNECTION_SETTINGS = 5;

        int CREDITS = 6;

        int VPN_STATUS = 7;

        int DNS_FILTERING = 8;


    }
}
