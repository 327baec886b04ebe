/*
 * Exercises the TV home screen's card rows end to end on a television configuration. Setup saves
 * the stub server list and news before the home activity is built, so every row has its cards.
 * click selects a card as the remote does and clicks it, leaving the started intent queued;
 * wizard, engine and disconnect then consume that intent, run the opened activity or service under
 * Robolectric, and deliver its result back to home so the cards refresh. Tests read card titles,
 * toasts, the saved VpnProfile and preferences to check the effect of each step.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.ui.fragments.TvConnectionSettingsFragment;
import ac.vpn.androidapp.ui.fragments.TvCredentialsFragment;
import ac.vpn.androidapp.ui.fragments.TvCreditsFragment;
import ac.vpn.androidapp.ui.fragments.TvDnsFilteringFragment;
import ac.vpn.androidapp.ui.fragments.TvProtocolPortFragment;
import ac.vpn.androidapp.ui.fragments.TvThemesFragment;
import ac.vpn.androidapp.ui.fragments.TvVpnBehaviourFragment;
import ac.vpn.androidapp.ui.fragments.TvVpnStatusFragment;
import ac.vpn.androidapp.utils.ApiStub;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.TvCommonUtilities;
import ac.vpn.androidapp.utils.dnsfilter.SecureDnsFilter;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;

import de.blinkt.openvpn.core.OpenVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TvMainActivity home;

    @Before
    public void syncedHome() throws Exception {
        String servers = new String(Files.readAllBytes(Paths.get("stubs/data/servers.json")), "UTF-8");
        // The servers are stored before the home activity is created, so the rows start with a
        // synced list.
        TvCommonUtilities.saveServers(app, TvCommonUtilities.stringToJsonArray(servers, true), false);
        CommonUtilities.saveNews(app, new String(Files.readAllBytes(Paths.get("stubs/data/news.json")), "UTF-8"));
        home = Robolectric.buildActivity(TvMainActivity.class).setup().get();
    }

    private BrowseSupportFragment rows() {
        return (BrowseSupportFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    /**
     * Casts the row at the given position to a ListRow and the item in its adapter to a Card, then
     * returns the card's title; a wrong position or type throws.
     */
    private String title(int row, int item) {
        return ((ac.vpn.androidapp.helpers.cards.Card) ((ListRow) rows().getAdapter().get(row)).getAdapter().get(item)).getTitle();
    }

    /** Moves to the card as the remote would and clicks it; returns the screen it opened, if any. */
    private Intent click(int row, int item) {
        // Selecting through the browse fragment scrolls the row to the item so that its view
        // holder is bound; the 100 ms idle lets that layout pass run before the view is looked up.
        rows().setSelectedPosition(row, false, new ListRowPresenter.SelectItemViewHolderTask(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ItemBridgeAdapter.ViewHolder) ((ListRowPresenter.ViewHolder) rows().getRowsSupportFragment().findRowViewHolderByPosition(row))
                .getGridView().findViewHolderForAdapterPosition(item)).getViewHolder().view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent in the queue; the helpers that run the opened screen take it with
        // getNextStartedActivity.
        return shadowOf(home).peekNextStartedActivity();
    }

    /** Runs the wizard step that a click opened, lets the step do its part, and hands its result back to the rows. */
    private <T extends GuidedStepSupportFragment> TvWizardActivity wizard(Intent opened, Class<T> step, java.util.function.Consumer<T> user) {
        // Removes the click's intent from the queue, so later peeks see only what the wizard's
        // result triggers.
        shadowOf(home).getNextStartedActivity();
        TvWizardActivity wizard = Robolectric.buildActivity(TvWizardActivity.class, opened).setup().get();
        // The cast throws if the wizard opened a different step than the caller expects.
        user.accept(step.cast(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(wizard.getSupportFragmentManager())));
        shadowOf(Looper.getMainLooper()).idle();
        // Steps that do not finish by themselves are closed with back, which is also when the
        // credentials step saves typed values.
        if (!wizard.isFinishing()) {
            wizard.onBackPressed();
        }
        // Hands the wizard's result code and intent to home as the result for the same request
        // intent.
        shadowOf(home).receiveResult(opened, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    private static GuidedActionsStylist.ViewHolder action(GuidedStepSupportFragment step, long id) {
        // Returns null when the action's row is not bound in the grid, and the caller then fails
        // on the null.
        return (GuidedActionsStylist.ViewHolder) step.getGuidedActionsStylist().getActionsGridView()
                .findViewHolderForAdapterPosition(step.findActionPositionById(id));
    }

    private static void type(GuidedStepSupportFragment step, long id, String text) {
        // Clicking opens the action for editing; its description view then serves as the input
        // field, and IME_ACTION_NEXT commits the typed text.
        action(step, id).itemView.performClick();
        TextView field = action(step, id).getDescriptionView();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /** Does the launcher's part: consent given, the engine the app asked for runs. */
    private ServiceController<OpenVpnService> engine(Intent launch) {
        // A null prepare result means VpnService.prepare reports consent as already given, so
        // TvLaunchVPN asks nothing and starts the service.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(TvLaunchVPN.class, launch).setup();
        // The engine is created from the service intent the launcher started, so it runs with the
        // profile the launcher chose.
        ServiceController<OpenVpnService> engine = Robolectric.buildService(OpenVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    private void disconnect(Intent opened, boolean asked, ServiceController<OpenVpnService> engine) {
        // Consumes the intent that opened the disconnect screen.
        shadowOf(home).getNextStartedActivity();
        TvDisconnectVPN disconnect = Robolectric.buildActivity(TvDisconnectVPN.class, opened).setup().get();
        // asked is true when the screen shows a confirmation dialog, which is confirmed here with
        // its positive button.
        if (asked) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains the stop request the screen sent, then destroys the engine as that stop would.
        shadowOf(app).getNextStoppedService();
        engine.destroy();
        shadowOf(home).receiveResult(opened, shadowOf(disconnect).getResultCode(), shadowOf(disconnect).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectAsksForMissingCredentialsThenConnectsReconnectsOnAServerChangeAndDisconnects() {
        assertEquals("Connect", title(0, 0));
        // With no credentials saved, the connect card shows a toast and opens the credentials step
        // instead of connecting.
        Intent credentials = click(0, 0);
        assertEquals("Please enter your username and password before you connect.", ShadowToast.getTextOfLatestToast());
        wizard(credentials, TvCredentialsFragment.class, step -> {
            // Actions 10 and 20 take the username and password, and clicking action 40 submits
            // them.
            type(step, 10, "alice");
            type(step, 20, "secret");
            action(step, 40).itemView.performClick();
        });
        assertEquals("alice", ProfileHelper.getExistingVpnProfile(app).mUsername);

        // the saved credentials went on to connect
        ServiceController<OpenVpnService> engine = engine(shadowOf(home).getNextStartedActivity());
        assertEquals("Disconnect", title(0, 0));
        assertEquals("VPN status\nConnected", title(0, 2));

        // another server picked: the VPN stops without asking and connects to it
        Intent picker = click(0, 1);
        // The second card opens the server picker.
        assertEquals(TvServerLocationsActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(home).getNextStartedActivity();
        // Saved entry 2 is returned as the picked server in the picker's result.
        Server toronto = TvCommonUtilities.getSavedServers(app, false).get(2);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ac.vpn.androidapp.server", toronto));
        // 250 ms lets home stop the running VPN, disconnect runs without a dialog, and another 250
        // ms lets home launch the connection to the new server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        disconnect(shadowOf(home).getNextStartedActivity(), false, engine);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        engine = engine(shadowOf(home).getNextStartedActivity());
        // The profile now points at the picked server's host.
        assertEquals(toronto.getHost(), ProfileHelper.getExistingVpnProfile(app).mServerName);
        assertEquals("VPN status\nConnected", title(0, 2));

        // Disconnecting from the card asks for confirmation first.
        disconnect(click(0, 0), true, engine);
        assertFalse(ProfileHelper.isConnectedToVPN(app));
        assertEquals("Connect", title(0, 0));
        assertEquals("VPN status\nDisconnected", title(0, 2));
    }

    @Test
    public void aConnectLeftWithoutAnswerTurnsTheCardToCancelOnceEveryTenSeconds() {
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(app);
        // Credentials are filled in so that the click goes on to connecting instead of opening the
        // credentials step.
        profile.mUsername = "alice";
        profile.mPassword = "secret";
        click(0, 0); // TvLaunchVPN is not run: the engine never answers
        // Counts change notifications that start at position 0, the connect card.
        int[] checks = {0};
        ((ListRow) rows().getAdapter().get(0)).getAdapter().registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                checks[0] += positionStart == 0 ? 1 : 0;
            }
        });
        // Checking every ten seconds, 55 s of looper time brings checks at 10, 20, 30, 40 and 50
        // s, so five changes, and by then the card reads Cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertEquals("Cancel", title(0, 0));
        assertEquals(5, checks[0]);
    }

    @Test
    public void connectWithoutAServerListShowsTheSyncErrorWhoseExitLeavesTheRows() {
        // With this preference on, connect finds no server list: the click starts nothing and home
        // shows the sync error view instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usechinaserverlist", true).commit();
        assertEquals(null, click(0, 0));
        TextView exit = home.findViewById(R.id.button);
        assertEquals("Exit", exit.getText().toString());
        // Exit removes the error fragment but leaves home open with its rows.
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.flErrorFragment));
        assertFalse(home.isFinishing());
        assertEquals("Connect", title(0, 0));
    }

    /** Moves the connect time the app stored back by some hours, as if the VPN had run since then. */
    private void connectedHoursAgo(int hours) {
        // Subtracts hours × 3,600,000 ms; for 2 that is 7,200,000 ms, which the status step shows
        // as 02:00. The long literal keeps the product from overflowing int for large hour counts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("ac.vpn.androidapp.start_vpn_ts", System.currentTimeMillis() - hours * 3_600_000L).commit();
    }

    /**
     * Consumer.accept cannot throw checked exceptions, so a failure from runRequests is rethrown
     * as an AssertionError.
     */
    private static void lookUp() {
        try {
            ApiStub.runRequests();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void statusStepShowsTheConnectionAndItsDurationAcrossAReconnect() throws Exception {
        // The launch intent names the existing profile by UUID, so engine can reuse the same
        // intent for the reconnect.
        Intent launch = new Intent(app, TvLaunchVPN.class).setAction(Intent.ACTION_MAIN).putExtra(
                "de.blinkt.openvpn.shortcutProfileUUID", ProfileHelper.getExistingVpnProfile(app).getUUID().toString());
        ServiceController<OpenVpnService> engine = engine(launch);
        connectedHoursAgo(2);
        // While the step is open, its lookups are answered from stubs/data.
        try (ApiStub api = new ApiStub(Paths.get("stubs/data"))) {
            wizard(click(0, 2), TvVpnStatusFragment.class, step -> {
                lookUp();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Actions 10, 20 and 40 show the state, the network found by the lookup and the
                // duration; only the hh:mm prefix of the duration is compared.
                assertEquals("Connected", step.findActionById(10).getDescription());
                assertEquals("Local network, This machine", step.findActionById(20).getDescription());
                assertEquals("02:00", step.findActionById(40).getDescription().subSequence(0, 5)); // hh:mm

                // Drops the engine and moves the start three hours back; after the next lookup and
                // relaunch the duration reads 03:00.
                engine.destroy();
                connectedHoursAgo(3);
                lookUp(); // the screen asks again once disconnected
                engine(launch);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals("03:00", step.findActionById(40).getDescription().subSequence(0, 5));
            });
        }
    }

    @Test
    public void aNewsCardOpensItsPageAndIsMarkedSeen() {
        // The second card of the news row opens its page with ACTION_VIEW and marks news item 3 as
        // seen, while item 2 stays unseen.
        Intent page = click(3, 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/news/3", page.getDataString());
        assertTrue(TvCommonUtilities.isNewsSeen(app, 3));
        assertFalse(TvCommonUtilities.isNewsSeen(app, 2));
    }

    @Test
    public void credentialsStepSaysWhatIsMissingAndSavesTypedOnesOnBack() {
        wizard(click(1, 0), TvCredentialsFragment.class, step -> {
            // Submitting with both fields empty shows a toast; the values typed afterwards are
            // saved when the step is left with back.
            action(step, 40).itemView.performClick();
            assertEquals("Please enter both a username and a password.", ShadowToast.getTextOfLatestToast());
            type(step, 10, "bob");
            type(step, 20, "pw");
        });
        assertEquals("bob", ProfileHelper.getExistingVpnProfile(app).mUsername);
        assertEquals("pw", ProfileHelper.getExistingVpnProfile(app).mPassword);
        // Nothing is queued to start, so saving credentials here does not connect.
        assertEquals(null, shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void vpnBehaviourStepSetsThePreferences() {
        wizard(click(1, 1), TvVpnBehaviourFragment.class, step -> {
            // Clicking actions 3 and 4 turns the screen-off preference on and auto-connect off.
            action(step, 3).itemView.performClick();
            action(step, 4).itemView.performClick();
        });
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("screenoff", false));
        assertFalse(CommonUtilities.isAutoConnectEnabled(app));
    }

    @Test
    public void themesStepRethemesTheRows() {
        // The default theme brands the rows with the dark primary colour; picking action 1 stores
        // theme 1 and rebrands them white at once.
        assertEquals(ContextCompat.getColor(app, R.color.dark_colorPrimaryDark), rows().getBrandColor());
        wizard(click(1, 2), TvThemesFragment.class, step -> action(step, 1).itemView.performClick());
        assertEquals(1, CommonUtilities.getTheme(app));
        assertEquals(ContextCompat.getColor(app, R.color.tv_white), rows().getBrandColor());
    }

    @Test
    public void protocolPortStepMakesTheProfileUseThePickedPort() {
        wizard(click(2, 0), TvProtocolPortFragment.class, step -> {
            // Action 2 opens its sub-actions, and idling lays them out so the third child can be
            // clicked.
            action(step, 2).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            VerticalGridView ports = step.getGuidedActionsStylist().getSubActionsGridView();
            ports.getChildAt(2).performClick(); // TCP-443
        });
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(app);
        // Rebuilt as "TCP 443" from the protocol flag and the port, so one assertion checks both.
        assertEquals("TCP 443", (profile.mUseUdp ? "UDP " : "TCP ") + profile.mServerPort);
    }

    @Test
    public void dnsFilteringStepReachesTheProfile() {
        // Action 2 turns on the DNS override, with the filter's server as the first DNS.
        wizard(click(2, 1), TvDnsFilteringFragment.class, step -> action(step, 2).itemView.performClick());
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(app);
        assertTrue(profile.mOverrideDNS);
        assertEquals(SecureDnsFilter.build().getDns(), profile.mDNS1);
    }

    @Test
    public void connectionSettingsStepSetsThePreferences() {
        // Action 3 enables small packets.
        wizard(click(2, 2), TvConnectionSettingsFragment.class, step -> action(step, 3).itemView.performClick());
        assertTrue(CommonUtilities.useSmallPackets(app));
    }

    @Test
    public void creditsStepShowsTheParts() {
        // The credits step's third action is looked up by its id and must be titled OpenVPN.
        wizard(click(2, 7), TvCreditsFragment.class, step ->
                assertEquals("OpenVPN", action(step, step.getActions().get(2).getId()).getTitleView().getText().toString()));
    }
}
