/*
 * Checks the server list sync of the locations screen against an ApiStub serving a temporary
 * directory. With no servers.json there, the request made at startup fails, a minute of looper
 * time brings no second attempt, and the empty-list message shows. Once the file is copied in, the
 * refresh menu action makes one request and the grouped list appears.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ApiStub;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server list sync (NoRetryRetryPolicy) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerLocationsApiSyncTest {

    @Test
    public void failedSyncIsNotRetriedAndRefreshLoadsTheGroupedList() throws Exception {
        Path data = Files.createTempDirectory("api-data");
        try (ApiStub stub = new ApiStub(data)) {
            ServerLocationsActivity activity = Robolectric.buildActivity(ServerLocationsActivity.class).setup().get();
            // runRequests answers the pending requests and, as the assertions read it, returns how
            // many it ran.
            assertEquals(1, ApiStub.runRequests());
            // One simulated minute gives any delayed retry time to be queued, so zero requests
            // afterwards means none was.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(0, ApiStub.runRequests());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoAvailableServers).getVisibility());

            Files.copy(Paths.get("stubs/data/servers.json"), data.resolve("servers.json"));
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
            assertEquals(1, ApiStub.runRequests());
            ExpandableListView locations = activity.findViewById(R.id.exlvLocations);
            assertEquals(View.VISIBLE, locations.getVisibility());
            // The stub data groups its servers into four regions, the last of them "Double hop".
            assertEquals(4, locations.getExpandableListAdapter().getGroupCount());
            assertEquals("Double hop", locations.getExpandableListAdapter().getGroup(3));
        } finally {
            // The copied file is removed first because Files.delete throws on a non-empty
            // directory.
            Files.deleteIfExists(data.resolve("servers.json"));
            Files.delete(data);
        }
    }
}
