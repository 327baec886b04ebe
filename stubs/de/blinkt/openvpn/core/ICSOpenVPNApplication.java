/*
 * Stand-in for the VPN engine's Application base class, which both apps extend. A tunnel lives no
 * longer than its process, so a new process starts with no profile marked as running, and says so.
 */
package de.blinkt.openvpn.core;

import android.app.Application;

import ac.vpn.androidapp.R;

public class ICSOpenVPNApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.setConnectedProfile(this, null);
        VpnStatus.updateState("NOPROCESS", "", R.string.state_disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
