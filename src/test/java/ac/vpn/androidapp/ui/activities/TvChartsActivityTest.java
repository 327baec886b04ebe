/*
 * Feeds byte counts into VpnStatus, reads the speed line on the TV charts screen, then toggles the
 * log scale by clicking the main container. updateByteCount is not public, so the test opens it
 * with reflection.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvChartsActivityTest {

    @Test
    public void theChartsTitleFollowsTheEnginesByteCountsAndKeepsTheLogScale() throws Exception {
        // the intent TvMainFragment sends for the charts card
        ActivityController<TvChartsActivity> controller = Robolectric.buildActivity(TvChartsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TvChartsActivity.class)).setup();
        TvChartsActivity activity = controller.get();

        // the engine's counts (totals, every 2 s; the stand-in's tunnel moves no bytes, so the test reports them)
        Method count = VpnStatus.class.getDeclaredMethod("updateByteCount", long.class, long.class);
        count.setAccessible(true);
        // The counts are totals, so starting at zero makes the next call's totals equal to the
        // traffic since this one.
        count.invoke(null, 0L, 0L);
        // 250,000 bytes in over 2 s is 250,000 × 8 / 2 = 1,000,000 bit/s, shown as 1.0 Mbit/s;
        // 25,000 bytes out gives 100,000 bit/s, shown as 100.0 kbit/s.
        count.invoke(null, 250_000L, 25_000L);
        // Idling delivers the status update to the activity on the main thread before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download 1.0 Mbit/s   Upload 100.0 kbit/s", ((TextView) activity.findViewById(R.id.speedStatus)).getText().toString());

        activity.findViewById(R.id.main_container).performClick();
        // The choice persists in the activity's private preferences under "useLogGraph".
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("useLogGraph", false));
        // Tearing the activity down runs its pause, stop and destroy callbacks.
        controller.pause().stop().destroy();
    }
}
