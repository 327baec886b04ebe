/*
 * Stand-in for the VPN engine's profile store, written from this app's callers. Profiles live in
 * the app's storage: each one serialized in its own file, the list of kept UUIDs, the
 * connect-on-boot profile and the profile the engine runs in the default SharedPreferences.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ac.vpn.androidapp.VpnProfile;

/**
 * Keeps profiles in memory, keyed by UUID in insertion order, and fills them once per application
 * context from the serialized files whose UUIDs are listed in the default preferences. addProfile
 * changes only memory, while saveProfile writes one profile's file and saveProfileList writes the
 * UUID list, so a new profile needs both calls to be loaded again in a new process. removeProfile
 * saves the list and deletes the file itself.
 */
public class ProfileManager {

    /** Default-preferences key of the UUID of the profile the engine runs; gone when it stops. */
    private static final String LAST_CONNECTED_PROFILE = "engine.connected_profile_uuid";
    private static final String CONNECT_ON_BOOT_PROFILE = "engine.connect_on_boot_profile_uuid";
    private static final String PROFILE_LIST = "engine.profile_uuids";

    private static ProfileManager sInstance;

    private final Context mContext;
    private final Map<String, VpnProfile> mProfiles = new LinkedHashMap<>();

    private ProfileManager(Context appContext) {
        mContext = appContext;
        for (String uuid : prefs(appContext).getStringSet(PROFILE_LIST, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(appContext, uuid)))) {
                mProfiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /** One store per application, loaded from its storage the first time. */
    public static synchronized ProfileManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new ProfileManager(appContext);
        }
        return sInstance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).mProfiles.get(uuid);
    }

    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUID().toString(), profile);
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(PROFILE_LIST, new HashSet<>(mProfiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        mProfiles.remove(uuid);
        saveProfileList(context);
        profileFile(context, uuid).delete();
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : mProfiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public static VpnProfile getConnectOnBootProfile(Context context) {
        return get(context, prefs(context).getString(CONNECT_ON_BOOT_PROFILE, null));
    }

    public static void setConnectOnBootProfile(Context context, VpnProfile profile) {
        putUuid(context, CONNECT_ON_BOOT_PROFILE, profile);
    }

    /** Marks the profile the engine runs, or none with null. */
    static void setConnectedProfile(Context context, VpnProfile profile) {
        putUuid(context, LAST_CONNECTED_PROFILE, profile);
    }

    private static void putUuid(Context context, String key, VpnProfile profile) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (profile == null) {
            editor.remove(key);
        } else {
            editor.putString(key, profile.getUUID().toString());
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getDir("vpn_profiles", Context.MODE_PRIVATE), uuid + ".profile");
    }
}
