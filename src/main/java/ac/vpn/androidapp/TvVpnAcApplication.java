/*
 * Application entry point that applies the theme value read at startup and, after an install from
 * an update, runs one-time data cleanup keyed on the current version code before recording the
 * version.
 */
package ac.vpn.androidapp;

import ac.vpn.androidapp.utils.ApplicationUtils;
import ac.vpn.androidapp.utils.ClearDataUtils;
import ac.vpn.androidapp.utils.CommonUtilities;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

public class TvVpnAcApplication extends ICSOpenVPNApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    setAppTheme(CommonUtilities.getTheme(getApplicationContext()));

    // Cleanup is considered only on an install that came from an update, and only when the
    // recorded version differs from the current version code.
    if (CommonUtilities.isInstallFromUpdate(this)) {
        final int appVersion = ApplicationUtils.getApplicationVersionCode(getApplicationContext());
        int recordedVersion =
                CommonUtilities.getRecordedVersion(getApplicationContext());
        if (recordedVersion != appVersion) {
            switch (appVersion) {
                // Only version code 22 has a cleanup step, and any other version just falls
                // through to the record call.
                case 22: ClearDataUtils.clearOutdatedApplicationData(
                        getApplicationContext(), new String[]{"pievpn", "nopievpn", "android.conf", "mgmtsocket"}, false);
            }
        }
        // Called after the comparison, whether or not any data was cleared.
        CommonUtilities.recordVersion(getApplicationContext());
    }

  }

  public void setAppTheme(int themeId) {
    // 1 selects the light theme, anything else the dark one.
    if (themeId != 1) {
      setTheme(R.style.Tv_LeanbackTheme_Dark);
    } else {
      setTheme(R.style.Tv_LeanbackTheme_Light);
    }
  }
}
