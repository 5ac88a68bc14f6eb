package app.device;

import java.io.File;
import java.io.FileInputStream;

/**
 * 探测目标设备 libc.so 架构 (ELF header byte 18 = e_machine).
 */
public class LibcArchProbe {

    /**
     * 返回 true => libc 的 e_machine 不是 3 (x86), 或读取失败
     * 返回 false => e_machine 为 3 (x86)
     */
    public static boolean isNotX86() {
        File file = new File("/system/lib/libc.so");
        byte[] buf = new byte[20];
        try (FileInputStream fis = new FileInputStream(file)) {
            // If fewer than 19 bytes are read, buf[18] stays 0 and the result is true.
            if (fis.read(buf) != -1) {
                // ELF e_machine 在 byte 18 (低字节, little-endian)
                if (buf[18] == 3) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    static {
        // Runs once, when the class is first initialized.
        new ArchProbeInitializer();
    }
}
