/*
 * Runs the DFUImpl plug-in's DFUUpdate action through PluginHost against an update server started
 * as a separate JDK process on a free loopback port. That server serves zips from a temporary
 * folder laid out as manufacturer/model. The first test checks the download of the newest release,
 * the start of DFUService, and the JSON results that progress and error broadcasts turn into. The
 * others cover a phone with no network, an unreachable server and an unknown action. stopServer
 * destroys any server a test started.
 */
package net.teltavia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DFUImplTest {

    private static final String ADDRESS = "C4:7C:8D:6A:01:02";

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, released again on closing; where no
        // server is started afterwards, nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the update server stand-in as the README does, and waits until it listens. */
    private int startServer() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + "/bin/java";
        // The script path is relative to the working directory, which the child inherits, so the
        // tests run from the folder that holds stubs; error output is merged into the one stream
        // read below.
        server = new ProcessBuilder(java, "stubs/UpdateServer.java", String.valueOf(port),
                releases.getRoot().getPath()).redirectErrorStream(true).start();
        // Blocks until the server's first line, which it prints only after its HTTP server has
        // started, so later requests find the port listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return port;
    }

    private static JSONObject request(int port) throws Exception {
        return new JSONObject().put("address", ADDRESS).put("dfuZipFileName", "lamp.zip")
                .put("serverProtocol", "http").put("serverURL", "127.0.0.1").put("serverPort", String.valueOf(port))
                .put("apiVersion", "1").put("manufacturer", "acme").put("model", "lamp");
    }

    private File release(String name, String content, long modified) throws Exception {
        File zip = new File(releases.getRoot(), "acme/lamp/" + name);
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), content.getBytes("UTF-8"));
        // The modification time decides which release is newest, so 1.1, with the later time, is
        // the one expected on the device.
        zip.setLastModified(modified);
        return zip;
    }

    @Test
    public void updatesTheDeviceWithTheLatestReleaseAndReportsProgress() throws Exception {
        release("lamp-1.0.zip", "release 1.0", 1_000_000_000_000L);
        release("lamp-1.1.zip", "release 1.1", 1_100_000_000_000L);
        int port = startServer();
        PluginHost host = PluginHost.start();

        assertTrue(host.exec("DFUImpl", "DFUUpdate", request(port)));

        // The listener is registered once the download has started the service.
        Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 42);
        long deadline = System.currentTimeMillis() + 10_000;
        // LocalBroadcastManager.sendBroadcast returns false while no receiver matches, so the
        // broadcast is resent until the plug-in has registered its listener, failing after ten
        // seconds; the looper is then idled to deliver it.
        while (!LocalBroadcastManager.getInstance(host.activity).sendBroadcast(progress)) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Stored under the request's dfuZipFileName in a DFU folder of the external files folder.
        File downloaded = new File(host.activity.getExternalFilesDir(null), "DFU/lamp.zip");
        assertArrayEquals("release 1.1".getBytes("UTF-8"), Files.readAllBytes(downloaded.toPath()));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(downloaded.getAbsolutePath(), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // Creating the service runs its onCreate, after which the DFU notification channel is
        // expected to exist.
        Robolectric.buildService(DFUService.class, service).create();
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));

        JSONObject status = new JSONObject(host.nextResult().getMessage());
        assertEquals("ProgressChanged", status.getString("status"));
        // The percent is the EXTRA_DATA of the progress broadcast, 42.
        assertEquals(42, status.getJSONObject("info").getInt("percent"));

        Intent error = new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 133);
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertError(host.nextResult(), "Error");

        // The plug-in's progress view opens on a first progress of 0 %.
        host.activity.sendBroadcast(new Intent("Action").putExtra("percentage", 0));
        shadowOf(Looper.getMainLooper()).idle();

        // A second update keeps one receiver; its download into a missing folder fails, and says so.
        assertTrue(host.exec("DFUImpl", "DFUUpdate", request(port).put("dfuZipFileName", "missing/lamp.zip")));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("Action")).size());
        assertError(host.nextResult(), "Download failed");
    }

    private static void assertError(PluginResult result, String status) throws Exception {
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(status, new JSONObject(result.getMessage()).getString("status"));
    }

    @Test
    public void answersNoConnectionOnAWifiOnlyDeviceThatIsOffline() throws Exception {
        release("lamp-1.0.zip", "release 1.0", 1_000_000_000_000L);
        int port = startServer();
        PluginHost host = PluginHost.start();
        ShadowConnectivityManager network = shadowOf(host.activity.getSystemService(ConnectivityManager.class));
        // No mobile network and Wi-Fi disconnected: the plug-in is expected to answer "No
        // connection" and show a toast.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        assertTrue(host.exec("DFUImpl", "DFUUpdate", request(port)));

        assertError(host.nextResult(), "No connection");
        long deadline = System.currentTimeMillis() + 10_000;
        // The toast may come after the result, so the main looper is idled until it appears, for
        // at most ten seconds.
        while (ShadowToast.getTextOfLatestToast() == null) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Enable network to download file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersNoInternetConnectionWhenTheServerIsOutOfReach() throws Exception {
        PluginHost host = PluginHost.start();

        // No server was started, so the connection to the free port is refused.
        assertTrue(host.exec("DFUImpl", "DFUUpdate", request(freePort())));

        assertError(host.nextResult(), "No internet connection");
        // A port that is not a number gets the same answer as a port with no server.
        assertTrue(host.exec("DFUImpl", "DFUUpdate", request(freePort()).put("serverPort", "80a")));
        assertError(host.nextResult(), "No internet connection");
        // execute returns false for an action the plug-in does not handle.
        assertFalse(host.exec("DFUImpl", "DFUCheck", request(freePort())));
    }
}
