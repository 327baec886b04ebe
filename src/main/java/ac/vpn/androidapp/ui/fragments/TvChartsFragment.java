/*
 * The traffic chart of the phone's ChartsActivity and of the TV's BrandedTvChartsFragment. It inflates
 * tv_fragment_charts and draws, in its flChart area, the download and upload speeds that VpnStatus
 * reports with each byte count, the newest on the right, on a linear or a logarithmic scale. The scale
 * starts from the activity's pref useLogGraph (written by the TV title bar's checkbox). A parent
 * fragment or activity that implements SpeedStatsListener is told the speeds of each new count; the
 * phone's ChartsActivity implements none.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.LinkedList;

/**
 * Listens to VpnStatus only between onResume and onPause. Each count is turned into a download and
 * an upload speed, which are handed to ChartView and, if present, the parent listener, both on the
 * UI thread.
 */
public class TvChartsFragment extends Fragment implements VpnStatus.ByteCountListener {
    /** How many byte counts the chart keeps. */
    private static final int MAX_POINTS = 90;

    /**
     * Receives one line per count: the download label and speed, three spaces, then the upload
     * label and speed.
     */
    public interface SpeedStatsListener {
        void onPublishSpeedStats(String status);
    }

    private SpeedStatsListener speedStatsListener;
    private ChartView chartView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This stays null when no parent implements the interface, and the speed text is then
        // skipped.
        speedStatsListener = FragmentUtils.castToCallbackInterface(this, SpeedStatsListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_fragment_charts, container, false);
        chartView = new ChartView(getActivity());
        // getPreferences reads the hosting activity's own preferences file, so the scale follows
        // that activity's useLogGraph setting.
        chartView.useLogScale = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("useLogGraph", false);
        ((ViewGroup) view.findViewById(R.id.flChart)).addView(chartView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnStatus.addByteCountListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters in onPause, matching the registration in onResume, so no counts arrive while
        // the fragment is paused.
        VpnStatus.removeByteCountListener(this);
        super.onPause();
    }

    /**
     * Before onCreateView there is no chart, and the call does nothing. The view reads the pref
     * when it is made.
     */
    public void setUseLogScale(boolean useLogScale) {
        if (chartView != null) {
            chartView.useLogScale = useLogScale;
            chartView.invalidate();
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // The engine counts every 2 seconds: the deltas halved are bytes per second.
        final long down = diffIn / 2L;
        final long up = diffOut / 2L;
        // A count can arrive after the fragment has left its activity, and it is then dropped.
        if (getActivity() == null) {
            return;
        }
        // Counts may arrive off the UI thread, but the view and the listener must be touched on
        // it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because the fragment may have been removed since
                // the post.
                if (!isAdded() || chartView == null) {
                    return;
                }
                chartView.add(down, up);
                if (speedStatsListener != null) {
                    Resources res = getResources();
                    // For example, diffIn 6000 gives down 3000, which is formatted by
                    // humanReadableByteCount and placed after the download label.
                    speedStatsListener.onPublishSpeedStats(
                            getString(R.string.two_strings_with_space_betwwen, getString(R.string.tv_label_download), OpenVpnService.humanReadableByteCount(down, true, res))
                                    + "   " + getString(R.string.two_strings_with_space_betwwen, getString(R.string.tv_label_upload), OpenVpnService.humanReadableByteCount(up, true, res)));
                }
            }
        });
    }

    /** Download (blue) and upload (orange) speeds as two lines, with their names as the legend. */
    private static class ChartView extends View {
        private final LinkedList<long[]> points = new LinkedList<>();
        private final Paint[] paints = new Paint[2];
        private final String[] names = new String[2];
        private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean useLogScale;

        ChartView(Context context) {
            super(context);
            int[] colors = {ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.orange)};
            for (int i = 0; i < 2; i++) {
                paints[i] = new Paint();
                paints[i].setColor(colors[i]);
                paints[i].setStyle(Paint.Style.STROKE);
                paints[i].setStrokeWidth(CommonUtilities.dpToPx(context, 3));
            }
            names[0] = context.getString(R.string.tv_label_download);
            names[1] = context.getString(R.string.tv_label_upload);
            legendPaint.setTextSize(CommonUtilities.dpToPx(context, 14));
        }

        void add(long down, long up) {
            points.add(new long[]{down, up});
            if (points.size() > MAX_POINTS) {
                // Dropping the oldest entry keeps at most MAX_POINTS, so the chart scrolls left.
                points.removeFirst();
            }
            invalidate();
        }

        private double scale(long value) {
            // The +1 keeps 0 at 0 on the log scale. For example, 999 maps to 3 and 9 maps to 1.
            return useLogScale ? Math.log10(1 + value) : value;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            // Half the stroke width is kept free at the top and bottom so the thick line is not
            // clipped.
            float margin = paints[0].getStrokeWidth() / 2;
            float height = getHeight() - 2 * margin;
            // max starts at 1 so scale(max) is never zero: it is 1 on the linear scale and about
            // 0.301 on the log scale.
            long max = 1;
            for (long[] point : points) {
                max = Math.max(max, Math.max(point[0], point[1]));
            }
            for (int s = 0; s < 2; s++) {
                Path path = new Path();
                // Points are right-aligned. With 30 points, i runs from 60 to 89, so x goes from
                // width*60/89 to the full width.
                int i = MAX_POINTS - points.size();
                for (long[] point : points) {
                    float x = width * i / (MAX_POINTS - 1);
                    // A value equal to max lands at the top margin, and 0 lands at getHeight()
                    // minus margin.
                    float y = getHeight() - margin - (float) (height * scale(point[s]) / scale(max));
                    // The first point starts the path and each later one draws a segment to it.
                    if (i++ == MAX_POINTS - points.size()) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                canvas.drawPath(path, paints[s]);
                legendPaint.setColor(paints[s].getColor());
                // Legend lines are stacked one text height apart, with download on the first line
                // and upload below it.
                canvas.drawText(names[s], 0, legendPaint.getTextSize() * (s + 1), legendPaint);
            }
        }
    }
}
