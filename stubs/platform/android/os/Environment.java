/*
 * Compile-time stand-in for the device platform's android.os.Environment, which adds the vendor's
 * external SD card calls to the framework's. Only the members this app calls are here. At run time
 * the real class of the platform (under Robolectric, android-all's) is loaded in its place.
 */
package android.os;

import java.io.File;

public class Environment {
    public static final String MEDIA_REMOVED = "removed";
    public static final String MEDIA_MOUNTED = "mounted";

    public static File getExternalStorageDirectory() {
        throw new RuntimeException("Stub!");
    }

    public static String getExternalStorageState() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isExternalStorageEmulated() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isExternalStorageRemovable() {
        throw new RuntimeException("Stub!");
    }

    public static File getDownloadCacheDirectory() {
        throw new RuntimeException("Stub!");
    }

    /** The vendor's removable SD card, beside the primary external storage. */
    public static File getExternalSdDirectory() {
        throw new RuntimeException("Stub!");
    }

    /** The vendor's removable SD card state, one of the MEDIA_ values. */
    public static String getExternalSdState() {
        throw new RuntimeException("Stub!");
    }
}
