package sync;

import com.belrazo.binder.model.SdkManager;

import app.util.OfflineQueue;

/**
 * Catches up on a reload: the work held back while offline runs now if the client is connected
 * (it otherwise runs when the user comes online).
 */
public final class SyncHelper {
    private SyncHelper() {
    }

    public static void sync() {
        if (SdkManager.getSdk() != null && SdkManager.getSdk().isConnected()) {
            OfflineQueue.getInstance().flush();
        }
    }
}
