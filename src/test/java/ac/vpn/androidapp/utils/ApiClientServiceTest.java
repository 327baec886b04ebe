package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.stubserver.ApiStubServer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each command through ApiClientService against the provider API stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ApiStubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void serverListsComeStandardOrChinaByExtraOrPreference() throws Exception {
        startServer(Paths.get("stubs/data"));

        Results standard = request(ApiClientService.Command.GET_SERVER_LIST, null);
        assertEquals(List.of(0, 100), standard.codes);
        assertEquals(ApiClientService.Command.GET_SERVER_LIST, standard.data.getSerializable("ac.vpn.androidapp.command"));
        assertFalse(standard.data.getBoolean("ac.vpn.androidapp.for_china", true));
        JSONArray servers = new JSONArray(standard.data.getString("ac.vpn.androidapp.request_http_result"));
        assertEquals("us1", servers.getJSONObject(0).getString("n"));

        Results china = request(ApiClientService.Command.GET_SERVER_LIST, true);
        assertTrue(china.data.getBoolean("ac.vpn.androidapp.for_china"));
        assertTrue(china.data.getString("ac.vpn.androidapp.request_http_result").contains("\"cdnus1\""));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usechinaserverlist", true).commit();
        Results byPreference = request(ApiClientService.Command.GET_SERVER_LIST, null);
        assertEquals(china.data.getString("ac.vpn.androidapp.request_http_result"),
                byPreference.data.getString("ac.vpn.androidapp.request_http_result"));
    }

    @Test
    public void newsAndLookupAnswerWithTheirData() throws Exception {
        startServer(Paths.get("stubs/data"));

        Results news = request(ApiClientService.Command.GET_NEWS, null);
        assertEquals(100, news.codes.get(1).intValue());
        assertEquals(4, new JSONArray(news.data.getString("ac.vpn.androidapp.request_http_result")).getJSONObject(0).getInt("id"));

        Results lookup = request(ApiClientService.Command.DO_REVERSE_LOOKUP, null);
        JSONObject answer = new JSONObject(lookup.data.getString("ac.vpn.androidapp.request_http_result"));
        assertEquals("127.0.0.1", answer.getString("ip"));
        assertEquals("Local network", answer.getString("country"));
    }

    @Test
    public void failingServerGivesRetryableFailure() throws Exception {
        Path empty = Files.createTempDirectory("api-data");
        startServer(empty);

        Results failed = request(ApiClientService.Command.GET_NEWS, null);
        assertEquals(List.of(0, -100), failed.codes);
        assertEquals(ApiClientService.Command.GET_NEWS, failed.data.getSerializable("ac.vpn.androidapp.command"));
        Files.delete(empty);
    }

    /** Binds the stand-in to the port of api_base_url, waiting while another test run holds it. */
    private void startServer(Path dataDir) throws Exception {
        int port = Uri.parse(context.getString(R.string.api_base_url)).getPort();
        for (long deadline = System.currentTimeMillis() + 120_000; server == null; ) {
            try {
                server = new ApiStubServer(port, dataDir);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        server.start();
    }

    /** Sends one request as the app's screens do, runs the service the system would start, waits for the end. */
    private Results request(ApiClientService.Command command, Boolean forChina) throws Exception {
        Results results = new Results();
        Intent intent = new Intent(context, ApiClientService.class);
        intent.putExtra("ac.vpn.androidapp.command", command);
        if (forChina != null) {
            intent.putExtra("ac.vpn.androidapp.for_china", forChina.booleanValue());
        }
        intent.putExtra("ac.vpn.androidapp.result_receiver", results);
        ApiClientService.enqueueWork(context, intent);

        Robolectric.buildService(ApiClientService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        for (long deadline = System.currentTimeMillis() + 20_000; results.codes.size() < 2; Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("no answer, got " + results.codes);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    private static class Results extends ApiClientService.RestResultReceiver {
        final List<Integer> codes = new ArrayList<>();
        Bundle data;

        Results() {
            super(new Handler(Looper.getMainLooper()), null);
            setReceiver(new Receiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    codes.add(resultCode);
                    data = resultData;
                }
            });
        }
    }
}
