/*
 * Exercises MainActivity as launched, with ApiStub answering from stubs/data. Each test begins
 * with start, which builds and sets up the activity and then answers the requests it made, and
 * ends with stop, which tears the activity down before closing ApiStub. Helpers find views, select
 * tabs and idle the main looper. saveCredentials fills and saves the preferences tab, tapConnect
 * clicks Connect and returns the start it asked for, and launch plays LaunchVPN, consent and
 * OpenVpnService through to connected. The tests cover the first screen, preferences and theme,
 * connecting and disconnecting, changing server, advanced choices, news, help links, rotation and
 * tab drawing.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.LaunchVPN;
import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.fragments.ConnectTabFragment;
import ac.vpn.androidapp.utils.ApiStub;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;
import ac.vpn.androidapp.views.ThemedTextView;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ProfileManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone app's launcher and the jobs of its tabs, started as the launcher does, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in start and closed in stop. Requests are answered through the static
     * ApiStub.runRequests, whose return value one test reads as the number answered.
     */
    private ApiStub api;
    /**
     * Kept so that tests can drive the lifecycle: recreate in the rotation test, and pause, stop
     * and destroy after each test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        api = new ApiStub(Paths.get("stubs/data"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Answers what the activity asked for during setup, such as the location and the news that
        // the first test checks.
        ApiStub.runRequests();
    }

    @After
    public void stop() {
        // the Connect tab leaves the engine's listeners when it goes
        controller.pause().stop().destroy();
        // Closed only after the activity has been destroyed, so nothing the activity does while
        // going away is left unanswered in mid-test.
        api.close();
    }

    private MainActivity activity() {
        return controller.get();
    }

    /**
     * Typed by the caller, so an id that belongs to another view type fails with
     * ClassCastException where the result is used.
     */
    private <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private TabLayout tabs() {
        return view(R.id.tabs);
    }

    /**
     * Idling runs the work that selecting a tab posts, so the selected tab's views can be found
     * right after.
     */
    private void selectTab(int position) {
        tabs().getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Position 3 is the news tab; its custom view holds the new-items badge.
     */
    private View newsBadge() {
        return tabs().getTabAt(3).getCustomView().findViewById(R.id.ivNewIndicator);
    }

    /**
     * Sends only ACTION_DOWN at (0,0) and no UP, so it produces no click. The tests send it ahead
     * of setSelection or performClick on the advanced tab's controls.
     */
    private void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Fills the preferences tab (position 1) and saves. The tests expect saving to return to the
     * Connect tab and to store both values in the VPN profile.
     */
    private void saveCredentials(String username, String password) {
        selectTab(1);
        ((TextView) view(R.id.etUsername)).setText(username);
        ((TextView) view(R.id.etPassword)).setText(password);
        view(R.id.bSaveCredentials).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Connect and returns the LaunchVPN start it asks for. */
    private Intent tapConnect() {
        view(R.id.bConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when Connect started nothing, as with missing credentials.
        return shadowOf(activity()).getNextStartedActivity();
    }

    @Test
    public void startOpensTheConnectTabWithTheLocationAndTheNewsBadge() {
        assertEquals(5, tabs().getTabCount());
        assertEquals(0, tabs().getSelectedTabPosition());
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof ConnectTabFragment);
        assertEquals(app.getString(R.string.vpn_status_disconnected_v2), text(R.id.tvStatus));
        assertEquals("Canada, Toronto", ((TextView) view(R.id.server_location).findViewById(android.R.id.text1)).getText().toString());
        // location and IP of this machine from the API's reverse lookup
        assertEquals("Local network, This machine", text(R.id.tvLocation));
        assertEquals("127.0.0.1", text(R.id.tvIpAddress));
        // the news were fetched and none is seen yet
        assertEquals(4, CommonUtilities.getSavedNews(app).size());
        assertEquals(View.VISIBLE, newsBadge().getVisibility());
    }

    @Test
    public void preferencesKeepTheCredentialsAndTheThemeReThemesTheApp() {
        saveCredentials("user1", "secret");
        // saving goes back to the Connect tab
        assertEquals(0, tabs().getSelectedTabPosition());
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(app);
        assertEquals("user1", profile.mUsername);
        assertEquals("secret", profile.mPassword);
        selectTab(1);
        assertEquals("user1", text(R.id.etUsername));

        // The light theme radio stores theme value 1 and re-themes views that are already shown:
        // the tab strip and the main container take the light colours at once.
        view(R.id.rbThemeLight).performClick();
        assertEquals(1, CommonUtilities.getTheme(app));
        assertEquals(ContextCompat.getColor(app, R.color.light_colorAccent), ((ColorDrawable) tabs().getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.light_colorPrimary), ((ColorDrawable) view(R.id.rlMainContainer).getBackground()).getColor());

        // Each switch is clicked once. Auto-connect then reads off and restart-on-boot reads on,
        // so their stored values before the clicks were on and off.
        view(R.id.scAutoConnect).performClick();
        view(R.id.scRestartVpnOnBoot).performClick();
        assertFalse(CommonUtilities.isAutoConnectEnabled(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("restartvpnonboot", false));
    }

    @Test
    public void connectWithoutCredentialsShowsTheMessage() {
        // Without saved credentials Connect starts nothing, shows a toast naming the missing
        // fields and leaves the button enabled.
        assertNull(tapConnect());
        assertEquals(app.getString(R.string.empty_credentials_message, "username and password"), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.vpn_status_disconnected_v2), text(R.id.tvStatus));
        assertTrue(view(R.id.bConnect).isEnabled());
    }

    /** Runs the LaunchVPN start that Connect asked for, consents, and starts the engine it hands on to. */
    private ServiceController<OpenVpnService> launch(Intent launch) {
        // The asked start must be LaunchVPN. Consent is given as RESULT_OK, and the recorded
        // service start is then built and started as OpenVpnService.
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ServiceController<OpenVpnService> engine =
                Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Two seconds of looper time let the connected state reach the Connect tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return engine;
    }

    @Test
    public void connectReachesConnectedAndDisconnectReturnsToNotConnected() throws Exception {
        saveCredentials("user1", "secret");
        Intent launch = tapConnect();
        // The status reads connecting as soon as Connect is tapped, before any engine exists.
        assertEquals(app.getString(R.string.state_connecting_ellipsis), text(R.id.tvStatus));
        ServiceController<OpenVpnService> engine = launch(launch);

        assertEquals(app.getString(R.string.state_connected), text(R.id.tvStatus));
        assertEquals(View.VISIBLE, view(R.id.llDuration).getVisibility());
        // A start timestamp is stored in preferences when connected, and the duration row is
        // shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("ac.vpn.androidapp.start_vpn_ts"));
        assertEquals(View.VISIBLE, view(R.id.tvDisconnectActionHint).getVisibility());
        // the location is asked again once connected
        assertEquals(1, ApiStub.runRequests());

        // Cancel keeps the VPN, confirming stops it
        for (int answer : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // Each answer runs a full round: Connect while connected starts DisconnectVPN for a
            // result, its dialog is answered, and the result is handed back. After RESULT_CANCELED
            // the status must still read connected; after RESULT_OK it must not.
            view(R.id.bConnect).performClick();
            Intent disconnect = shadowOf(activity()).getNextStartedActivityForResult().intent;
            DisconnectVPN asked = Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer == Activity.RESULT_OK
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer, shadowOf(asked).getResultCode());
            // Robolectric doesn't carry DisconnectVPN's result back by itself, so the test passes
            // it to MainActivity with the same request intent.
            shadowOf(activity()).receiveResult(disconnect, answer, null);
            assertEquals(answer == Activity.RESULT_OK, !text(R.id.tvStatus).equals(app.getString(R.string.state_connected)));
        }
        // Only the confirming round records a stop. Destroying the controller plays it, after
        // which the tab shows disconnected, hides the duration and re-enables Connect.
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        engine.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.vpn_status_disconnected_v2), text(R.id.tvStatus));
        assertEquals(View.GONE, view(R.id.llDuration).getVisibility());
        assertTrue(view(R.id.bConnect).isEnabled());
    }

    @Test
    public void pickingAnotherServerWhileConnectedReconnectsToIt() {
        saveCredentials("user1", "secret");
        ServiceController<OpenVpnService> engine = launch(tapConnect());
        // Drops the LaunchVPN start left over from connecting, so the next start read is the
        // server pick.
        shadowOf(activity()).clearNextStartedActivities();
        view(R.id.flServersClickInterceptor).performClick();
        Intent pick = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(ServerLocationsActivity.class.getName(), pick.getComponent().getClassName());
        // In the saved servers, index 4 is expected to be the United Kingdom entry.
        Server picked = CommonUtilities.getSavedServers(app).get(4);
        assertEquals("United Kingdom", picked.getCountry());
        // The pick comes back with SERVER_SELECTED_RESULT_CODE and the Server under the server
        // extra.
        shadowOf(activity()).receiveResult(pick, ServerLocationsActivity.SERVER_SELECTED_RESULT_CODE,
                new Intent().putExtra("ac.vpn.androidapp.server", picked));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // autoconnect: the VPN stops without the dialog, then connects to the picked server
        Intent disconnect = shadowOf(activity()).getNextStartedActivityForResult().intent;
        DisconnectVPN stopped = Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup().get();
        // On this path DisconnectVPN shows no dialog and sets RESULT_STOPPED_RECONNECT during
        // setup.
        assertEquals(DisconnectVPN.RESULT_STOPPED_RECONNECT, shadowOf(stopped).getResultCode());
        engine.destroy();
        // Handing that code back makes MainActivity start LaunchVPN again, with a profile whose
        // server name is the picked host.
        shadowOf(activity()).receiveResult(disconnect, DisconnectVPN.RESULT_STOPPED_RECONNECT, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent again = shadowOf(activity()).getNextStartedActivity();
        VpnProfile profile = ProfileManager.get(app, again.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals(picked.getHost(), profile.mServerName);
        // Drops the service starts recorded so far, so launch reads the one made for the
        // reconnection.
        shadowOf(app).clearStartedServices();
        launch(again);
        assertEquals(app.getString(R.string.state_connected), text(R.id.tvStatus));
    }

    @Test
    public void advancedChoicesReachTheNextConnectsProfile() {
        saveCredentials("user1", "secret");
        selectTab(2);
        Spinner type = view(R.id.spinnerOpenVpnType);
        touch(type);
        type.setSelection(OpenVpnType.VPN_256_BIT.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        Spinner protocolPort = view(R.id.spinnerProtocolPort);
        // Finds the first entry whose key is TCP. With no such entry, the loop runs past the end
        // and getItemAtPosition fails.
        int tcp = 0;
        while (!"TCP".equals(((Map.Entry<?, ?>) protocolPort.getItemAtPosition(tcp)).getKey())) {
            tcp++;
        }
        protocolPort.setSelection(tcp);
        ((Spinner) view(R.id.spinnerDnsFiltering)).setSelection(1);
        // The small-packets switch gets a touch and then a click; the profile that follows carries
        // mMssFix 1155.
        touch(view(R.id.scUseSmallPackets));
        view(R.id.scUseSmallPackets).performClick();
        Map.Entry<?, ?> chosen = (Map.Entry<?, ?>) protocolPort.getSelectedItem();

        selectTab(0);
        Intent launch = tapConnect();
        // The profile is read back by the UUID in LaunchVPN's extra, so each choice is checked as
        // stored: the type, TCP instead of UDP, the chosen entry's port, DNS override from
        // filtering choice 1, and the username.
        VpnProfile profile = ProfileManager.get(app, launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals(OpenVpnType.VPN_256_BIT, profile.openVpnType);
        assertFalse(profile.mUseUdp);
        assertEquals(String.valueOf(chosen.getValue()), profile.mServerPort);
        assertTrue(profile.mOverrideDNS);
        assertEquals(1155, profile.mMssFix);
        assertEquals("user1", profile.mUsername);

        // the same choices again keep that profile
        Intent again = tapConnect();
        // Unchanged choices reuse the same profile UUID instead of making a new profile.
        assertEquals(launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"), again.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));

        // a stored profile without a type is made again with the chosen one
        profile.openVpnType = null;
        // Saving a profile whose type is null makes the next Connect produce one with the chosen
        // type that keeps the username.
        ProfileManager.getInstance(app).saveProfile(app, profile);
        VpnProfile remade = ProfileManager.get(app, tapConnect().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals(OpenVpnType.VPN_256_BIT, remade.openVpnType);
        assertEquals("user1", remade.mUsername);
    }

    @Test
    public void newsTabListsTheNewsAndOpensOne() {
        selectTab(3);
        // Opening the news tab hides the badge at once.
        assertEquals(View.GONE, newsBadge().getVisibility());
        ListView news = view(R.id.newsList);
        // The list counts the four saved items plus its header rows.
        assertEquals(4 + news.getHeaderViewsCount(), news.getCount());
        news.measure(0, 0);
        // Measure and layout at 480×2000 create the row views, so getChildAt can reach the first
        // item after the headers.
        news.layout(0, 0, 480, 2000);
        View first = news.getChildAt(news.getHeaderViewsCount());
        assertEquals("DNS filtering now on every server", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString().trim());
        first.performClick();
        // A tap opens the item's link with ACTION_VIEW.
        Intent open = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/news/4", open.getDataString());

        // seen once the tab is left: a new start shows no badge
        selectTab(0);
        // A second MainActivity reads the stored seen state. This test tears it down itself,
        // because stop only handles the controller field.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, ((TabLayout) next.get().findViewById(R.id.tabs)).getTabAt(3).getCustomView()
                .findViewById(R.id.ivNewIndicator).getVisibility());
        next.pause().stop().destroy();
    }

    @Test
    public void helpAndAdvancedLinksOpenTheirPages() {
        selectTab(4);
        // Buttons and pages pair by index.
        int[] buttons = {R.id.bIpLeakCheck, R.id.bNoAccount, R.id.bTutorials, R.id.bKnowledgebase, R.id.bSupport};
        String[] pages = {"https://ipcheck.example", "https://anonto.pw/?to=https://provider.example/vpn-accounts",
                "https://anonto.pw/?to=https://provider.example/tutorials",
                "https://anonto.pw/?to=https://provider.example/knowledgebase.php",
                "https://anonto.pw/?to=https://provider.example/support"};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            Intent open = shadowOf(activity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(pages[i], open.getDataString());
        }
        view(R.id.bDisableBatteryOptimization).performClick();
        // The battery button asks for the system's list of battery optimization exemptions.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity()).getNextStartedActivity().getAction());

        selectTab(2);
        view(R.id.bTermsOfService).performClick();
        assertEquals("https://anonto.pw/?to=https://vpn-provider.example/legal", shadowOf(activity()).getNextStartedActivity().getDataString());
        // no settings app here to take the always-on VPN settings
        view(R.id.bAlwaysOnVpn).performClick();
        // With nothing here to handle the always-on VPN settings, a toast replaces the start.
        assertEquals(app.getString(R.string.no_handler_for_vpn_settings), ShadowToast.getTextOfLatestToast());

        // nor one for the battery optimization settings
        selectTab(4);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for a start
        // that no activity resolves, so the battery button's start fails and nothing is recorded.
        shadowOf(app).checkActivities(true);
        view(R.id.bDisableBatteryOptimization).performClick();
        assertNull(shadowOf(activity()).getNextStartedActivity());
    }

    @Test
    public void rotatingOnTheNewsTabKeepsTheNews() {
        selectTab(3);
        // recreate runs the whole destroy and create cycle with saved state; the selected tab and
        // the news rows must survive it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabs().getSelectedTabPosition());
        ListView news = view(R.id.newsList);
        assertEquals(4 + news.getHeaderViewsCount(), news.getCount());
    }

    @Test
    public void newsWithoutALinkAndServersWithoutACityOrNameShowAsTheyAre() throws Exception {
        saveCredentials("user1", "secret");
        // Replaces the saved news with one item that has no link; tapping it must start nothing.
        CommonUtilities.saveNews(app, "[{\"id\": 5, \"title\": \"No link\", \"date\": \"01/07/21\"}]");
        selectTab(3);
        ListView news = view(R.id.newsList);
        news.layout(0, 0, 480, 2000);
        news.getChildAt(news.getHeaderViewsCount()).performClick();
        assertNull(shadowOf(activity()).getNextStartedActivity());

        // Saves two Canada servers, one of them without the n key; the location spinner then shows
        // the country alone.
        CommonUtilities.saveServers(app, new JSONArray("[{\"h\": \"127.0.0.41\", \"n\": \"ca3\", \"c\": \"Canada\", \"z\": \"North America\"},"
                + "{\"h\": \"127.0.0.42\", \"c\": \"Canada\", \"z\": \"North America\"}]"));
        selectTab(0);
        assertEquals("Canada", ((TextView) view(R.id.server_location).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedTabShowsATriangleAndAPlainBackgroundStays() {
        // Draws the selected tab's indicator at its laid-out size with native graphics.
        View indicator = tabs().getTabAt(0).getCustomView().findViewById(R.id.itSelectedIndicator);
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // the triangle points north from the bottom middle, the secondary colour fills the top corners
        assertEquals(ContextCompat.getColor(app, R.color.dark_colorPrimary), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 3 / 4));
        assertEquals(ContextCompat.getColor(app, R.color.dark_colorPrimaryDark), bitmap.getPixel(0, 0));

        // A ThemedTextView built from attributes with background @color/blue keeps that plain
        // colour after setThemedAppearance applies the current theme.
        ThemedTextView text = new ThemedTextView(activity(), Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "@color/blue").build());
        text.setThemedAppearance(CommonUtilities.getTheme(app));
        assertEquals(ContextCompat.getColor(app, R.color.blue), ((ColorDrawable) text.getBackground()).getColor());
    }
}
