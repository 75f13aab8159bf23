/*
 * Compile-time stand-in for the device platform's android.content.pm.PackageManager, which still
 * has the system-only installPackage call. Only the members this app calls are here. At run time
 * the real class of the platform (under Robolectric, android-all's) is loaded in its place.
 */
package android.content.pm;

import android.content.Intent;
import android.net.Uri;
import android.util.AndroidException;

import java.util.List;

public abstract class PackageManager {
    public static final int INSTALL_REPLACE_EXISTING = 0x00000002;

    public static class NameNotFoundException extends AndroidException {
        public NameNotFoundException() {
        }

        public NameNotFoundException(String name) {
            super(name);
        }
    }

    public abstract PackageInfo getPackageInfo(String packageName, int flags)
            throws NameNotFoundException;

    public abstract List<ResolveInfo> queryIntentActivities(Intent intent, int flags);

    /** Installs the package at packageURI and reports the result to observer. */
    public abstract void installPackage(Uri packageURI, IPackageInstallObserver observer,
            int flags, String installerPackageName);
}
