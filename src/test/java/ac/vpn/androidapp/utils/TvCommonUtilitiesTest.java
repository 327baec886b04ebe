package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ac.vpn.androidapp.VpnProfile;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TvCommonUtilitiesTest {

    private static final String STANDARD = "[{\"h\":\"127.0.0.2\",\"n\":\"us1\",\"l\":\"New York\",\"c\":\"United States\",\"z\":\"North America\"},"
            + "{\"h\":\"127.0.0.3\",\"n\":\"de1\",\"l\":\"Berlin\",\"c\":\"Germany\",\"z\":\"Europe\"},"
            + "{\"h\":\"127.0.0.4\",\"n\":\"ca1\",\"l\":\"Toronto\",\"c\":\"Canada\",\"z\":\"North America\"},"
            + "{\"h\":\"127.0.0.5\",\"n\":\"se1\",\"l\":\"Stockholm\",\"c\":\"Sweden\"}]";
    private static final String CHINA = "[{\"h\":\"127.0.0.6\",\"n\":\"cdnjp1\",\"l\":\"Tokyo\",\"c\":\"Japan\",\"z\":\"China optimized\"}]";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachServerListIsSavedUnderItsOwnKey() {
        assertTrue(TvCommonUtilities.getSavedServers(context, false).isEmpty());
        assertNull(TvCommonUtilities.getDefaultServer(context, true));

        TvCommonUtilities.saveServers(context, TvCommonUtilities.stringToJsonArray(STANDARD, true), false);
        TvCommonUtilities.saveServers(context, TvCommonUtilities.stringToJsonArray(CHINA, true), true);
        TvCommonUtilities.saveServers(context, TvCommonUtilities.stringToJsonArray("<html>", true), false);

        assertEquals(4, TvCommonUtilities.getSavedServers(context, false).size());
        assertEquals("cdnjp1", TvCommonUtilities.getDefaultServer(context, true).getName());
        assertEquals("us1", TvCommonUtilities.getDefaultServer(context, false).getName());
        // The phone's lists and favourites read the standard list.
        assertEquals(TvCommonUtilities.getSavedServers(context, false), CommonUtilities.getSavedServers(context));
        CommonUtilities.setFavoriteServers(context, Collections.singleton(TvCommonUtilities.getSavedServers(context, false).get(1)));
        assertEquals("de1", CommonUtilities.getFavoriteServers(context).iterator().next().getName());

        VpnProfile profile = new VpnProfile("p");
        profile.mServerNameAlias = "de1";
        assertEquals("de1", TvCommonUtilities.getServerFromVpnProfile(context, profile, false).getName());
        assertEquals("cdnjp1", TvCommonUtilities.getServerFromVpnProfile(context, profile, true).getName());
        assertEquals("us1", TvCommonUtilities.getServerFromVpnProfile(context, null, false).getName());
    }

    @Test
    public void syncTimesAreClearedPerList() {
        TvCommonUtilities.saveServers(context, new JSONArray(), false);
        TvCommonUtilities.saveServers(context, new JSONArray(), true);
        TvCommonUtilities.clearServersSyncTS(context, true);
        assertFalse(CommonUtilities.isServersSyncNeeded(context, ServersSyncTriggerType.AUTOMATIC));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(TvConstants.LAST_CHINA_SERVERS_SYNC_TS_PREFS_KEY));
        TvCommonUtilities.clearServersSyncTS(context, false);
        assertTrue(CommonUtilities.isServersSyncNeeded(context, ServersSyncTriggerType.AUTOMATIC));
    }

    @Test
    public void serversAreGroupedByTheirRowHeaderInListOrder() throws Exception {
        Map<String, List<Server>> rows = TvCommonUtilities.sortServersIntoMap(CommonUtilities.parseServers(new JSONArray(STANDARD)));
        assertEquals("[North America, Europe, Other]", rows.keySet().toString());
        assertEquals("ca1", rows.get("North America").get(1).getName());
    }
}
