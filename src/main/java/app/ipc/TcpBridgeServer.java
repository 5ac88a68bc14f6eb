/*
 * Holds configuration and the secret for a loopback TCP session channel, and turns each socket
 * accepted by TcpFallbackServer into a queued Session. The token is a random UUID made once per
 * instance. handleClient reads one length-prefixed frame and compares the token. Only then does it
 * wrap the socket's streams in an IpcClient and offer the Session to sessionQueue. Rejected or
 * failed connections are closed and logged.
 */
package app.ipc;

import app.device.FileUtil;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * root 端 TCP 回退通道.
 *
 * <p>认证模型: 启动时随机生成 token, 写到 endpoint 文件 engine_tcp_endpoint
 * 让 client 进程读取. client 读到 token 后把它写在首帧以便认证.</p>
 */
public final class TcpBridgeServer {
    public final String packageName;
    public final String dataPath;
    public final int basePort;
    public final String token;
    public final BlockingQueue<Session> sessionQueue;

    public TcpBridgeServer(String packageName, String dataPath, int basePort, BlockingQueue<Session> sessionQueue) {
        this.packageName = packageName;
        this.dataPath = dataPath;
        this.basePort = basePort;
        this.token = UUID.randomUUID().toString();
        this.sessionQueue = sessionQueue;
    }

    public final void handleClient(Socket socket) {
        try {
            // handleClient runs on the accepting thread, so this 5 second read timeout caps how
            // long a silent peer holds it before authentication.
            socket.setSoTimeout(5000);
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            // 首帧: token + pid
            int len = dis.readInt();
            int peerPid = 0;
            // The frame is a 4-byte big-endian length followed by that many UTF-8 bytes, and only
            // lengths 1..256 are accepted. Example: "<token>:1234" gives peerPid 1234. Text with
            // no colon after index 0, or with an unparsable pid, leaves peerPid at 0.
            if (len > 0 && len <= 256) {
                byte[] buf = new byte[len];
                dis.readFully(buf);
                String all = new String(buf, "UTF-8");
                // 协议: "token:pid" 或纯 token
                int sep = all.lastIndexOf(':');
                String tk = sep > 0 ? all.substring(0, sep) : all;
                if (sep > 0) {
                    try { peerPid = Integer.parseInt(all.substring(sep + 1).trim()); }
                    catch (Throwable t) {}
                }
                if (!this.token.equals(tk)) {
                    logBoot("TCP token 校验失败, 拒连");
                    try { socket.close(); } catch (Throwable ignored) {}
                    return;
                }
            } else {
                logBoot("TCP 认证帧长度非法: " + len + ", 拒连");
                try { socket.close(); } catch (Throwable ignored) {}
                return;
            }
            // Clears the timeout after authentication so that idle periods in the session do not
            // fail reads.
            socket.setSoTimeout(0);
            logBoot("TCP 认证通过, peerPid=" + peerPid + ", 建立会话");
            IpcClient channel = new IpcClient(socket.getInputStream(), socket.getOutputStream(), socket);
            sessionQueue.offer(new Session(channel, peerPid, "tcp"));
        } catch (Throwable t) {
            logBoot("TCP 认证读取异常: " + t);
            try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Pairs a channel with the peer pid (0 when none was sent) and a transport label, which
     * handleClient sets to "tcp".
     */
    public static final class Session {
        public final IpcClient channel;
        public final int peerPid;
        public final String transport;

        public Session(IpcClient channel, int peerPid, String transport) {
            this.channel = channel;
            this.peerPid = peerPid;
            this.transport = transport;
        }
    }

    /**
     * Writes through FileUtil.appendLogLine, which adds a timestamp and prints rather than throws
     * its errors.
     */
    public static void logBoot(String msg) {
        FileUtil.appendLogLine("/sdcard/_ipc_boot.txt", "root TcpBridgeServer " + msg, true);
    }
}
