/*
 * Stand-in for the device platform's android.content.pm.IPackageInstallObserver, the callback of
 * PackageManager.installPackage, which android-all 15 no longer has. Only the members this app
 * uses are here.
 */
package android.content.pm;

import android.os.Binder;

public interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);

    abstract class Stub extends Binder implements IPackageInstallObserver {
    }
}
