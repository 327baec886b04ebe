package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.VpnProfile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The TV app's saved data: two server lists, the standard one under {@link CommonUtilities#PREFERENCES_KEY_SERVERS}
 * (where favourites are looked up) and the China-optimised one under its own key, and the news cards seen.
 */
public final class TvCommonUtilities {

    public static final String PREFERENCES_KEY_CHINA_SERVERS = "ac.vpn.androidapp.PREFERENCES_KEY_CHINA_SERVERS";

    private TvCommonUtilities() {
    }

    private static String serversKey(boolean forChina) {
        return forChina ? PREFERENCES_KEY_CHINA_SERVERS : CommonUtilities.PREFERENCES_KEY_SERVERS;
    }

    /** @return the saved list, empty when none is saved */
    public static ArrayList<Server> getSavedServers(Context context, boolean forChina) {
        String servers = PreferenceManager.getDefaultSharedPreferences(context).getString(serversKey(forChina), null);
        return CommonUtilities.parseServers(stringToJsonArray(servers, false));
    }

    public static void saveServers(Context context, JSONArray servers, boolean forChina) {
        if (context == null || servers == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(serversKey(forChina), servers.toString());
        if (forChina) {
            editor.putLong(TvConstants.LAST_CHINA_SERVERS_SYNC_TS_PREFS_KEY, System.currentTimeMillis()).apply();
        } else {
            editor.apply();
            CommonUtilities.saveServersSyncTS(context);
        }
    }

    public static void clearServersSyncTS(Context context, boolean forChina) {
        if (forChina) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(TvConstants.LAST_CHINA_SERVERS_SYNC_TS_PREFS_KEY).apply();
        } else {
            CommonUtilities.clearServersSyncTS(context);
        }
    }

    /** @return the array, or null for no or bad JSON, logged when logErrors */
    public static JSONArray stringToJsonArray(String jsonStr, boolean logErrors) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            if (logErrors) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /** @return the first saved server, or null */
    public static Server getDefaultServer(Context context, boolean forChina) {
        List<Server> servers = getSavedServers(context, forChina);
        return servers.isEmpty() ? null : servers.get(0);
    }

    /** @return the saved server that the profile connects to, else the default one */
    public static Server getServerFromVpnProfile(Context context, VpnProfile profile, boolean forChina) {
        Server server = profile != null ? CommonUtilities.getServerByNameAlias(profile.mServerNameAlias, getSavedServers(context, forChina)) : null;
        return server != null ? server : getDefaultServer(context, forChina);
    }

    /** @return the servers by group (their row header), groups and servers in list order */
    public static LinkedHashMap<String, List<Server>> sortServersIntoMap(List<Server> servers) {
        LinkedHashMap<String, List<Server>> groups = new LinkedHashMap<>();
        for (Server server : servers) {
            if (!groups.containsKey(server.getContinent())) {
                groups.put(server.getContinent(), new ArrayList<Server>());
            }
            groups.get(server.getContinent()).add(server);
        }
        return groups;
    }

    public static int getDialogTheme(int appTheme) {
        return CommonUtilities.getDialogTheme(appTheme);
    }

    public static void openVpnSettings(Context context, Activity activity, Fragment fragment) {
        CommonUtilities.openVpnSettings(context, fragment);
    }

    /** @return one bullet per character, to show a password without its text */
    public static String generatePasswordBulletsString(Context context, int length) {
        StringBuilder bullets = new StringBuilder();
        for (int i = 0; i < length; i++) {
            bullets.append('\u2022');
        }
        return bullets.toString();
    }

    /** Records whether the user lets the app keep the password. */
    public static void checkSavePassword(Activity activity, boolean savePassword) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ac.vpn.androidapp.save_password", savePassword).apply();
    }

    public static void saveSeenNewsId(Context context, int newsId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> seen = new HashSet<>(prefs.getStringSet(TvConstants.SEEN_NEWS_ID, new HashSet<String>()));
        seen.add(String.valueOf(newsId));
        prefs.edit().putStringSet(TvConstants.SEEN_NEWS_ID, seen).apply();
    }

    public static boolean isNewsSeen(Context context, int newsId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(TvConstants.SEEN_NEWS_ID, new HashSet<String>())
                .contains(String.valueOf(newsId));
    }
}
