package app.ipc;

import android.content.pm.ApplicationInfo;

import app.device.ShellExecutor;

import app.pkg.AppInfoProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class TcpFallbackServer implements Runnable {
    public final TcpBridgeServer server;

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        // Example: basePort 9000 tries ports 9000 through 9009. A basePort of 0 or less binds port
        // 0 on each try, so the system chooses the port.
        for (int i = 0; i < 10; i++) {
            int port = this.server.basePort;
            if (port <= 0) {
                port = 0;
            } else {
                port += i;
            }
            ServerSocket candidate = null;
            try {
                candidate = new ServerSocket();
                // setReuseAddress(true) lets the bind succeed while an earlier socket on the port
                // lingers in TIME_WAIT.
                candidate.setReuseAddress(true);
                candidate.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                serverSocket = candidate;
                break;
            } catch (Throwable t) {
                // Each failed candidate is closed before the next try so its descriptor is
                // released.
                if (candidate != null) {
                    try { candidate.close(); } catch (IOException ignored) { }
                }
                serverSocket = null;
                // 继续下一次尝试
            }
        }
        if (serverSocket == null) {
            TcpBridgeServer.logBoot("TCP 回退通道端口绑定全部失败, 回退通道不可用");
            return;
        }
        int tcpPort = serverSocket.getLocalPort();
        // 把端口和 token 写到 endpoint 文件
        try {
            // The file goes two levels up from dataPath, into files: dataPath /d/etc/cfg gives
            // /d/files/engine_tcp_endpoint.
            File dataDirEtcFile = new File(this.server.dataPath);
            File etcDir = dataDirEtcFile.getParentFile();
            File dataDir = etcDir.getParentFile();
            File filesDir = new File(dataDir, "files");
            File endpointFile = new File(filesDir, "engine_tcp_endpoint");
            // The content is two lines, the decimal port followed by the token.
            String content = tcpPort + "\n" + this.server.token + "\n";
            try {
                endpointFile.createNewFile();
                // Removes read access for everyone, then grants it to the owner only, before the
                // token is written.
                endpointFile.setReadable(false, false);
                endpointFile.setReadable(true, true);
                FileWriter writer = new FileWriter(endpointFile);
                writer.write(content);
                writer.flush();
                writer.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Without the file no client can find the port, so this goes to the failure log below.
                throw ioe;
            }
            // 把文件 owner 改成 app uid + chmod 600 + restorecon
            int appUid = -1;
            try {
                ApplicationInfo ai = AppInfoProvider.getInstance().getApplicationInfo(this.server.packageName);
                if (ai != null) appUid = ai.uid;
            } catch (Throwable t) {
                TcpBridgeServer.logBoot("writeEndpointFile 获取 app uid 失败: " + t);
            }
            String endpointPath = endpointFile.getAbsolutePath();
            // With a known uid the command runs chmod 0600, chown uid:uid, then restorecon.
            // Without one it runs chmod 0644 and restorecon, with no chown. The && joins stop at
            // the first failing step. Example: uid 10123 gives "chmod 0600 P && chown 10123:10123
            // P && restorecon P".
            String cmd = "chmod " + (appUid > 0 ? "0600 " : "0644 ") + endpointPath +
                    (appUid > 0 ? " && chown " + appUid + ":" + appUid + " " + endpointPath : "") +
                    " && restorecon " + endpointPath;
            ShellExecutor.CommandResult r = ShellExecutor.execute(
                    new String[]{cmd}, true, true, 10);
            TcpBridgeServer.logBoot("endpoint 文件已写入: " + endpointPath + ", port=" + tcpPort +
                    ", 修正权限 result=" + r.exitCode + (r.errorMsg != null && !r.errorMsg.trim().isEmpty() ? ", err=" + r.errorMsg.trim() : ""));
        } catch (Throwable t) {
            TcpBridgeServer.logBoot("endpoint 文件写入失败: " + t);
        }
        TcpBridgeServer.logBoot("TCP 回退通道监听 127.0.0.1:" + tcpPort);
        // Accepts loop forever on this thread, so run never returns once a port is bound. Each
        // handleClient call finishes before the next accept begins.
        while (true) {
            try {
                this.server.handleClient(serverSocket.accept());
            } catch (Throwable t) {
                TcpBridgeServer.logBoot("TCP accept 异常: " + t);
            }
        }
    }

    public TcpFallbackServer(TcpBridgeServer tcpBridgeServer) {
        this.server = tcpBridgeServer;
    }
}
