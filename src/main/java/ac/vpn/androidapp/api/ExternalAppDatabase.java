package ac.vpn.androidapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The package names of the other apps the user allowed to control the VPN, kept in the default
 * SharedPreferences.
 */
public class ExternalAppDatabase {

    private static final String PREFERENCES_KEY_ALLOWED_APPS = "ac.vpn.androidapp.allowed_external_apps";

    private final Context mContext;

    public ExternalAppDatabase(Context context) {
        mContext = context;
    }

    /** A copy: callers remove apps while they walk it. */
    public Set<String> getExtAppList() {
        return new HashSet<>(getPreferences().getStringSet(PREFERENCES_KEY_ALLOWED_APPS, new HashSet<String>()));
    }

    public void removeApp(String packageName) {
        Set<String> apps = getExtAppList();
        apps.remove(packageName);
        getPreferences().edit().putStringSet(PREFERENCES_KEY_ALLOWED_APPS, apps).apply();
    }

    public void clearAllApiApps() {
        getPreferences().edit().remove(PREFERENCES_KEY_ALLOWED_APPS).apply();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
