/*
 * Drives TvServerLocationsActivity under Robolectric, with ApiStub answering from the files under
 * stubs/data. One test enters through TvMainScreen's server card, picks a grid card, hands the
 * activity's result back to the main screen and reads the saved VPN profile. The other opens the
 * screen through open() and toggles the favourites filter before and after starring a server from
 * its long-press menu. The counts asserted on ApiStub.runRequests() pin how many requests the
 * screen sends at each step.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.cards.views.ServerCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.utils.ApiStub;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvServerLocationsActivityTest {

    @Test
    public void aServerPickedFromItsGridReachesTheProfile() throws Exception {
        try (ApiStub stub = new ApiStub(Paths.get("stubs/data"))) {
            TvMainScreen main = new TvMainScreen();
            // The started Intent keeps the extras TvMainFragment set, and the same Intent is later
            // passed to answer() as the request it replies to.
            Intent request = main.click(Card.Type.SERVER);
            TvServerLocationsActivity activity = Robolectric.buildActivity(TvServerLocationsActivity.class, request).setup().get();
            // Setup queues the server sync; running it here lets the grid fill before its children
            // are read.
            ApiStub.runRequests();

            VerticalGridView grid = find(activity.findViewById(R.id.flServersFragment), VerticalGridView.class);
            // The third laid-out card is the one the other test shows to be Toronto, so the alias
            // and host asserted below must match it in servers.json.
            find(grid.getChildAt(2), ServerCardView.class).performClick();
            // Delivers this activity's result code and intent to the main activity and idles the
            // looper, so the profile is written before it is read.
            main.answer(request, activity);
            VpnProfile profile = ProfileHelper.getExistingVpnProfile(activity);
            assertEquals("ca1", profile.mServerNameAlias);
            assertEquals("127.0.0.13", profile.mServerName);
        }
    }

    @Test
    public void favouritesOnlyShowsTheStarredServersOrTheMissingFavouritesScreen() throws Exception {
        try (ApiStub stub = new ApiStub(Paths.get("stubs/data"))) {
            TvServerLocationsActivity activity = open();
            View favouritesOnly = activity.findViewById(R.id.main_container);
            CheckBox box = activity.findViewById(R.id.show_fav_only);
            assertEquals("All servers", box.getText());

            // No favourites are saved yet, so toggling leaves the box unchecked and shows the
            // missing-favourites screen instead of an empty grid.
            favouritesOnly.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(box.isChecked());
            Fragment missing = activity.getSupportFragmentManager().findFragmentById(R.id.flMissingFavoritesFragment);
            assertTrue(missing.isVisible());
            ((TextView) missing.getView().findViewById(R.id.button)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(missing.isVisible());

            // long press on Toronto, then "Add to favourites" in its menu
            ServerCardView toronto = find(find(activity.findViewById(R.id.flServersFragment), VerticalGridView.class).getChildAt(2), ServerCardView.class);
            // The long press opens a popup menu; the application's shadow exposes the latest popup
            // so its list can be clicked directly.
            toronto.performLongClick();
            ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            assertEquals("Add to favourites", ((MenuItem) menu.getAdapter().getItem(0)).getTitle());
            menu.performItemClick(null, 0, 0);
            assertTrue(((CheckBox) toronto.findViewById(R.id.cbFav)).isChecked());

            // With one starred server, the toggle now switches the label and the grid shrinks to
            // that single card.
            favouritesOnly.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Favourites only", box.getText());
            VerticalGridView grid = find(activity.findViewById(R.id.flServersFragment), VerticalGridView.class);
            assertEquals(1, grid.getChildCount());
            assertEquals("Canada, Toronto", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText());
        }
    }

    /** Opens the screen as TvMainFragment does for the server card (with the profile's server) and lets it sync. */
    private static TvServerLocationsActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saves the list first, so getDefaultServer has servers to pick the extra's value from.
        TvCommonUtilities.saveServers(app, TvCommonUtilities.stringToJsonArray(new String(Files.readAllBytes(Paths.get("stubs/data/servers.json"))), true), false);
        Intent intent = new Intent(app, TvServerLocationsActivity.class)
                .putExtra("ac.vpn.androidapp.server", TvCommonUtilities.getDefaultServer(app, false));
        TvServerLocationsActivity activity = Robolectric.buildActivity(TvServerLocationsActivity.class, intent).setup().get();
        // Exactly one request is sent on setup; idling afterwards applies its answer to the grid.
        assertEquals(1, ApiStub.runRequests());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first, pre-order search returning the first shown instance of the class, or null if
     * none is found. Callers dereference the result directly, so a miss fails with a
     * NullPointerException.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
