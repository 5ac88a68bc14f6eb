/*
 * Static helpers with no shared state for hashing, copying, altering and logging files. Each one
 * catches its own I/O errors and prints the stack trace instead of throwing. Callers therefore see
 * a failure only as a null result, a partly written target or a line that never appeared.
 */
package app.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FileUtil {

    /**
     * Streams the file through MD5 in 1 KB chunks and renders the 16-byte digest as 32 lowercase
     * hex characters. It returns null when the path is not a regular file or when any open, read
     * or digest step throws.
     */
    public static String fileMd5(File file) {
        try {
            if(file.isFile()){
                byte buffer[] = new byte[1024];
                int len;
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
                byte[] bytes = digest.digest();
                StringBuilder ret = new StringBuilder("");
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                for (int i = 0; i < bytes.length; i++) {
                    // Masking with 0xFF turns a signed byte such as -1 into 255. Values below 16
                    // get a leading zero so each byte always takes two hex digits, e.g. 10 becomes
                    // "0a" rather than "a".
                    int value = bytes[i] & 0xFF;
                    if (value < 16) {
                        ret.append('0');
                    }
                    ret.append(Integer.toHexString(value));
                }
                return ret.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts one to five runs of 5 to 14 characters, each character drawn at random from the
     * fixed code table, at random positions in the text decoded from content. Later runs can land
     * inside earlier ones. Bytes pass through the platform default charset in both directions.
     * Content must be non-empty, because nextInt(0) throws IllegalArgumentException.
     */
    @SuppressWarnings("all")
    public static byte[] addNoise(byte[] content) {
        Random random = new Random();
        int times = random.nextInt(5) + 1;
        String target = new String(content);
        for (int i = 0; i < times; i++) {
            int position = random.nextInt(target.length());
            int length = random.nextInt(10) + 5;
            int[] arr = {
                    65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
                    87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112,
                    113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33,
                    34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 64, 123, 124,
                    125, 126, 91, 92, 93, 94, 95, 96
            };
            StringBuilder sb = new StringBuilder();
            Random r = new Random();
            for (int j = 0; j < length; j++) {
                char c = (char) arr[r.nextInt(arr.length)];
                sb.append(c);
            }
            // The position ranges over 0 to length-1, so a run always goes before an existing
            // character, and the text grows with each pass.
            target = target.substring(0, position) + sb.toString() + target.substring(position);
        }
        return target.getBytes();
    }

    /**
     * Copies source to target in 4 KB blocks, creating or truncating target. The finally block
     * closes whichever streams were actually opened.
     */
    public static void copyFile(File source, File target) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buff = new byte[4096];
            int len = 0;
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通用日志追加方法: 写纯文本行到指定文件路径, 尾部追加 "time: yyyy-MM-dd HH:mm:ss".
     * @param logPath   日志文件全路径
     * @param content   日志内容
     * @param append    true=追加写入, false=覆盖
     */
    public static void appendLogLine(String logPath, String content, boolean append) {
        // A fresh formatter per call keeps concurrent callers from sharing SimpleDateFormat state.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String log = content + ". time: " + time.format(new Date(System.currentTimeMillis()));
        log = log + "\n";
        try {
            File logFile = new File(logPath);
            // Parent directories are created before the file. A bare name has no parent, so
            // getParentFile() is null, and the resulting NullPointerException is caught below with
            // nothing written.
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // With append false the FileWriter truncates the file, leaving only this line.
            FileWriter fw = new FileWriter(logFile, append);
            if (log != null && !"".equals(log)) {
                fw.write(log);
                fw.flush();
            }
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
