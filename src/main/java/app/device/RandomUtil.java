/*
 * Builds a string of size lowercase letters chosen uniformly (empty when size is 0 or less) and
 * checks whether the process runs as uid 0.
 */
package app.device;

import java.util.Random;

public class RandomUtil {
    public static String randomLetters(int size) {
        String target = "abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            int num = random.nextInt(target.length());
            char a = target.charAt(num);
            sb.append(a);
        }
        return sb.toString();
    }

    public static boolean isRoot() {
        return android.os.Process.myUid() == 0;
    }
}
