/*
 * Runs each ApiClientService command as the screens send it, through enqueueWork with a Results
 * receiver, lets ApiStub answer, and checks the result codes delivered and how CommonUtilities
 * parses the body. request() builds the intent and runs exactly one request, Results records every
 * code and keeps the last bundle, and body() reads the raw answer from it. A successful request
 * delivers codes 0 then 100; a failed one delivers 0 then -100.
 */
package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each command through ApiClientService against the provider API stand-in, and the app's parsing of each answer. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void serverListsComeStandardOrChinaByExtraOrPreferenceAndParseIntoServers() throws Exception {
        try (ApiStub stub = new ApiStub(Paths.get("stubs/data"))) {
            // getBoolean defaults to true here, so assertFalse only passes when the answer bundle
            // actually echoes for_china as false.
            Results standard = request(ApiClientService.Command.GET_SERVER_LIST, false);
            assertEquals(List.of(0, 100), standard.codes);
            assertEquals(ApiClientService.Command.GET_SERVER_LIST, standard.data.getSerializable("ac.vpn.androidapp.command"));
            assertFalse(standard.data.getBoolean("ac.vpn.androidapp.for_china", true));
            // Saving and reading back exercises the parse path: the standard list holds 12
            // servers, and the first is us1 in New York.
            CommonUtilities.saveServers(context, CommonUtilities.stringToJsonArray(standard.body()));
            List<Server> servers = CommonUtilities.getSavedServers(context);
            assertEquals(12, servers.size());
            assertEquals("us1", servers.get(0).getName());
            assertEquals("127.0.0.11", servers.get(0).getHost());
            assertEquals("North America", servers.get(0).getContinent());
            assertEquals("United States, New York", servers.get(0).toVpnProfileName());

            Results china = request(ApiClientService.Command.GET_SERVER_LIST, true);
            assertTrue(china.data.getBoolean("ac.vpn.androidapp.for_china"));
            // The China list's cdnus1 reports the "China optimized" continent and maps back to the
            // standard us1.
            Server optimized = CommonUtilities.getServerByNameAlias("cdnus1",
                    CommonUtilities.parseServers(CommonUtilities.stringToJsonArray(china.body())));
            assertEquals("China optimized", optimized.getContinent());
            assertEquals("us1", optimized.getNonChinaEquivalentName());

            // commit writes synchronously, so with no extra passed the service already sees the
            // preference and serves the China list.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usechinaserverlist", true).commit();
            assertEquals(china.body(), request(ApiClientService.Command.GET_SERVER_LIST, null).body());
        }
    }

    @Test
    public void reverseLookupOfTheCallerParsesIntoConnectionAndIsCachedOnlyWhenUsable() throws Exception {
        try (ApiStub stub = new ApiStub(Paths.get("stubs/data"))) {
            String answer = request(ApiClientService.Command.DO_REVERSE_LOOKUP, null).body();
            Connection connection = new Connection(CommonUtilities.stringToJsonObject(answer));
            assertEquals("127.0.0.1", connection.getFormattedIp());
            assertEquals("Local network, This machine", connection.getFormattedCountryName());

            // An answer with an IP is cached; saving one with only a country makes the getter
            // return null, so the earlier value is gone too.
            CommonUtilities.saveLastKnownLocationInfo(context, answer);
            assertEquals("127.0.0.1", CommonUtilities.getLastKnownLocationInfo(context).getFormattedIp());
            CommonUtilities.saveLastKnownLocationInfo(context, "{\"country\":\"Local network\"}");
            assertNull(CommonUtilities.getLastKnownLocationInfo(context));
            CommonUtilities.clearLastKnownLocationInfo(context);
            assertNull(CommonUtilities.getLastKnownLocationInfo(context));
        }
    }

    @Test
    public void failingServerGivesRetryableFailureWithTheCommand() throws Exception {
        // An empty directory gives the stub nothing to serve, so the request fails.
        Path empty = Files.createTempDirectory("api-data");
        try (ApiStub stub = new ApiStub(empty)) {
            Results failed = request(ApiClientService.Command.GET_NEWS, null);
            assertEquals(List.of(0, -100), failed.codes);
            // The failure bundle still names the command that was sent.
            assertEquals(ApiClientService.Command.GET_NEWS, failed.data.getSerializable("ac.vpn.androidapp.command"));
        } finally {
            // Runs after the stub is closed; Files.delete only succeeds on an empty directory.
            Files.delete(empty);
        }
    }

    /** Sends one request as the app's screens do and lets the service answer it. */
    private Results request(ApiClientService.Command command, Boolean forChina) throws Exception {
        Results results = new Results();
        Intent intent = new Intent(context, ApiClientService.class);
        intent.putExtra("ac.vpn.androidapp.command", command);
        // Null leaves the extra out, so the service falls back to the usechinaserverlist
        // preference.
        if (forChina != null) {
            intent.putExtra("ac.vpn.androidapp.for_china", forChina.booleanValue());
        }
        intent.putExtra("ac.vpn.androidapp.result_receiver", results);
        ApiClientService.enqueueWork(context, intent);
        // enqueueWork only queues the job; runRequests executes it and must report exactly one
        // request.
        assertEquals(1, ApiStub.runRequests());
        return results;
    }

    private static class Results extends ApiClientService.RestResultReceiver {
        final List<Integer> codes = new ArrayList<>();
        Bundle data;

        Results() {
            super(new Handler(Looper.getMainLooper()), null);
            // Each callback appends its code and overwrites data, so codes keeps the whole
            // sequence and data only the last bundle.
            setReceiver(new Receiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    codes.add(resultCode);
                    data = resultData;
                }
            });
        }

        /**
         * Reads the HTTP body from the last bundle received, which holds the final answer for a
         * single request.
         */
        String body() {
            return data.getString("ac.vpn.androidapp.request_http_result");
        }
    }
}
