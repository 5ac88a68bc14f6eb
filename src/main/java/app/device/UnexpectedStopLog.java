/*
 * Appends timestamped lines to unexpected_stop.log. The directory is the client session's data
 * directory when one is set, and otherwise a per-process folder under /data/local/tmp. Every
 * failure is swallowed, so logging never throws into the caller.
 */
package app.device;

import com.zalrezo.mobileanjian.ipc.ClientService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录意外停止事件到 data_dir 下的 unexpected_stop.log.
 */
public class UnexpectedStopLog {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each link of the ClientContext chain is null-checked. A missing link or an empty path falls
     * back to /data/local/tmp/<processName>, using "unknown" when no process name is set.
     */
    public static File logDirectory() {
        File dir = null;
        if (ClientService.ClientContext != null && ClientService.ClientContext.session != null
                && ClientService.ClientContext.session.dataDir != null) {
            String path = ClientService.ClientContext.session.dataDir.path;
            if (path != null && path.length() > 0) {
                dir = new File(path);
            }
        }
        if (dir == null) {
            String name = ClientService.processName;
            if (name == null || name.length() == 0) name = "unknown";
            dir = new File("/data/local/tmp", name);
        }
        return dir;
    }

    public static void appendLog(String content) {
        try {
            File dir = logDirectory();
            // Gives up silently when the directory is absent and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            File logFile = new File(dir, "unexpected_stop.log");
            FileWriter writer = new FileWriter(logFile, true);
            // Each record is the time in brackets, two spaces, the content and a newline.
            String record = String.format("[%s]  %s\n", dateFormat.format(new Date()), content);
            writer.write(record);
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            // 吞掉异常
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
    }
}
