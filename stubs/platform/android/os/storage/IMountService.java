/*
 * Stand-in for the device platform's android.os.storage.IMountService, the mount service's
 * interface, which android-all 15 no longer has. Only the members this app calls are here.
 */
package android.os.storage;

import android.os.IBinder;
import android.os.RemoteException;

public interface IMountService {
    String DESCRIPTOR = "IMountService";

    /** The state of the volume mounted at mountPoint, one of Environment's MEDIA_ values. */
    String getVolumeState(String mountPoint) throws RemoteException;

    abstract class Stub {
        /** The service behind obj where it lives in this process, else null. */
        public static IMountService asInterface(IBinder obj) {
            return obj == null ? null : (IMountService) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
