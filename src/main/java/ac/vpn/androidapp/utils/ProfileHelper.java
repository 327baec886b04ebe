package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Map;

public class ProfileHelper {

    private ProfileHelper() {
    }

    /**
     * Transforms the supplied configData and creates a default profile out of it.
     *
     * @param context
     * @param openVpnType
     * @param server
     * @param portProtocolEntry
     * @return The default profile
     */
    public static VpnProfile createDefaultProfile(Context context, OpenVpnType openVpnType,
                                                  Server server, Map.Entry<String, Integer> portProtocolEntry) {
        String protocol = portProtocolEntry.getKey().equalsIgnoreCase("udp") ? "udp" : "tcp-client";
        return createDefaultProfile(context, openVpnType, server.getHost(), server.getName(),
                portProtocolEntry.getValue(), protocol);
    }

    /**
     * Transforms the supplied configData and creates a default profile out of it.
     *
     * @param context
     * @param openVpnType
     * @param serverAddress
     * @param serverNameAlias
     * @param serverPort
     * @param protocol        Valid values are "udp" and "tcp-client"
     * @return The default profile
     */
    public static VpnProfile createDefaultProfile(Context context, OpenVpnType openVpnType,
                                                  String serverAddress, String serverNameAlias, int serverPort, String protocol) {

        ConfigParser cp = new ConfigParser();
        try {
            String configData = StaticData.getInstance().loadConfiguration(openVpnType).getVPNParams(context, serverAddress, serverPort, protocol);
            if (configData == null) {
                return null;
            }
            cp.parseConfig(new StringReader(configData));
            VpnProfile vpnProfile = cp.convertProfile();
            vpnProfile.mName = getUniqueProfileName(context, vpnProfile.mName, "default_profile");
            vpnProfile.mServerNameAlias = serverNameAlias;
            vpnProfile.openVpnType = openVpnType;

            ProfileManager vpl = ProfileManager.getInstance(context);
            vpl.addProfile(vpnProfile);
            vpl.saveProfile(context, vpnProfile);
            vpl.saveProfileList(context);


            SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = defPrefs.edit();
            edit.putString("ac.vpn.androidapp.default.profileUUID", vpnProfile.getUUID().toString());
            edit.apply();

            return vpnProfile;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Attempts to generate a unique name for the provided profile using {@link ProfileManager}.
     * If the name is already taken, it falls back to the generic converted profile name, appending an
     * increasing number to it until an unused name is found.
     *
     * @param context
     * @param originalName The suggested name for the profile
     * @param defaultName  The default name that is applied when originalName is null or the generic name for converted profile
     * @return
     */
    public static String getUniqueProfileName(Context context, String originalName, String defaultName) {
        String name = originalName;

        ProfileManager pm = ProfileManager.getInstance(context);

        if (name == null || "converted Profile".equals(name)) {
            name = defaultName;
        }

        int i = 0;

        while (name == null || pm.getProfileByName(name) != null) {
            i++;

            // The default name could be created or is already used
            if (i == 1) {
                name = context.getString(R.string.converted_profile);
            } else {
                name = context.getString(R.string.converted_profile_i, i);
            }
        }

        return name;
    }

    /**
     * Attempts to load {@link VpnProfile} using the already connected profile if still connected.
     * If not connected it falls back to the default profile
     *
     * @param context
     * @return {@link VpnProfile} or null
     */
    public static VpnProfile getExistingVpnProfile(Context context) {
        VpnProfile vpnProfile = ProfileManager.get(context, isConnectedToVPN(context) ? getConnectedProfileUUID(context) : getDefaultProfileUUID(context));

        if (vpnProfile != null) {
            return vpnProfile;
        } else {
            return null;
        }
    }

    /**
     * Attempts to load default profile UUID via {@link SharedPreferences}
     *
     * @param context
     * @return The default profile UUID if one was previously saved
     */
    public static String getDefaultProfileUUID(Context context) {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defPrefs.getString("ac.vpn.androidapp.default.profileUUID", null);
    }

    /**
     * Attempts to load currently connected profile UUID via reflection from {@link ProfileManager}
     *
     * @param context
     * @return The uuid of the currently connected profile if one exists; null otherwise
     */
    public static String getConnectedProfileUUID(Context context) {
        Field field = null;
        String fieldValue = null;
        try {
            field = ProfileManager.class.getDeclaredField("LAST_CONNECTED_PROFILE");
            field.setAccessible(true);
            fieldValue = PreferenceManager.getDefaultSharedPreferences(context).getString((String) field.get(null), null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fieldValue;
    }

    /**
     * Uses {@link CommonUtilities#isTunModuleAvailable()} and {@link CommonUtilities#isTunUp()} if available
     * in order to determine whether we are connected to a VPN:
     * <ul>
     * <li> Uses tun availability if supported and checks if connected profile UUID exists</li>
     * <li> Otherwise checks if connected profile UUID exists</li>
     * </ul>
     *
     * @param context
     * @return
     */
    public static boolean isConnectedToVPN(Context context) {
        boolean isConnected = false;
        if (CommonUtilities.isTunModuleAvailable()) {
            isConnected = CommonUtilities.isTunUp() && getConnectedProfileUUID(context) != null;
        } else {
            isConnected = getConnectedProfileUUID(context) != null;
        }
        return isConnected;
    }

}
