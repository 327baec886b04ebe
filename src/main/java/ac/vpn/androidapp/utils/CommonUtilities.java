/*
 * Persists and reads the VPN client's state in the default SharedPreferences: the server list is
 * stored as raw JSON and parsed into Server objects on every read, favorites are stored by name,
 * and pending connect choices, news, theme, version and location info each have their own keys.
 * Saving servers or news also stamps a sync time, which isServersSyncNeeded and isNewsSyncNeeded
 * compare against a one-day window; clearing a stamp forces the next check to report a sync. Every
 * write goes through apply(), so it is queued for disk rather than written before the call
 * returns. The rest are stand-alone helpers: shell commands for listing network interfaces and
 * pinging, Java object serialization, duration formatting, dp/px conversion, and system checks for
 * connectivity, TV mode and the VPN settings screen.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.adapters.NewsAdapter;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtilities {

	/**
	 * Keys in the default shared preferences. The four TMP keys hold one pending connection
	 * choice; saveTmpConnectData writes them, the getTmp methods read them back, and
	 * clearTmpConnectData removes all four in one edit.
	 */
	public static final String PREFERENCES_KEY_SERVERS = "ac.vpn.androidapp.PREFERENCES_KEY_SERVERS";
    public static final String PREFERENCES_KEY_FAVORITE_SERVERS = "ac.vpn.androidapp.PREFERENCES_KEY_FAVORITE_SERVERS";
    public static final String PREFERENCES_TMP_SELECTED_SERVER = "ac.vpn.androidapp.PREFERENCES_TMP_SELECTED_SERVER";
    public static final String PREFERENCES_TMP_SELECTED_OPEN_VPN_TYPE = "ac.vpn.androidapp.PREFERENCES_TMP_SELECTED_OPEN_VPN_TYPE";
    public static final String PREFERENCES_TMP_SELECTED_PROTOCOL_PORT = "ac.vpn.androidapp.PREFERENCES_TMP_SELECTED_PROTOCOL_PORT";
    public static final String PREFERENCES_TMP_SELECTED_DNS_FILTER = "ac.vpn.androidapp.PREFERENCES_TMP_SELECTED_DNS_FILTER";
    public static final String PREFERENCES_KEY_NEWS = "ac.vpn.androidapp.PREFERENCES_KEY_NEWS";

	/**
	 * Static monitors, so every thread in the process shares them; each one serializes the save,
	 * read and clear calls for one preference.
	 */
	private static final Object LAST_KNOWN_LOCATION_LOCK = new Object();
	private static final Object COMPUTING_LOCATION_INFO_PROGRESS_LOCK = new Object();

 	/**
 	 * Treats the literal text "null" like null or empty, so checkString("null", "n/a") and
 	 * checkString("", "n/a") both return "n/a", while "x" is returned unchanged.
 	 */
 	public static String checkString(String value, String fallback) {
		return ((value == null || value.equals("null") || value.isEmpty()) ? fallback : value);
	}

	/**
	 * Entries whose Server constructor throws JSONException are skipped. The LinkedHashSet drops
	 * entries that Server's equality counts as duplicates and keeps first-seen order, so index 0
	 * of the result is the first distinct server in the array.
	 */
	public static ArrayList<Server> parseServers(JSONArray array) {
		LinkedHashSet<Server> set = new LinkedHashSet<Server>(); 
		if(array != null && array instanceof JSONArray) {
			for(int i = 0; i < array.length(); i++) {
				Server server = null;
				try {
					server = new Server(array.optJSONObject(i));
				} catch(JSONException ignore) { }
				
				if(server != null)
					set.add(server);
			}
		}
		
		return new ArrayList<Server>(set);
	}

    /**
     * Stores the raw array text, duplicates included; duplicates are dropped only when
     * parseServers reads it back. The server sync stamp is refreshed as well, which pushes the
     * next automatic sync a day out.
     */
    public static void saveServers(Context context, JSONArray servers) {
        if(context == null || servers == null || !(servers instanceof JSONArray))
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(CommonUtilities.PREFERENCES_KEY_SERVERS, servers.toString());
        editor.apply();
        saveServersSyncTS(context);
	}

	/**
	 * Re-reads and re-parses the stored JSON on every call. When the stored text doesn't parse as
	 * a JSON array, the JSONException is caught and null is returned, so callers must handle null
	 * as well as an empty list.
	 */
	public static ArrayList<Server> getSavedServers(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			JSONArray serversJSONArray = new JSONArray(prefs.getString(CommonUtilities.PREFERENCES_KEY_SERVERS, ""));
			return parseServers(serversJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
        } catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Favorites are kept as names and resolved against the saved list with getServerByNameAlias; a
	 * name with no matching saved server is left out. getSavedServers is called, and the stored
	 * list parsed again, once for each favorite name.
	 */
	public static Set<Server> getFavoriteServers(Context context) {
		if(context == null)
			return new HashSet<>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> serversNames = prefs.getStringSet(CommonUtilities.PREFERENCES_KEY_FAVORITE_SERVERS, new HashSet<String>());

		Set<Server> servers = new HashSet<>(serversNames.size());
		Server server;

		for(String serverName : serversNames) {
			server = getServerByNameAlias(serverName, getSavedServers(context));
			if(server != null)
				servers.add(server);
		}

		return servers;
	}

	/**
	 * Overwrites the whole stored set. Only names are kept, and servers that are null or have an
	 * empty name are skipped, so a server can be restored as a favorite only while its name still
	 * matches a saved server.
	 */
	public static void setFavoriteServers(Context context, Set<Server> servers) {
		if(context == null || servers == null)
			return;

		Set<String> serversNames = new HashSet<>(servers.size());
		for(Server server : servers)
			if(server != null && !TextUtils.isEmpty(server.getName()))
				serversNames.add(server.getName());

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putStringSet(CommonUtilities.PREFERENCES_KEY_FAVORITE_SERVERS, serversNames);
		editor.apply();
	}
	
	public static Integer[] primitiveIntArrayToObjectIntegerArray(int[] input) {
		Integer[] objectIntArray = new Integer[input.length];
		for (int i = 0; i < input.length; i++)
			objectIntArray[i] = input[i];

		return objectIntArray;
	}

    public static OpenVpnType getDefaultOpenVpnType() {
        return OpenVpnType.VPN_ECC;
    }

	/**
	 * The first server in stored order, or null when nothing is stored or the stored list doesn't
	 * parse.
	 */
	public static Server getDefaultServer(Context context) {
		ArrayList<Server> servers = getSavedServers(context);
		if (servers != null && !servers.isEmpty())
			return servers.get(0);

		return null;
	}

	/**
	 * Exact, case-sensitive match on host; servers with an empty host never match, and the first
	 * match wins.
	 */
	public static Server getServerByHost(Context context, String serverHost) {
		ArrayList<Server> servers = getSavedServers(context);
		if(servers != null && !servers.isEmpty()) {
			for(Server server : servers)
				if(!TextUtils.isEmpty(server.getHost()) && server.getHost().equals(serverHost))
					return server;
		}

		return null;
	}

	public static void saveServersSyncTS(Context context) {
		if(context == null)
			return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("ac.vpn.androidapp.last_servers_sync_ts", System.currentTimeMillis());
        editor.apply();
	}

	/**
	 * With the stamp removed, isServersSyncNeeded reads the default 0, so the next automatic check
	 * returns true.
	 */
	public static void clearServersSyncTS(Context context) {
		if(context == null)
			return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("ac.vpn.androidapp.last_servers_sync_ts");
        editor.apply();
	}

	/**
	 * Only AUTOMATIC is rate-limited; every other trigger type always reports that a sync is
	 * needed. Math.abs counts a stamp in the future, for example after the clock was set back, as
	 * elapsed time too. Example: with the last sync 25 hours ago the difference exceeds
	 * DAY_IN_MILLIS and the result is true; at 23 hours it is false.
	 */
	public static boolean isServersSyncNeeded(Context context, ServersSyncTriggerType triggerType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSyncTs = prefs.getLong("ac.vpn.androidapp.last_servers_sync_ts", 0);
		long diff;

		switch(triggerType) {
        case AUTOMATIC:
			// automatic syncs happen at most once a day
			diff = Math.abs(System.currentTimeMillis() - lastSyncTs);
			if(diff > DateUtils.DAY_IN_MILLIS)
				return true;

			return false;
		default:
			return true;
		}
	}

	/**
	 * File.length() is 0 for a missing file, so this is true only when the module file exists and
	 * is longer than 10 bytes.
	 */
	public static boolean isTunModuleAvailable()  { return new File("/system/lib/modules/tun.ko").length() > 10L; }

    // Checks whether any network interface with "tun" in its name is present
    static boolean isTunUp() {

        try {
            // The output is read only after the process exits with status 0. Any nonzero status,
            // IOException or other exception ends in false.
            Process process = Runtime.getRuntime().exec("ls /sys/class/net");
            int result = process.waitFor();

            if (result == 0) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null)
                        if (line.toLowerCase().contains("tun"))
                            return true;

                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (reader != null)
                            reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * obj must implement Serializable; otherwise writeObject throws NotSerializableException,
     * which is an IOException. deserialize reads back what this produces.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    /**
     * Example: 3725 gives 1 hour, leaving 125 seconds, then 2 minutes, leaving 5, so the result is
     * "01:02:05". Hours are not capped: 360000 seconds gives "100:00:00".
     */
    public static String getDurationString(long seconds) {

        long hours = seconds / 3600;
        seconds -= hours * 3600;

        long minutes = seconds / 60;
        seconds -= minutes * 60;

        return atLeastTwoDigitString(hours) + ':' + atLeastTwoDigitString(minutes) + ':' + atLeastTwoDigitString(seconds);
    }

    /**
     * Pads single-digit values to two digits: 0 gives "00", 7 gives "07", and 42 or 125 are
     * returned as they are.
     */
    public static String atLeastTwoDigitString(long seconds) {

        if (seconds == 0)
            return "00";

        if (seconds / 10 == 0)
            return "0" + seconds;

        return String.valueOf(seconds);
    }

	/**
	 * This flag reader and the ones below share one pattern: null context or any exception while
	 * reading gives false.
	 */
	public static boolean useChinaServerList(Context context) {
		if(context == null)
			return false;

		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			return preferences.getBoolean("usechinaserverlist", false);
		} catch (Exception ignore) { }

		return false;
	}

	public static boolean useSmallPackets(Context context) {
		if(context == null)
			return false;

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getBoolean("usesmallpackets", false);
		} catch (Exception ignore) { }

		return false;
	}

    public static boolean unblockLocal(Context context) {
        if(context == null)
            return false;

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("unblockLocal", false);
        } catch (Exception ignore) { }

        return false;
    }

    /**
     * Unlike the other flags, the default is true when the key was never set, but an exception
     * while reading still gives false.
     */
    public static boolean isAutoConnectEnabled(Context context) {
        if(context == null)
            return false;

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("autoconnect", true);
        } catch (Exception ignore) { }

        return false;
    }

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager networkManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = networkManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Returns null both for empty input and for text that fails to parse, so callers cannot tell
	 * the two apart.
	 */
	public static JSONObject stringToJsonObject(String jsonStr) {
		JSONObject json = null;
		if(!TextUtils.isEmpty(jsonStr)) {
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	public static JSONArray stringToJsonArray(String jsonStr) {
		JSONArray jsonArray = null;
		if(!TextUtils.isEmpty(jsonStr)) {
			try {
				jsonArray = new JSONArray(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray;
	}

	public static void saveServerLocationSelectedItemPosition(Context context, int position) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("ac.vpn.androidapp.server_location_selected_item_position", position);
        editor.apply();
	}

	public static void clearServerLocationSelectedItemPosition(Context context) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("ac.vpn.androidapp.server_location_selected_item_position");
		editor.apply();
	}

	/**
	 * -1 means no position has been saved, or it was cleared.
	 */
	public static int getServerLocationSelectedItemPosition(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("ac.vpn.androidapp.server_location_selected_item_position", -1);
	}

	/**
	 * Linear scan with exact, case-sensitive name equality; the first match is returned. Null
	 * servers and servers with empty names are skipped.
	 */
	public static Server getServerByNameAlias(String serverNameAlias, List<Server> servers) {
		if(servers != null && !servers.isEmpty())
			for(Server server : servers)
				if(server != null && !TextUtils.isEmpty(server.getName()) && server.getName().equals(serverNameAlias))
					return server;

		return null;
	}

	/**
	 * Blank or whitespace-only text is ignored, which leaves earlier news and its sync stamp as
	 * they were. A successful save also refreshes the news sync stamp.
	 */
	public static void saveNews(Context context, String newsJSONString) {
		if(context == null || newsJSONString == null || newsJSONString.trim().length() == 0)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(PREFERENCES_KEY_NEWS, newsJSONString);
		editor.apply();
		saveNewsSyncTS(context);
	}

	public static List<NewsAdapter.NewsModel> getSavedNews(Context context) {
		String savedNews = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCES_KEY_NEWS, null);

		return NewsAdapter.NewsModel.extractNews(savedNews);
	}

	private static void saveNewsSyncTS(Context context) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong("ac.vpn.androidapp.last_news_sync_ts", System.currentTimeMillis());
		editor.apply();
	}

	public static void clearNewsSyncTS(Context context) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("ac.vpn.androidapp.last_news_sync_ts");
		editor.apply();
	}

	/**
	 * Same one-day window as automatic server syncs. A missing stamp reads as 0, so the first
	 * check after install or clearNewsSyncNeeded's counterpart clearNewsSyncTS returns true.
	 */
	public static boolean isNewsSyncNeeded(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSyncTs = prefs.getLong("ac.vpn.androidapp.last_news_sync_ts", 0);
		long diff = Math.abs(System.currentTimeMillis() - lastSyncTs);

		if(diff > DateUtils.DAY_IN_MILLIS)
			return true;

		return false;
	}

	public static void setTheme(Context context, int theme) {
		if(context == null)
			return;

		// only 1 (light) and 2 (dark) are valid, anything else falls back to dark
		if(theme != 1 && theme != 2)
			theme = 2;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putInt("theme", theme);
		editor.apply();
	}

	/**
	 * Applies the same 1-or-2 rule as setTheme, so a bad stored value or a null context reads as
	 * 2.
	 */
	public static int getTheme(Context context) {
		if(context == null)
			return 2;

		int savedTheme = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("theme", 2);
		if(savedTheme != 1 && savedTheme != 2)
			savedTheme = 2;

		return savedTheme;
	}

	/**
	 * Each part is written only when it is non-null, so a null argument leaves that part's earlier
	 * value in place. The protocol and port are joined with a dash: ("tcp", 443) is stored as
	 * "tcp-443".
	 */
	public static void saveTmpConnectData(Context context, Server server, OpenVpnType openVpnType, Map.Entry<String, Integer> protocolPort, DnsFilter dnsFilter) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if(server != null)
			editor.putString(CommonUtilities.PREFERENCES_TMP_SELECTED_SERVER, server.toJSONString());

		if(openVpnType != null)
			editor.putInt(CommonUtilities.PREFERENCES_TMP_SELECTED_OPEN_VPN_TYPE, openVpnType.getId());

		if(dnsFilter != null)
			editor.putString(CommonUtilities.PREFERENCES_TMP_SELECTED_DNS_FILTER, dnsFilter.toJSONString());

		if(protocolPort != null && protocolPort.getKey() != null && protocolPort.getValue() != null)
			editor.putString(CommonUtilities.PREFERENCES_TMP_SELECTED_PROTOCOL_PORT, protocolPort.getKey() + "-" + String.valueOf(protocolPort.getValue()));

		editor.apply();
	}

	public static void clearTmpConnectData(Context context) {
		if(context == null)
			return;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(CommonUtilities.PREFERENCES_TMP_SELECTED_SERVER);
		editor.remove(CommonUtilities.PREFERENCES_TMP_SELECTED_OPEN_VPN_TYPE);
		editor.remove(CommonUtilities.PREFERENCES_TMP_SELECTED_PROTOCOL_PORT);
		editor.remove(CommonUtilities.PREFERENCES_TMP_SELECTED_DNS_FILTER);
		editor.apply();
	}

	/**
	 * Rebuilds the server from the JSON written by saveTmpConnectData; text that doesn't parse
	 * gives null.
	 */
	public static Server getTmpServer(Context context) {
		if(context == null)
			return null;

		String serverJSONString = PreferenceManager.getDefaultSharedPreferences(context).getString(CommonUtilities.PREFERENCES_TMP_SELECTED_SERVER, null);
		if(serverJSONString == null)
			return null;

		try {
			return new Server(new JSONObject(serverJSONString));
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}

		return null;
	}

	/**
	 * When no type was saved, -1 is passed to findById.
	 */
	public static OpenVpnType getTmpOpenVpnType(Context context) {
		return (context == null ? null : OpenVpnType.findById(PreferenceManager.getDefaultSharedPreferences(context).getInt(CommonUtilities.PREFERENCES_TMP_SELECTED_OPEN_VPN_TYPE, -1)));
	}

	/**
	 * Reverses the "protocol-port" encoding: "tcp-443" gives ("tcp", 443). It needs exactly two
	 * parts, so a protocol that itself contains a dash, or a port that isn't an integer, gives
	 * null.
	 */
	public static Map.Entry<String, Integer> getTmpProtocolPort(Context context) {
		if(context == null)
			return null;

		String protocolPort = PreferenceManager.getDefaultSharedPreferences(context).getString(CommonUtilities.PREFERENCES_TMP_SELECTED_PROTOCOL_PORT, null);
		if(protocolPort == null)
			return null;

		String [] protocolPortSplit = protocolPort.split("-");
		if(protocolPortSplit != null && protocolPortSplit.length == 2) {
			try {
				return new AbstractMap.SimpleEntry<String, Integer>(protocolPortSplit[0], Integer.parseInt(protocolPortSplit[1]));
			} catch (NumberFormatException nfe) { }
		}

		return null;
	}

	public static DnsFilter getTmpDnsFilter(Context context) {
		return (context == null ? null : DnsFilter.from(PreferenceManager.getDefaultSharedPreferences(context).getString(CommonUtilities.PREFERENCES_TMP_SELECTED_DNS_FILTER, null)));
	}

	public static boolean useProtocolPortInConnectTab(Context context) {
		if(context == null)
			return false;

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getBoolean("useprotocolportinconnecttab", false);
		} catch (Exception ignore) { }

		return false;
	}

	/**
	 * firstInstallTime and lastUpdateTime are equal until an update is installed, so a difference
	 * means the app was updated. If the package lookup fails the result is false.
	 */
	public static boolean isInstallFromUpdate(Context context) {
		boolean fromUpdate = false;
		try {
			if (context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime !=
					context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).lastUpdateTime)
				fromUpdate = true;
		} catch (PackageManager.NameNotFoundException e) { }

		return fromUpdate;
	}

	/**
	 * -1 when no version has been recorded or the context is null; recordVersion stores the
	 * current versionCode.
	 */
	public static int getRecordedVersion(Context context) {
		if(context == null)
			return -1;

		return PreferenceManager.getDefaultSharedPreferences(context).getInt("ac.vpn.androidapp.last_app_version_code", -1);
	}

	public static void recordVersion(Context context) {
		if(context == null)
			return;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ac.vpn.androidapp.last_app_version_code", versionCode).apply();
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			nameNotFoundException.printStackTrace();
		}
	}

	/**
	 * When the flag was never stored, the default is computed live from isInstallFromUpdate; a
	 * null context gives true.
	 */
	public static boolean shouldClearServersSyncTsIfInstallFromUpdate(Context context) {
		if(context == null)
			return true;

		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ac.vpn.androidapp.should_clear_servers_sync_ts_if_install_from_update", isInstallFromUpdate(context));
	}

	public static void setShouldClearServersSyncTsIfInstallFromUpdate(Context context, boolean shouldClear) {
		if(context == null)
			return;

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ac.vpn.androidapp.should_clear_servers_sync_ts_if_install_from_update", shouldClear).apply();
	}

	public static void saveLastSeenNewsId(Context context, int lastSeenNewsId) {
		if(context == null)
			return;

		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ac.vpn.androidapp.last_seen_news_id", lastSeenNewsId).apply();
	}

	public static void clearLastSeenNewsId(Context context) {
		if(context == null)
			return;

		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("ac.vpn.androidapp.last_seen_news_id").apply();
	}

	/**
	 * -1 means no news id was seen or it was cleared.
	 */
	public static int getLastSeenNewsId(Context context) {
		return (context == null ? -1 : PreferenceManager.getDefaultSharedPreferences(context).getInt("ac.vpn.androidapp.last_seen_news_id", -1));
	}

	public static void saveLastKnownLocationInfo(Context context, String locationInfo) {
		synchronized (LAST_KNOWN_LOCATION_LOCK) {
			if (context == null)
				return;

			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ac.vpn.androidapp.last_known_location_info", locationInfo).apply();
		}
	}

	/**
	 * Nothing stored or unparsable text gives a null JSON object. Any exception the Connection
	 * constructor throws, for that or any other input, is turned into a null result.
	 */
	public static Connection getLastKnownLocationInfo(Context context) {
		synchronized (LAST_KNOWN_LOCATION_LOCK) {
			if(context == null)
				return null;

			String locationInfoJsonStr = (context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString("ac.vpn.androidapp.last_known_location_info", null));
			JSONObject locationInfoJson = stringToJsonObject(locationInfoJsonStr);
			try {
				return new Connection(locationInfoJson);
			} catch (Exception exception) {
				return null;
			}
		}
	}

	public static void clearLastKnownLocationInfo(Context context) {
		synchronized (LAST_KNOWN_LOCATION_LOCK) {
			if (context == null)
				return;

			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("ac.vpn.androidapp.last_known_location_info").apply();
		}
	}

	public static void setProgressWhileComputingLocationInfoHidden(Context context, boolean hidden) {
		synchronized (COMPUTING_LOCATION_INFO_PROGRESS_LOCK) {
			if (context == null)
				return;

			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ac.vpn.androidapp.hide_progress_while_computing_location_info", hidden).apply();
		}
	}

	/**
	 * Uses its own lock, separate from the location-info lock, so these calls never wait on
	 * location reads or writes.
	 */
	public static boolean isProgressWhileComputingLocationInfoHidden(Context context) {
		synchronized (COMPUTING_LOCATION_INFO_PROGRESS_LOCK) {
			return (context == null ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ac.vpn.androidapp.hide_progress_while_computing_location_info", false));
		}
	}

	/**
	 * Truncates toward zero. Example: 10 dp at density 2.0 (320 dpi) gives 20 px. If reading the
	 * display metrics throws, the fallback multiplies by 2, which assumes that same density.
	 */
	public static int dpToPx(Context context, float dp) {
		try {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		} catch (Exception e) {
			e.printStackTrace();
			return (int) (dp * 2.0F);
		}
	}

	/**
	 * 160 dpi is the baseline density where 1 dp equals 1 px. Example: 30 px at 480 dpi is 30 / 3
	 * = 10 dp.
	 */
	public static float pxToDp(Context context, float px) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return px / (dm.densityDpi / 160f);
	}

	public static boolean isRunningOnTv(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * Android N and later use the settings action; older versions use the legacy one. Checking
	 * resolveActivity first means a device with no handler shows a toast instead of throwing
	 * ActivityNotFoundException. The fragment starts the activity, while the context is used for
	 * the lookup and the toast.
	 */
	public static void openVpnSettings(Context context, Fragment fragment) {
		String intentAction = "android.net.vpn.SETTINGS";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			intentAction = "android.settings.VPN_SETTINGS";

		Intent vpnSettingsIntent = new Intent(intentAction);
		vpnSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (vpnSettingsIntent.resolveActivity(context.getPackageManager()) != null)
			fragment.startActivity(vpnSettingsIntent);
		else
			Toast.makeText(context, context.getString(R.string.no_handler_for_vpn_settings), Toast.LENGTH_LONG).show();
	}

	/**
	 * @param hostName host domain or ip to ping
	 * @param totalPings number of requests to be sent.
	 * @return ping results log as string
	 */
	public static String ping(final String hostName, final int totalPings) throws IOException {
		try {
			// Locale.US keeps the count in ASCII digits whatever the device locale is. -c limits
			// the number of requests, and -q prints only the summary.
			final Process process = Runtime.getRuntime().exec(String.format(Locale.US, "/system/bin/ping -c %d -q %s", totalPings, hostName));
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			char [] buffer = new char[4096];
			StringBuilder output = new StringBuilder();
			int actualLength;

			// Blocks until ping closes its output, which happens when it finishes. read returns -1
			// at end of stream, which ends the loop.
			while((actualLength = reader.read(buffer)) > 0)
				output.append(buffer, 0, actualLength);

			reader.close();

			return output.toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Pairs with getTheme's values: 1 gives the light dialog style, and 2 or any other value gives
	 * the dark one.
	 */
	public static int getDialogTheme(int appTheme) {
		switch (appTheme) {
			case 1:
				return R.style.AppTheme_Light_Dialog;

			default:
				return R.style.AppTheme_Dark_Dialog;
		}
	}
}
