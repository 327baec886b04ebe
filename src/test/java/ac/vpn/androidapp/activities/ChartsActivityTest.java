/*
 * Checks that ChartsActivity's chart redraws from VpnStatus byte counts. topPixels draws the chart
 * into a bitmap with native graphics and counts pixels of one colour in the top quarter of its
 * right half. The test calls VpnStatus's private updateByteCount by reflection with three rising
 * totals, idles the main looper, and then expects download-coloured pixels in that region and no
 * upload-coloured ones.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsActivityTest {

    /** Pixels of the colour in the top quarter of the chart, where the highest speed is drawn. */
    private static int topPixels(View chart, int color) {
        // Draws at the view's laid-out size; a chart with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight() / 4; y++) {
            // Only the right half of the top quarter is scanned: a 400×200 chart gives x 200 to
            // 399 and y 0 to 49.
            for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void chartFollowsTheEngineByteCounts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ChartsActivity activity = Robolectric.buildActivity(ChartsActivity.class, intent).setup().get();
        View chart = ((ViewGroup) activity.findViewById(R.id.flChart)).getChildAt(0);
        int download = ContextCompat.getColor(activity, R.color.blue);
        int upload = ContextCompat.getColor(activity, R.color.orange);
        assertEquals(0, topPixels(chart, download));

        // The engine's counts (totals; the stand-in's tunnel moves no bytes, so the test reports them).
        Method count = VpnStatus.class.getDeclaredMethod("updateByteCount", long.class, long.class);
        count.setAccessible(true);
        count.invoke(null, 0L, 0L);
        // The totals rise by 200,000 down and 100,000 up, then by 4,000,000 down and 100,000 up;
        // only the download jump is expected to reach the top quarter.
        count.invoke(null, 200_000L, 100_000L);
        count.invoke(null, 4_200_000L, 200_000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topPixels(chart, download) > 0);
        assertEquals(0, topPixels(chart, upload));

        // Finishing and idling lets the activity end inside the test.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
