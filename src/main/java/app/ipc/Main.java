/*
 * Builds a TcpBridgeServer from the arguments, runs a TcpFallbackServer on a second thread, then
 * loops forever, taking each queued session and printing its peer pid and transport. A missing or
 * non-numeric third argument ends main before any thread starts.
 */
package app.ipc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the root-side TCP fallback channel. Arguments: package name, data path, base port.
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        BlockingQueue<TcpBridgeServer.Session> queue = new LinkedBlockingQueue<TcpBridgeServer.Session>();
        TcpBridgeServer server = new TcpBridgeServer(args[0], args[1], Integer.parseInt(args[2]), queue);
        new Thread(new TcpFallbackServer(server)).start();
        while (true) {
            TcpBridgeServer.Session session = queue.take();
            System.out.println("session peerPid=" + session.peerPid + ", transport=" + session.transport);
        }
    }
}
