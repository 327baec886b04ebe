/*
 * onViewCreated binds each view, fills the credential fields from any existing profile and wires
 * the listeners. Credentials are written only through saveCredentials, which both the save button
 * and onStop call. The theme and the three switches write their preferences as soon as they
 * change. A theme change is passed to the host through Callbacks, and setThemedAppearance pushes a
 * theme into every themed view bound in onViewCreated. A new profile is made only when none
 * exists, something was typed and a default server is available.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.views.ThemedButton;
import ac.vpn.androidapp.views.ThemedEditText;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedRadioButton;
import ac.vpn.androidapp.views.ThemedSwitchCompat;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * Preferences tab: the VPN credentials (kept in the VPN profile), the light or dark theme and the switches of the
 * VPN behaviour (connect on boot, pause when the screen is off, connect on server change).
 */
public class PreferencesTabFragment extends Fragment implements ThemedAppearanceSetter {

    public static final String TAG = "preferences_tab";

    /**
     * These values are stored through CommonUtilities.setTheme. On reading them back, anything
     * other than LIGHT checks the dark radio button.
     */
    public @interface Theme {
        int LIGHT = 1;
        int DARK = 2;
    }

    /**
     * Implemented by the parent fragment or activity and looked up in onAttach. It may be null, so
     * each call site checks it.
     */
    public interface Callbacks {
        void onThemeChanged(@Theme int newTheme);

        void onRequestGoToConnectTab();
    }

    private Callbacks callbacks;

    private ThemedTextView tvCredentialsTitle, tvThemesTitle, tvVpnBehaviourTitle;
    private ThemedLinearLayout llCredentials, llThemes, llVpnBehaviour;
    private ThemedEditText etUsername, etPassword;
    private ThemedButton bSaveCredentials;
    private ThemedRadioButton rbThemeLight, rbThemeDark;
    private ThemedSwitchCompat scRestartVpnOnBoot, scScreenOff, scAutoConnect;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_preferences, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        tvCredentialsTitle = rootView.findViewById(R.id.tvCredentialsTitle);
        llCredentials = rootView.findViewById(R.id.llCredentials);
        etUsername = rootView.findViewById(R.id.etUsername);
        etPassword = rootView.findViewById(R.id.etPassword);
        // With no saved profile yet, both fields stay empty.
        VpnProfile vpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (vpnProfile != null) {
            etUsername.setText(vpnProfile.mUsername);
            etPassword.setText(vpnProfile.mPassword);
        }

        bSaveCredentials = rootView.findViewById(R.id.bSaveCredentials);
        bSaveCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view moves to the connect tab only when the typed credentials ended up in a
                // profile.
                if (saveCredentials() && callbacks != null) {
                    callbacks.onRequestGoToConnectTab();
                }
            }
        });

        tvThemesTitle = rootView.findViewById(R.id.tvThemesTitle);
        llThemes = rootView.findViewById(R.id.llThemes);
        rbThemeLight = rootView.findViewById(R.id.rbThemeLight);
        rbThemeDark = rootView.findViewById(R.id.rbThemeDark);
        RadioGroup rgTheme = rootView.findViewById(R.id.rgTheme);
        // The stored theme is checked before the listener is attached, so filling in the initial
        // state does not fire onThemeChanged.
        rgTheme.check(CommonUtilities.getTheme(getActivity()) == Theme.LIGHT ? R.id.rbThemeLight : R.id.rbThemeDark);
        rgTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int theme = checkedId == R.id.rbThemeLight ? Theme.LIGHT : Theme.DARK;
                // A check that matches the stored theme is ignored, so the host is not asked to
                // restyle for nothing.
                if (theme == CommonUtilities.getTheme(getActivity())) {
                    return;
                }
                CommonUtilities.setTheme(getActivity(), theme);
                if (callbacks != null) {
                    callbacks.onThemeChanged(theme);
                }
            }
        });

        tvVpnBehaviourTitle = rootView.findViewById(R.id.tvVpnBehaviourTitle);
        llVpnBehaviour = rootView.findViewById(R.id.llVpnBehaviour);
        // Each switch maps to its own preference key. Connect on server change defaults to on and
        // the other two default to off.
        scRestartVpnOnBoot = bindSwitch(rootView, R.id.scRestartVpnOnBoot, "restartvpnonboot", false);
        scScreenOff = bindSwitch(rootView, R.id.scScreenOff, "screenoff", false);
        scAutoConnect = bindSwitch(rootView, R.id.scAutoConnect, "autoconnect", true);

        setThemedAppearance(CommonUtilities.getTheme(getActivity()));
    }

    /**
     * Reads the switch from the default SharedPreferences under key, falling back to defaultValue,
     * and writes each toggle back under the same key with apply(). The state is set before the
     * listener is attached, so loading it writes nothing.
     */
    private ThemedSwitchCompat bindSwitch(View rootView, int id, final String key, boolean defaultValue) {
        ThemedSwitchCompat switchCompat = rootView.findViewById(id);
        switchCompat.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, defaultValue));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(key, isChecked).apply();
            }
        });
        return switchCompat;
    }

    @Override
    public void onStop() {
        //keep what was typed when the user leaves the tab without saving
        saveCredentials();
        super.onStop();
    }

    /**
     * Saves the typed username and password into the VPN profile, creating the default profile first when there is
     * none yet (it needs a synced server).
     *
     * @return true when the profile holds the typed credentials
     */
    private boolean saveCredentials() {
        // The username is trimmed but the password is kept as typed, so leading or trailing spaces
        // count as part of the password.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        VpnProfile vpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        // With no profile and both fields empty, nothing is created and the method reports failure
        // below.
        if (vpnProfile == null && (username.length() > 0 || password.length() > 0)) {
            Server server = CommonUtilities.getDefaultServer(getActivity());
            // Without a default server no profile can be built. The port and protocol entry comes
            // from the configuration of the default OpenVPN type.
            vpnProfile = server == null ? null : ProfileHelper.createDefaultProfile(getActivity(), CommonUtilities.getDefaultOpenVpnType(), server,
                    StaticData.getInstance().loadConfiguration(CommonUtilities.getDefaultOpenVpnType()).getDefaultProtocolPortEntry(getActivity()));
        }
        if (vpnProfile == null) {
            // The toast is shown only while the tab is resumed. When called from onStop,
            // isResumed() is false, so leaving the tab with no server fails silently.
            if (isResumed()) {
                Toast.makeText(getActivity(), getString(R.string.no_available_servers), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        // The profile is saved only on a real change. TextUtils.equals treats two nulls as equal
        // but not null and "", so a profile with a null username and an empty typed field counts
        // as changed.
        if (!TextUtils.equals(username, vpnProfile.mUsername) || !TextUtils.equals(password, vpnProfile.mPassword)) {
            vpnProfile.mUsername = username;
            vpnProfile.mPassword = password;
            ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), vpnProfile);
        }
        return true;
    }

    /**
     * Uses the views bound in onViewCreated, so it can only be called after that has run.
     */
    @Override
    public void setThemedAppearance(@Theme int theme) {
        tvCredentialsTitle.setThemedAppearance(theme);
        llCredentials.setThemedAppearance(theme);
        etUsername.setThemedAppearance(theme);
        etPassword.setThemedAppearance(theme);
        bSaveCredentials.setThemedAppearance(theme);
        tvThemesTitle.setThemedAppearance(theme);
        llThemes.setThemedAppearance(theme);
        rbThemeLight.setThemedAppearance(theme);
        rbThemeDark.setThemedAppearance(theme);
        tvVpnBehaviourTitle.setThemedAppearance(theme);
        llVpnBehaviour.setThemedAppearance(theme);
        scRestartVpnOnBoot.setThemedAppearance(theme);
        scScreenOff.setThemedAppearance(theme);
        scAutoConnect.setThemedAppearance(theme);
    }
}
