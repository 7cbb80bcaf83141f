/*
 * Finishes an account switch once the live meet has been left. Both outcomes dismiss the progress
 * indicator shown by checkSwitchConditions and select the account, so a failed leave does not
 * block the switch. Success posts the selection to the main thread, while an error calls it
 * directly.
 */
package app.resources;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.alerts.ProgressHelper;

class MeetSwitchCallback implements MeetCallback<Void> {
    final ClientInternal.SwitchCallback callback;

    final Account account;

    MeetSwitchCallback(ClientInternal.SwitchCallback callback, Account account) {
        this.callback = callback;
        this.account = account;
    }

    @Override
    public void onError(MeetError meetError) {
        ProgressHelper.dismiss2();
        if (callback != null) {
            callback.onAccountSelected(account);
        }
    }

    @Override
    public void onCompleted(Void s) {
        ProgressHelper.dismiss2();
        if (callback != null) {
            ClientInternal.mainHandler.post(() -> invokeCallback(callback, account));
        }
    }

    private static void invokeCallback(ClientInternal.SwitchCallback callback, Account account) {
        callback.onAccountSelected(account);
    }
}
