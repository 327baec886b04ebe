/*
 * Starts the app by applying the saved theme to the whole application, then runs a one-time data
 * cleanup when the app has been updated. It compares the running version code with the recorded
 * one, clears old files only for version 22, and records the current version afterwards.
 */
package ac.vpn.androidapp;

import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.utils.ApplicationUtils;
import ac.vpn.androidapp.utils.ClearDataUtils;
import ac.vpn.androidapp.utils.CommonUtilities;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

public class VpnAcApplication extends ICSOpenVPNApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        setAppTheme(CommonUtilities.getTheme(getApplicationContext()));

        if (CommonUtilities.isInstallFromUpdate(this)) {
            int appVersion = ApplicationUtils.getApplicationVersionCode(getApplicationContext());

            int recordedVersion = CommonUtilities.getRecordedVersion(getApplicationContext());
            // Only a change in version code triggers cleanup, so later launches of the same
            // version skip the switch.
            if (recordedVersion != appVersion) {
                switch (appVersion) {
                    case 22:
                        ClearDataUtils.clearOutdatedApplicationData(getApplicationContext(),
                                new String[]{"pievpn", "nopievpn", "android.conf", "mgmtsocket"}, false);
                        break;
                }
            }

            // Recording after the switch means the next launch sees matching versions and does not
            // repeat the cleanup.
            CommonUtilities.recordVersion(getApplicationContext());
        }
    }

    /**
     * Any theme code other than LIGHT, including unknown values, falls back to the dark style.
     */
    public void setAppTheme(int theme) {
        switch (theme) {
            case PreferencesTabFragment.Theme.LIGHT:
                setTheme(R.style.AppTheme_Light_NoActionBar);
                break;
            default:
                setTheme(R.style.AppTheme_Dark_NoActionBar);
                break;
        }
    }
}
