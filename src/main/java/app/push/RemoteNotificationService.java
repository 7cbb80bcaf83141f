/*
 * Binder IPC interface with one call that passes a callback binder to the service. The nested stub
 * does the receiving side of the transactions by hand. A call transaction must carry the interface
 * descriptor token. FIRST_CALL_TRANSACTION unpacks a strong binder and forwards it to
 * registerCallback. INTERFACE_TRANSACTION replies with the descriptor, and other codes go to
 * Binder's default handling.
 */
package app.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteNotificationService extends IInterface {
    void registerCallback(IBinder callback) throws RemoteException;

    abstract class RemoteNotificationServiceStub extends Binder implements RemoteNotificationService {

        public RemoteNotificationServiceStub() {
            // Registers this object under the descriptor so a local queryLocalInterface lookup can
            // return it directly.
            attachInterface(this, "com.belrazo.binder.ui.notification.IRemoteNotificationService");
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside this range, so descriptor queries skip the token
            // check; a wrong token on a call makes enforceInterface throw SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.belrazo.binder.ui.notification.IRemoteNotificationService");
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code == IBinder.FIRST_CALL_TRANSACTION) {
                    registerCallback(data.readStrongBinder());
                    // Writing the no-exception header is what a caller-side reader checks before
                    // treating the call as successful.
                    reply.writeNoException();
                    return true;
                } else {
                    return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
