/*
 * Reacts to a boolean result for ChatFragment. Errors and a false result are only logged, while
 * true calls the fragment's toggleSendEnabled and then updateInputPanel.
 */
package com.belrazo.mepsdk.chat3;

import com.belrazo.util.Log;

import app.callback.ResultCallback;

class TwoFactorCallback implements ResultCallback<Boolean> {
    final ChatFragment chatFragment;
    TwoFactorCallback(ChatFragment fragment){
        chatFragment = fragment;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("ChatFragment", "ChatFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
    }

    @Override
    public void onCompleted(Boolean status) {
        Log.i("ChatFragment", "ChatFragment add file 2FA: onCompleted() called with: result = {}", status);
        // Unboxing the Boolean means a null result throws NullPointerException.
        if (status) {
            chatFragment.toggleSendEnabled();

            chatFragment.updateInputPanel();
        }
    }
}
