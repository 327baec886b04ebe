/*
 * Shared singleton that forwards requests for a connection config, a protocol-to-ports map, or a
 * default protocol and port to one of four implementations chosen by an OpenVpnType. The type
 * lives in one field of the shared instance: loadConfiguration sets it and returns the instance,
 * and each query method reads it and then clears it. Callers must therefore chain
 * loadConfiguration directly before every query, as in loadConfiguration(type).getVPNParams(...);
 * a second query without reloading throws IllegalStateException. Each implementation is created on
 * first use and reused afterwards.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.utils.openvpntype.OpenAbstractOpenVpn128Bit;
import ac.vpn.androidapp.utils.openvpntype.OpenAbstractOpenVpn256Bit;
import ac.vpn.androidapp.utils.openvpntype.OpenAbstractOpenVpnEcc;
import ac.vpn.androidapp.utils.openvpntype.OpenAbstractOpenVpnXor;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StaticData {

    private static StaticData sInstance;
    private OpenVpnType vpnType;

    private OpenAbstractOpenVpnEcc openVpnEcc;
    private OpenAbstractOpenVpn128Bit openVpn128Bit;
    private OpenAbstractOpenVpn256Bit openVpn256Bit;
    private OpenAbstractOpenVpnXor openVpnXor;

    private StaticData() {
        // Private constructor to prevent instantiation
    }

    /**
     * Created lazily on the first call; every caller then shares the same instance and its
     * selected type.
     */
    public static StaticData getInstance() {
        if (sInstance == null) {
            sInstance = new StaticData();
        }
        return sInstance;
    }

    public StaticData loadConfiguration(OpenVpnType openVpnType) {
        vpnType = openVpnType;
        return this;
    }

    /**
     * Built on first use and kept for later queries; the other three getters below follow the same
     * pattern.
     */
    private OpenAbstractOpenVpnEcc getOpenVpnEcc() {
        if (openVpnEcc == null) {
            openVpnEcc = new OpenAbstractOpenVpnEcc();
        }
        return openVpnEcc;
    }

    private OpenAbstractOpenVpn128Bit getOpenVpn128Bit() {
        if (openVpn128Bit == null) {
            openVpn128Bit = new OpenAbstractOpenVpn128Bit();
        }
        return openVpn128Bit;
    }

    private OpenAbstractOpenVpn256Bit getOpenVpn256Bit() {
        if (openVpn256Bit == null) {
            openVpn256Bit = new OpenAbstractOpenVpn256Bit();
        }
        return openVpn256Bit;
    }

    private OpenAbstractOpenVpnXor getOpenVpnXor() {
        if (openVpnXor == null) {
            openVpnXor = new OpenAbstractOpenVpnXor();
        }
        return openVpnXor;
    }

    /**
     * A type matched by no case leaves the result null; after a normal return from the switch the
     * type is cleared, whichever branch ran.
     */
    public String getVPNParams(Context context, String ip, int port, String protocol) {
        checkConfiguration();

        String result = null;
        switch (vpnType) {
            case VPN_ECC:
                result = getOpenVpnEcc().getVpnConfig(context, ip, port, protocol);
                break;
            case VPN_128_BIT:
                result = getOpenVpn128Bit().getVpnConfig(context, ip, port, protocol);
                break;
            case VPN_256_BIT:
                result = getOpenVpn256Bit().getVpnConfig(context, ip, port, protocol);
                break;
            case VPN_XOR:
                result = getOpenVpnXor().getVpnConfig(context, ip, port, protocol);
                break;
        }
        clearConfiguration();
        return result;
    }

    public LinkedHashMap<String, Integer[]> getProtocolPortList(Context context) {
        checkConfiguration();

        // Starts as an empty map, which is returned if no case matches; otherwise the
        // implementation's map replaces it.
        LinkedHashMap<String, Integer[]> result = new LinkedHashMap<>();
        switch (vpnType) {
            case VPN_ECC:
                result = getOpenVpnEcc().getProtocolPortList(context);
                break;
            case VPN_128_BIT:
                result = getOpenVpn128Bit().getProtocolPortList(context);
                break;
            case VPN_256_BIT:
                result = getOpenVpn256Bit().getProtocolPortList(context);
                break;
            case VPN_XOR:
                result = getOpenVpnXor().getProtocolPortList(context);
                break;
        }
        clearConfiguration();
        return result;
    }

    public Map.Entry<String, Integer> getDefaultProtocolPortEntry(Context context) {
        checkConfiguration();

        // Stays null when no case matches, as in getVPNParams.
        Map.Entry<String, Integer> result = null;
        switch (vpnType) {
            case VPN_ECC:
                result = getOpenVpnEcc().getDefaultProtocolPortEntry(context);
                break;
            case VPN_128_BIT:
                result = getOpenVpn128Bit().getDefaultProtocolPortEntry(context);
                break;
            case VPN_256_BIT:
                result = getOpenVpn256Bit().getDefaultProtocolPortEntry(context);
                break;
            case VPN_XOR:
                result = getOpenVpnXor().getDefaultProtocolPortEntry(context);
                break;
        }
        clearConfiguration();
        return result;
    }

    /**
     * Throws when loadConfiguration was not called since the last query, because every query that
     * returns normally ends by clearing the type.
     */
    private void checkConfiguration() {
        if (vpnType == null) {
            throw new IllegalStateException("Vpn type configuration not loaded. Was loadConfiguration(AbstractOpenVpn.Type) called?");
        }
    }

    /**
     * Resetting after each query means a later call that did not load a type fails here instead of
     * reusing the previous one.
     */
    private void clearConfiguration() {
        vpnType = null;
    }
}
