/*
 * Shows one server as a focusable leanback card with its flag, profile name, a favorite checkbox
 * and an optional latency readout. updateUi fills the views from a ServerCard, then testLatency
 * uses the card's settings and the favorite set to decide whether to measure. When it does,
 * initLatencyThread replaces this view's single latency thread and builds a main-looper handler
 * that switches the latency area between spinner and text. A latency already in the card's cache
 * map is posted straight to that handler instead of starting the thread, and each fresh result is
 * written back into that map.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.ServerCard;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.views.ThemedCheckBox;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;

import java.util.Map;
import java.util.Set;

public class ServerCardView extends BaseCardView {

    private int theme;
    /**
     * The latency thread currently tied to this view; each test interrupts the previous one before
     * replacing it, and the field is never set back to null.
     */
    private Server.LatencyTestThread thread;

    /**
     * When true, a test without a cached value is never started, so only cached latencies are
     * displayed.
     */
    private static final boolean ALWAYS_HIDE_LATENCY_TEST_PROGRESS = false;

    private ServerCardView(Context context) {
        super(context);
    }

    private ServerCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private ServerCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ServerCardView(Context context, int theme, @Nullable View.OnLongClickListener onLongClickListener) {
        super(context, null, R.style.NoBackgroundImageCardViewStyle);
        this.theme = theme;
        LayoutInflater.from(getContext()).inflate(R.layout.card_server, this);

        this.setFocusable(true);
        this.setCardType(CARD_TYPE_INFO_OVER);

        // Set long click listener
        this.setLongClickable(
                onLongClickListener != null
        );
        this.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Resets every part of the card before testing: the label is shown, the value text and spinner
     * are hidden, and the container is GONE only when the card disables latency tests. On a reused
     * view, any earlier test is interrupted by both branches of testLatency.
     */
    public void updateUi(ServerCard card) {
        // Handle theme
        ThemedLinearLayout rlContainer = findViewById(R.id.llMainContainer);
        rlContainer.setThemedAppearance(this.theme);

        final AppCompatImageView imageView = findViewById(R.id.ivImage);

        // Set server flag
        imageView.setBackground(card.getServer().getFlag(getContext()));

        // Set fav/feat indicator
        ThemedCheckBox cbFav = findViewById(R.id.cbFav);
        // GONE rather than INVISIBLE, so a disabled indicator takes no space; its checked state is
        // still set below.
        cbFav.setVisibility(card.isFavIndicatorEnabled()
                ? VISIBLE
                : GONE
        );
        cbFav.setChecked(card.isFavorite());
        cbFav.setThemedAppearance(this.theme);

        // set title
        final ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(card.getServer().toVpnProfileName());
        tvTitle.setThemedAppearance(this.theme); // Apply Title theme

        // Handle Info Area
        (
                (ThemedNonOverlappingRelativeLayout) findViewById(R.id.rlInfoArea)
        ).setThemedAppearance(this.theme);

        // Handle the latency container
        (
                (LinearLayout) findViewById(R.id.llLatencyContainer)
        ).setVisibility(card.isLatencyTestDisabled()
                ? GONE
                : VISIBLE
        );

        // Handle the latency label
        final ThemedTextView tvLatencyLabel = findViewById(R.id.tvLatencyLabel);
        tvLatencyLabel.setThemedAppearance(this.theme);
        tvLatencyLabel.setVisibility(VISIBLE);

        // Handle the latency results value display
        final ThemedTextView tvLatencyValue = findViewById(R.id.tvLatencyValue);
        tvLatencyValue.setThemedAppearance(this.theme);
        tvLatencyValue.setVisibility(GONE);

        // Handle the progress bar color and visibility
        int iColor = this.theme == 1
                ? ContextCompat.getColor(getContext(), R.color.blue_388FB9)
                : ContextCompat.getColor(getContext(), R.color.dark_colorAccent);

        // Apply the color to the progressbar
        final ProgressBar pbLatency = findViewById(R.id.pbLatency);
        // iColor is the blue resource for theme 1 and the dark accent for any other value.
        // LightingColorFilter multiplies each RGB channel by the multiplier's channel and adds the
        // add color's, leaving alpha alone. The multiplier 0xFF000000 has zero RGB, so a pixel (r,
        // g, b) becomes (0, 0, 0) plus iColor's RGB, which tints the spinner to iColor while
        // keeping its transparency.
        pbLatency.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(
                        0xFF000000, iColor
                )
        );
        // The spinner stays hidden until the handler receives LOADING and calls
        // showLoadingLatency.
        pbLatency.setVisibility(
                GONE
        );

        // Trigger a new latency test in the background
        this.testLatency(
                getContext(),
                card,
                card.getCachedLatencies(),
                CommonUtilities.getFavoriteServers(
                        getContext()
                )
        );
    }

    /**
     * Refreshes only the checked state, from the ServerCard stored as this view's tag. Nothing
     * changes when the tag holds anything else or the layout has no cbFav.
     */
    public void updateFavIndicator() {
        final ThemedCheckBox cbFav = findViewById(R.id.cbFav);
        if (cbFav != null) {
            ServerCard tagCard = null;
            if (this.getTag() != null && this.getTag() instanceof ServerCard) {
                tagCard = (ServerCard) this.getTag();
            }

            if (tagCard != null) {
                cbFav.setChecked(
                        tagCard.isFavorite()
                );
            }
        }
    }

    public void setLatencyContainerVisibility(final int visibility) {
        (
                (LinearLayout) this.findViewById(R.id.llLatencyContainer)
        ).setVisibility(visibility);
    }

    /**
     * Forces the container VISIBLE and shows the spinner in place of the value text;
     * showLatencyResults below does the opposite and sets the text.
     */
    public void showLoadingLatency() {
        this.setLatencyContainerVisibility(VISIBLE);

        // Hide the results text view
        final ThemedTextView tvLatencyResults = findViewById(R.id.tvLatencyValue);
        tvLatencyResults.setVisibility(GONE);

        // Display the progressbar
        final ProgressBar pbLatency = findViewById(R.id.pbLatency);
        pbLatency.setVisibility(VISIBLE);
    }

    /**
     * Receives "-" when no numeric result could be used.
     */
    public void showLatencyResults(final String value) {
        this.setLatencyContainerVisibility(VISIBLE);

        // Display the text view
        final ThemedTextView tvLatencyResults = findViewById(R.id.tvLatencyValue);
        tvLatencyResults.setVisibility(VISIBLE);

        // Hide the progressbar
        final ProgressBar pbLatency = findViewById(R.id.pbLatency);
        pbLatency.setVisibility(GONE);

        // The text
        tvLatencyResults.setText(value);
    }

    /**
     * Exceptions from interrupt are printed and swallowed, so starting a new test does not fail
     * because of the old thread; the field keeps pointing at the interrupted thread.
     */
    private void interruptLatencyThread() {
        try {
            if (this.thread != null) {
                this.thread.interrupt();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds, but does not start, a new latency thread for the server; testLatency decides whether
     * to start it or to feed it a cached value. The handler and the thread capture context, server
     * and cachedLatencies for later use.
     */
    private void initLatencyThread(
            final Context context,
            final Server server,
            final Map<String, Double> cachedLatencies
    ) {
        // Stop the current latency test thread, if applicable
        this.interruptLatencyThread();

        // Create new handler.
        final Server.LatencyTestHandler handler = new Server.LatencyTestHandler(Looper.getMainLooper()) {
            // Runs on the main looper, so the view methods it calls execute on the UI thread.
            // Messages that arrive after the handler reports itself invalidated are dropped.
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // If view was invalidated, do nothing
                if (this.isInvalidated()) {
                    return;
                }

                // Execute handler
                switch (msg.what) {
                    case Server.LatencyTestHandler.Command.LOADING: // Latency measurement started
                        showLoadingLatency();
                        break;
                    case Server.LatencyTestHandler.Command.LATENCY_RESULTS: { // Latency measurement finished
                        // The dash stays as the displayed text when obj is null or anything below
                        // throws.
                        String value = "-";
                        try {
                            // A non-Double obj makes this cast throw ClassCastException, which the
                            // catch below prints before the dash is shown.
                            final Double val = msg.obj != null
                                    ? (Double) msg.obj
                                    : null;

                            // Each non-null result is stored under the server's host, including
                            // one that came from this same cache, so a later test for that host
                            // can skip the thread.
                            if (cachedLatencies != null && server != null && server.getHost() != null && val != null) {
                                cachedLatencies.put(server.getHost(), val);
                            }

                            if (val != null) {
                                value = context.getString(R.string.ping_value, val);
                            }
                        } catch (
                                final Exception e
                        ) {
                            e.printStackTrace();
                        }

                        showLatencyResults(value);
                    }
                    break;
                }
            }
        };

        // Assign the new thread
        this.thread = new Server.LatencyTestThread(
                server,
                handler,
                cachedLatencies != null
                        ? cachedLatencies.get(server.getHost())
                        : null
        );
    }

    /**
     * Runs a test only when tests are not disabled and, for favorites-only cards, when
     * favoriteServers is non-null and contains the card's server. A running test either receives
     * the cached value or starts a new thread.
     */
    private void testLatency(
            final Context context,
            final ServerCard card,
            final Map<String, Double> cachedLatencies,
            final Set<Server> favoriteServers
    ) {

        // Should run latency test?
        boolean bRunLatencyTest = !card.isLatencyTestDisabled();
        if (bRunLatencyTest && card.isLatencyTestEnabledOnlyForFavorites()) {
            bRunLatencyTest = favoriteServers != null && favoriteServers.contains(card.getServer());
        }

        // Run Latency Test?
        if (bRunLatencyTest) {
            // Init new Latency thread
            this.initLatencyThread(
                    context,
                    card.getServer(),
                    cachedLatencies
            );

            // Does this have a cached latency value?
            final Double latency = cachedLatencies != null ? cachedLatencies.get(card.getServer().getHost()) : null;
            // The cached value is queued on the handler as LATENCY_RESULTS, so it is shown on a
            // later main-looper pass and the new thread is never started.
            if (latency != null) {
                // Bypass the latency test thread, send the latency results directly
                final Message message = new Message();
                message.what = Server.LatencyTestHandler.Command.LATENCY_RESULTS;
                message.obj = latency;
                ServerCardView.this.thread.getHandler().sendMessage(
                        message
                );
            } else {
                // Start the latency test thread
                if (!ALWAYS_HIDE_LATENCY_TEST_PROGRESS && this.thread != null) {
                    this.thread.start();
                }
            }
        } else {
            // Stop/interrupt the latency test thread, if applicable
            this.interruptLatencyThread();

            // INVISIBLE keeps the container's space in the layout while GONE removes it. For
            // example, a favorites-only card whose server is not a favorite gets INVISIBLE, and a
            // card with tests disabled gets GONE.
            int iVis = GONE;

            // Is the latency test only enabled for favorites?
            if (
                    !card.isLatencyTestDisabled()
                            &&
                            card.isLatencyTestEnabledOnlyForFavorites()
            ) {
                // Use INVISIBLE instead of GONE
                iVis = INVISIBLE;
            }

            // Hide the entire latency area
            this.setLatencyContainerVisibility(iVis);
        }
    }
}
