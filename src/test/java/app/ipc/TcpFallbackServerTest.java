/*
 * Runs a TcpFallbackServer on a daemon thread against Robolectric's package manager and talks to
 * it over loopback as a client would. The server publishes its port and token in an endpoint file.
 * A client then sends a length-prefixed frame of token, colon and pid, and only a matching frame
 * yields a queued Session.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.pkg.AppInfoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpFallbackServerTest {
    private static final int APP_UID = 12345;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Registers the package with the shadow package manager under APP_UID, which both the endpoint
     * owner check and the AppInfoProvider test read back.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = APP_UID;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sends a first frame of the given length and bytes; returns the socket. */
    private static Socket connect(int port, int length, byte[] payload) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The frame is a four-byte big-endian length followed by the payload. The length and
        // payload are passed separately, so bad framing can be tested.
        out.writeInt(length);
        out.write(payload);
        out.flush();
        // Set after sending, so later reads fail after five seconds instead of hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void channelPublishesItsEndpointAndQueuesOnlyAuthenticatedClients() throws Exception {
        install("com.example.engine");
        File dataDir = temp.getRoot();
        // The server is given etc/engine.cfg under the data folder and is expected to write
        // files/engine_tcp_endpoint under that same folder.
        File endpoint = new File(dataDir, "files/engine_tcp_endpoint");
        endpoint.getParentFile().mkdirs();
        LinkedBlockingQueue<TcpBridgeServer.Session> queue = new LinkedBlockingQueue<>();
        // Base port 0; the port actually used is read back from the endpoint file.
        TcpBridgeServer server = new TcpBridgeServer("com.example.engine",
                new File(dataDir, "etc/engine.cfg").getPath(), 0, queue);
        Thread thread = new Thread(new TcpFallbackServer(server));
        thread.setDaemon(true);
        thread.start();

        long deadline = System.currentTimeMillis() + 10000;
        // Waits until both lines are present, not merely the file, and gives up after ten seconds.
        while (!endpoint.exists() || Files.readAllLines(endpoint.toPath()).size() < 2) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no endpoint file");
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(endpoint.toPath());
        int port = Integer.parseInt(lines.get(0));
        assertEquals(server.token, lines.get(1));

        byte[] good = (server.token + ":1234").getBytes(StandardCharsets.UTF_8);
        Socket accepted = connect(port, good.length, good);
        TcpBridgeServer.Session session = queue.poll(15, TimeUnit.SECONDS);
        assertEquals(1234, session.peerPid);
        assertEquals("tcp", session.transport);
        // A read that times out instead of returning -1 shows the server kept the session's socket
        // open.
        accepted.setSoTimeout(300);
        try {
            accepted.getInputStream().read();
            throw new AssertionError("the session's socket was closed");
        } catch (SocketTimeoutException expected) {
        }
        // The accept loop starts after the mode fix, so it is done once a session is queued.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(endpoint.toPath())));
        // The file is owned by the app's uid, so the app can read a file whose mode allows only
        // its owner.
        assertEquals(APP_UID, Files.getAttribute(endpoint.toPath(), "unix:uid"));

        byte[] wrong = "not-the-token:1".getBytes(StandardCharsets.UTF_8);
        // A wrong token, a zero length and a 257-byte frame are each refused: the server closes
        // the socket, so read returns -1.
        for (Socket refused : new Socket[]{connect(port, wrong.length, wrong),
                connect(port, 0, new byte[0]), connect(port, 257, new byte[257])}) {
            assertEquals(-1, refused.getInputStream().read());
        }
        // None of the refused clients produced a session.
        assertNull(queue.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void appLookupGivesTheInstalledAppsUidOrNull() throws Exception {
        install("com.example.engine");
        assertEquals(APP_UID, AppInfoProvider.getInstance().getApplicationInfo("com.example.engine").uid);
        assertNull(AppInfoProvider.getInstance().getApplicationInfo("com.example.absent"));
    }
}
