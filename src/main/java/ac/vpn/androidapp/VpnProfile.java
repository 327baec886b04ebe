package ac.vpn.androidapp;

import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * One VPN connection as the engine keeps it: the server, the OpenVPN configuration it was made from,
 * the credentials, the per-app rules and the DNS settings. ProfileManager stores it serialized.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_DNS1 = "9.9.9.9";
    public static final String DEFAULT_DNS2 = "149.112.112.112";

    private UUID mUuid = UUID.randomUUID();

    public String mName;
    /** Server.getName() of the server this profile connects to. */
    public String mServerNameAlias;
    public OpenVpnType openVpnType;
    /** Host of the server. */
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;

    public String mUsername;
    public String mPassword;
    /** A password used for this session only, never saved by the user. */
    public String mTransientPW;

    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;

    public int mMssFix = 0;
    public boolean mAllowLocalLAN;

    public boolean mOverrideDNS = false;
    public String mDNS1 = DEFAULT_DNS1;
    public String mDNS2 = DEFAULT_DNS2;
    public String mSearchDomain = "blinkt.de";
    public String mPullFilter = "";

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
