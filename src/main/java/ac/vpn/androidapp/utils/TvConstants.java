/*
 * Holds string keys shared between screens: names for intent extras, plus SEEN_NEWS_ID and
 * LAST_CHINA_SERVERS_SYNC_TS_PREFS_KEY for stored values. Each key is prefixed with the package
 * name. The code that puts a value and the code that reads it must use the same constant.
 */
package ac.vpn.androidapp.utils;

public final class TvConstants {
    public static final String INTENT_EXTRA_DNS_FILTER = "ac.vpn.androidapp.dns_filter";
    public static final String INTENT_EXTRA_VPN_ALLOWED_APPS = "ac.vpn.androidapp.vpn_allowed_apps";
    public static final String INTENT_EXTRA_VPN_PROFILE_ALLOWED_APPS_VPN_ARE_DISALLOWED = "ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed";
    public static final String SEEN_NEWS_ID = "ac.vpn.androidapp.seen_news_id";
    public static final String INTENT_EXTRA_CREDENTIALS_DATA = "ac.vpn.androidapp.credentials_data";
    public static final String INTENT_EXTRA_PROTOCOL_PORT_DATA = "ac.vpn.androidapp.protocol_port_data";
    public static final String LAST_CHINA_SERVERS_SYNC_TS_PREFS_KEY = "ac.vpn.androidapp.last_china_servers_sync_ts";
    public static final String INTENT_EXTRA_SERVER_LIST = "ac.vpn.androidapp.server_list";
    public static final String INTENT_EXTRA_WIZARD_SCREEN_TYPE = "ac.vpn.androidapp.wizard_screen_type";
    public static final String INTENT_EXTRA_AUTO_CONNECT_ON_BACK_PRESSED = "ac.vpn.androidapp.auto_connect_on_back_pressed";

    /**
     * Private so that this holder of constants cannot be instantiated.
     */
    private TvConstants() {
        //no default constructor
    }
}
