/*
 * Receives the binder loaded after a search result tap, clears the progress indicator, and routes
 * to the adapter's open method for the item's type; a null binder shows the access-denied dialog,
 * and an error is only logged.
 */
package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem;
import com.belrazo.mepsdk.alerts.ProgressHelper;

import app.resources.ClientInternal;

import app.util2.TraceLogger;

class SearchItemClickCallback implements Callback<UserBinder> {
    final GlobalSearchAdapter adapter;
    final String type;
    final SearchItem item;

    SearchItemClickCallback(GlobalSearchAdapter adapter, String type, SearchItem item) {
        this.adapter = adapter;
        this.type = type;
        this.item = item;
    }

    /**
     * Type strings are matched the same way as in the adapter; user boards open their chat by
     * object id directly rather than through an adapter method.
     */
    @Override
    public void onSuccess(UserBinder data) {
        ProgressHelper.dismiss2();
        if (data == null) {
            adapter.showAlertDialog();
        } else {
            if (GlobalSearchAdapter.isCommentType(type)) {
                adapter.onCommentClicked(data, item);
            } else if ("file".equals(type) ||
                    "signature".equals(type)) {
                adapter.onFileOrSignatureClicked(data, item, type);
            } else if ("todo".equals(type)) {
                adapter.openTodoItem(data, item);
            } else if ("transaction".equals(type)) {
                adapter.notifyTransactionSelected(data, item);
            } else if ("user_board".equals(type)) {
                ClientInternal.openChat(item.getObjectId(), 0L, (Bundle) null, null);
            }
        }
    }

    /**
     * Errors only dismiss progress and log; no dialog is shown, unlike a null binder on success.
     */
    @Override
    public void onError(int code, String message) {
        ProgressHelper.dismiss2();
        TraceLogger.logError(GlobalSearchAdapter.TAG, "errorCode==" + code + " ,message==" + message);
    }
}
