/*
 * Stand-in for the VPN engine's service, written from this app's callers. The tunnel is a device
 * and is not rebuilt: started with a saved profile, this plain service reports the connecting
 * states and then connected through VpnStatus and marks the profile as the one running; stopped,
 * it clears that mark and reports not connected. It moves no packets, so its byte counts stay 0.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;

public class OpenVpnService extends VpnService {

    /** UUID of the saved profile to run. */
    public static final String EXTRA_PROFILE_UUID = "profileUUID";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        mHandler.removeCallbacksAndMessages(null);
        final String server = profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " udp" : " tcp");
        ProfileManager.setConnectedProfile(this, profile);
        VpnStatus.updateState("START", "", R.string.state_connecting_ellipsis, VpnStatus.ConnectionStatus.LEVEL_START);
        VpnStatus.updateState("CONNECTING", server, R.string.state_connecting, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateState("CONNECTED", server, R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                VpnStatus.updateByteCount(0, 0);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        ProfileManager.setConnectedProfile(this, null);
        VpnStatus.updateState("NOPROCESS", "", R.string.state_disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }

    /** Bytes in B, KB, MB... (1024 each); a speed (bytes per second) in bit/s, kbit/s... (1000 each). */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        long value = speed ? bytes * 8 : bytes;
        int unit = speed ? 1000 : 1024;
        String suffix = speed ? "bit/s" : "B";
        Locale locale = res.getConfiguration().locale;
        int exp = 0;
        double scaled = value;
        while (scaled >= unit && exp < 6) {
            scaled /= unit;
            exp++;
        }
        if (exp == 0) {
            return String.format(locale, "%d %s", value, suffix);
        }
        char prefix = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        return String.format(locale, "%.1f %c%s", scaled, prefix, suffix);
    }
}
