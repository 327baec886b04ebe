/*
 * Builds an OpenVPN profile for a server through ProfileHelper. When a username is given, it names
 * the profile after the user, keeps the server name as an alias, and persists the profile through
 * ProfileManager. The Entry overload turns a protocol/port pair into the explicit port and
 * protocol arguments of the main method.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.content.Context;
import android.text.TextUtils;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.Map;

public final class TvProfileHelper {


    private TvProfileHelper() {
        //no default constructor
    }
    public static VpnProfile createDefaultProfile(Context context, OpenVpnType openVpnType, Server server, Map.Entry<String, Integer> protocolPort, String username) {
        // A key of "udp" in any letter case becomes "udp", and every other key becomes
        // "tcp-client". For example, ("TCP", 443) yields port 443 and protocol "tcp-client". The
        // entry key must be non-null.
        return createDefaultProfile(context, openVpnType, server.getHost(), server.getName(),
                protocolPort.getValue(), protocolPort.getKey().equalsIgnoreCase("udp") ? "udp" : "tcp-client", username);
    }

    public static VpnProfile createDefaultProfile(Context context, OpenVpnType openVpnType, String host, String serverName,
                                                  int port, String protocol, String username) {
        VpnProfile profile = ProfileHelper.createDefaultProfile(context, openVpnType, host, serverName, port, protocol);
        // A null from ProfileHelper is passed straight through, so callers must handle a null
        // result.
        if (profile == null) {
            return null;
        }

        // A null or empty username returns the profile unrenamed and unsaved.
        if (!TextUtils.isEmpty(username)) {
            profile.mName = username;
            profile.mServerNameAlias = serverName;
            ProfileManager profileManager = ProfileManager.getInstance(context);
            profileManager.saveProfile(context, profile);
        }
        return profile;
    }
}
