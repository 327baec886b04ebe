/*
 * Covers the TV splash screen against ApiStub. With stub data it saves servers and news, finishes
 * and starts the main screen, whose rows are then checked; with a missing data directory its sync
 * error shows and Exit closes it. load advances the activity through its timing and returns the
 * activity it started, or null.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ApiStub;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvLoadingActivityTest {

    /** Runs the splash screen's requests, its 1.5 s minimum and the wait of its thread; returns what it started. */
    private static Intent load(TvLoadingActivity loading) throws Exception {
        // Answers the requests the splash screen sent during setup.
        ApiStub.runRequests();
        // Advances the main looper past the splash screen's 1.5 s minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Polls for up to 5 s of real time, idling the main looper every 20 ms, until the screen
        // is finishing or shows the error fragment. A timeout does not fail the loop, so a screen
        // that stays up is caught by the caller's assertions.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (loading.isFinishing() || loading.getSupportFragmentManager().findFragmentById(R.id.flErrorFragment) != null) {
                break;
            }
        }
        // Takes the next started activity off the queue; the result is null when the screen
        // started none.
        return shadowOf(loading).getNextStartedActivity();
    }

    @Test
    public void syncedListsOpenTheMainRows() throws Exception {
        try (ApiStub api = new ApiStub(Paths.get("stubs/data"))) {
            TvLoadingActivity loading = Robolectric.buildActivity(TvLoadingActivity.class).setup().get();
            Intent main = load(loading);
            assertTrue(loading.isFinishing());
            assertFalse(TvCommonUtilities.getSavedServers(loading, true).isEmpty());
            assertFalse(CommonUtilities.getSavedNews(loading).isEmpty());

            // The main activity is built from the intent the splash screen started.
            TvMainActivity home = Robolectric.buildActivity(TvMainActivity.class, main).setup().get();
            ObjectAdapter rows = ((BrowseSupportFragment) home.getSupportFragmentManager()
                    .findFragmentById(R.id.main_browse_fragment)).getAdapter();
            // A separator follows every header, so the expected string ends with a semicolon.
            StringBuilder headers = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                headers.append(((ListRow) rows.get(i)).getHeaderItem().getName()).append(';');
            }
            assertEquals("Connect;Preferences;Advanced;News;Help;", headers.toString());
        }
    }

    @Test
    public void withTheApiFailingTheSyncErrorShowsAndExitCloses() throws Exception {
        // The data directory does not exist, so every request fails.
        try (ApiStub api = new ApiStub(Paths.get("target/no-api-data"))) {
            TvLoadingActivity loading = Robolectric.buildActivity(TvLoadingActivity.class).setup().get();
            assertNull(load(loading));

            TextView exit = loading.findViewById(R.id.button);
            assertEquals("Exit", exit.getText().toString());
            exit.performClick();
            assertTrue(loading.isFinishing());
        }
    }
}
