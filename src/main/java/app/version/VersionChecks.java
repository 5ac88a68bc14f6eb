/*
 * Answers minimum-Android-release questions from the platform SDK level, and consults the preview
 * SDK number when the level equals the release just below the target.
 */
package app.version;

import android.os.Build;

public class VersionChecks {
    public static int getPreviewSdkInt() {
        // The preview field is read only from API 23 onward, and earlier releases fall straight to
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Build.VERSION.PREVIEW_SDK_INT;
            } catch (Throwable t) {}
        }
        return 0;
    }

    // A preview build of the previous SDK level counts as the next release.
    public static boolean isAtLeastAndroid13() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2 && getPreviewSdkInt() > 0);
    }

    public static boolean isAtLeastAndroid14() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU && getPreviewSdkInt() > 0);
    }
    public static boolean isAtLeastAndroid11() {
        // For example, SDK_INT 29 with preview 1 yields true, while SDK_INT 29 with preview 0
        // yields false.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && getPreviewSdkInt() > 0);
    }

}
