/*
 * One shared instance passes each query straight to the package manager with flags 0 and keeps no
 * cache, so every call asks again and may throw RemoteException.
 */
package app.pkg;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.os.RemoteException;

/**
 * Looks up installed apps through the framework's package manager. A root process started by
 * app_process has no Context, so it asks ActivityThread's package manager binder for user 0.
 */
public class AppInfoProvider {
    private static final AppInfoProvider INSTANCE = new AppInfoProvider();

    public static AppInfoProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the package is not installed.
     */
    public ApplicationInfo getApplicationInfo(String packageName) throws RemoteException {
        return ActivityThread.getPackageManager().getApplicationInfo(packageName, 0L, 0);
    }
}
