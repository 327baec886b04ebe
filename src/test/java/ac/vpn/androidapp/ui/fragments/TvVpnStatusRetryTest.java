package ac.vpn.androidapp.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.ui.activities.TvWizardActivity;
import ac.vpn.androidapp.utils.ApiStub;

import android.content.Intent;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VPN status step's location lookup (RetryPolicy 3 retries, 2 s, x2) against a failing API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvVpnStatusRetryTest {
    private static final long ACTION_LOCATION_ID = 20;
    private static final long ACTION_IP_ADDRESS_ID = 30;

    @Test
    public void failedLookupsAreRetriedWithBackoffUntilTheServerAnswers() throws Exception {
        Path data = Files.createTempDirectory("api-data");
        try (ApiStub stub = new ApiStub(data)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvWizardActivity.class)
                    .putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.VPN_STATUS);
            TvWizardActivity activity = Robolectric.buildActivity(TvWizardActivity.class, intent).setup().get();
            GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());

            // one lookup when the view is made, one 500 ms after the engine reports "not connected"; both fail
            assertEquals(1, ApiStub.runRequests());
            assertEquals(1, after(500));
            // the shared receiver retries after 2 s, then 4 s, then 8 s; the fourth failure gives up and resets
            assertEquals(0, after(1499));
            assertEquals(1, after(1));
            assertEquals(1, after(2500));
            assertEquals("-", step.findActionById(ACTION_LOCATION_ID).getDescription());

            Files.copy(Paths.get("stubs/data/lookup.tsv"), data.resolve("lookup.tsv"));
            assertEquals(0, after(5499));
            assertEquals(1, after(1));
            after(100);
            assertEquals("Local network, This machine", step.findActionById(ACTION_LOCATION_ID).getDescription());
            assertEquals("127.0.0.1", step.findActionById(ACTION_IP_ADDRESS_ID).getDescription());
        } finally {
            Files.deleteIfExists(data.resolve("lookup.tsv"));
            Files.delete(data);
        }
    }

    /** Lets the given time pass on the main thread, then runs the requests sent meanwhile. */
    private static int after(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return ApiStub.runRequests();
    }
}
