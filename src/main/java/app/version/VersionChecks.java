package app.version;

import android.os.Build;

public class VersionChecks {
    /**
     * Returns 0 on final releases, below API 23, or if reading the field throws; a nonzero value
     * marks a preview build.
     */
    public static int getPreviewSdkInt() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                return Build.VERSION.PREVIEW_SDK_INT;
            } catch (Throwable t) {}
        }
        return 0;
    }

    // A preview build of the previous SDK level counts as the next release.
    public static boolean isAtLeastAndroid13() {
        return (Build.VERSION.SDK_INT > 32) || (Build.VERSION.SDK_INT == 32 && getPreviewSdkInt() > 0);
    }

    public static boolean isAtLeastAndroid14() {
        return (Build.VERSION.SDK_INT > 33) || (Build.VERSION.SDK_INT == 33 && getPreviewSdkInt() > 0);
    }
    /**
     * Preview builds of SDK 29 count as Android 11.
     */
    public static boolean isAtLeastAndroid11() {
        return (Build.VERSION.SDK_INT > 29) || (Build.VERSION.SDK_INT == 29 && getPreviewSdkInt() > 0);
    }

}
