/*
 * Robolectric tests of the server locations screen, driven through its real views: each test first
 * writes a server list with CommonUtilities.saveServers, then opens the activity with an optional
 * shown server in the intent extra. The list's filter publishes on its own thread, so settle
 * alternates real sleeps with main-looper idling before any count is read. row finds a visible row
 * by its "country, city" text and fails the test when none matches, so calls to it double as
 * assertions. servers sums children over every group, so it counts server rows and not group
 * headers.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ApiStub;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerLocationsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Parses the JSON, stores it as the saved server list and returns the parsed array, so tests
     * can build Server objects from its entries by index.
     */
    private JSONArray saveServers(String json) throws Exception {
        JSONArray servers = new JSONArray(json);
        CommonUtilities.saveServers(app, servers);
        return servers;
    }

    /** Opens the screen as the Connect tab does, with the server it shows. */
    private ServerLocationsActivity open(Server shown) {
        Intent intent = new Intent(app, ServerLocationsActivity.class).putExtra("ac.vpn.androidapp.server", shown);
        // setup takes the activity through create, start and resume, so its views are laid out
        // before the test looks them up.
        return Robolectric.buildActivity(ServerLocationsActivity.class, intent).setup().get();
    }

    /** Lets the list's filter (on its own thread) publish. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 30 ms real sleep plus 100 ms of simulated main-looper time: about 300 ms
        // of wall time and 1 s of looper time, enough for a filter result from the worker thread
        // to land and be applied.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static View row(ExpandableListView list, String text) {
        // Only children the list has currently laid out are scanned, so a row outside the visible
        // area is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textX1);
            // Group header rows have no R.id.textX1 view, hence the null check.
            if (name != null && name.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Reads the counts from the adapter, so the result does not depend on which groups are
     * expanded or drawn.
     */
    private static int servers(ExpandableListAdapter adapter) {
        int count = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            count += adapter.getChildrenCount(g);
        }
        return count;
    }

    @Test
    public void starredServerIsListedUnderFavsAndPickReturnsIt() throws Exception {
        // The shown server is the first saved entry, and the first group reads "Asia".
        JSONArray saved = saveServers(new String(Files.readAllBytes(Paths.get("stubs/data/servers.json"))));
        ServerLocationsActivity activity = open(new Server(saved.getJSONObject(0)));
        ExpandableListView list = activity.findViewById(R.id.exlvLocations);
        assertEquals("Asia", list.getExpandableListAdapter().getGroup(0));

        // Clicking the star on the Toronto row marks it as a favourite; after the second tab is
        // selected and the filter settles, exactly one server remains listed.
        row(list, "Canada, Toronto").findViewById(R.id.ivFav).performClick();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        assertEquals(1, servers(list.getExpandableListAdapter()));

        // Picking the row sets the result to SERVER_SELECTED_RESULT_CODE, with the chosen server
        // parcelled under the same extra key that opened the screen.
        View toronto = row(list, "Canada, Toronto");
        list.performItemClick(toronto, list.getPositionForView(toronto), 0);
        assertEquals(ServerLocationsActivity.SERVER_SELECTED_RESULT_CODE, shadowOf(activity).getResultCode());
        Server picked = shadowOf(activity).getResultIntent().getParcelableExtra("ac.vpn.androidapp.server");
        assertEquals("ca1", picked.getName());
    }

    @Test
    public void refreshOnFavsListsOnlyTheFavourites() throws Exception {
        JSONArray saved = saveServers(new String(Files.readAllBytes(Paths.get("stubs/data/servers.json"))));
        // Entries 2 and 5 of the saved list are stored as favourites before the screen opens, so
        // the favourites tab has exactly these two to show.
        CommonUtilities.setFavoriteServers(app, new HashSet<>(Arrays.asList(
                new Server(saved.getJSONObject(2)), new Server(saved.getJSONObject(5)))));
        try (ApiStub stub = new ApiStub(Paths.get("stubs/data"))) {
            ServerLocationsActivity activity = open(null);
            ExpandableListView list = activity.findViewById(R.id.exlvLocations);
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
            settle();
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            // The refresh menu action issues one API request, answered from stubs/data; after
            // settling, the favourites tab still lists only the two starred servers, each found by
            // name.
            assertEquals(1, ApiStub.runRequests());
            settle();
            assertEquals(2, servers(list.getExpandableListAdapter()));
            row(list, "Canada, Toronto");
            row(list, "Germany, Frankfurt");
        }
    }

    @Test
    public void serversOfOneCityAreEachListedAndAnUnknownCountryShowsTheUnknownFlag() throws Exception {
        // Two servers share New York and the third names a country with no known flag; all three
        // rows must appear.
        saveServers("[{\"h\":\"127.0.0.11\",\"n\":\"us1\",\"l\":\"New York\",\"c\":\"United States\",\"z\":\"North America\"},"
                + "{\"h\":\"127.0.0.15\",\"n\":\"us5\",\"l\":\"New York\",\"c\":\"United States\",\"z\":\"North America\"},"
                + "{\"h\":\"127.0.0.61\",\"n\":\"zz1\",\"l\":\"Nowhere\",\"c\":\"Atlantis\",\"z\":\"North America\"}]");
        ExpandableListView list = open(null).findViewById(R.id.exlvLocations);
        settle();
        assertEquals(3, servers(list.getExpandableListAdapter()));
        // The cast fails if the flag is not a RoundedBitmapDrawable, and the bitmap check shows
        // that an image was drawn for the unknown country.
        ImageView flag = row(list, "Atlantis, Nowhere").findViewById(R.id.ivPrimaryFlag);
        assertNotNull(((RoundedBitmapDrawable) flag.getDrawable()).getBitmap());
    }

    @Test
    public void serversWithoutACountryCityOrNameAreListedAndAServerIsKnownByItsName() throws Exception {
        // The entries lack, in turn, nothing, the city, the country and the name; the screen opens
        // showing the nameless one, and all four must still be listed.
        JSONArray saved = saveServers("[{\"h\":\"127.0.0.11\",\"n\":\"us1\",\"l\":\"New York\",\"c\":\"United States\",\"z\":\"Europe\"},"
                + "{\"h\":\"127.0.0.12\",\"n\":\"us2\",\"c\":\"United States\",\"z\":\"Europe\"},"
                + "{\"h\":\"127.0.0.13\",\"n\":\"xx1\",\"l\":\"Nowhere\",\"z\":\"Europe\"},"
                + "{\"h\":\"127.0.0.14\",\"l\":\"New York\",\"c\":\"United States\",\"z\":\"Europe\"}]");
        ExpandableListView list = open(new Server(saved.getJSONObject(3))).findViewById(R.id.exlvLocations);
        settle();
        assertEquals(4, servers(list.getExpandableListAdapter()));
        // the same server after its host moved
        Server moved = new Server(new JSONObject("{\"h\":\"127.0.0.99\",\"n\":\"us1\"}"));
        // A HashSet lookup needs hashCode and equals to agree, and here they match a saved Server
        // by name alone: "us1" is found although its host differs from the saved one.
        assertTrue(new HashSet<>(CommonUtilities.getSavedServers(app)).contains(moved));
    }
}
