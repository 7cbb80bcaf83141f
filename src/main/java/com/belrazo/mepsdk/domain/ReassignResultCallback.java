/*
 * Reports the outcome of a reassign: an error reopens ReassignTargetCallback's yes/no dialog, with
 * retry offered for code 3000, and success clears selectedMember and shows a snackbar in the
 * fragment container.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import app.resources.StringRes;
import app.resources.ViewIds;

class ReassignResultCallback implements Callback<Void> {
    final ReassignTargetCallback target;

    /*package*/ ReassignResultCallback(ReassignTargetCallback target) {
        this.target = target;
    }

    @Override
    public void onError3(int errCode, String errMessage) {
        target.showReassignError(errCode == 3000);
    }

    @Override
    public void onSuccess(Void result) {
        target.chatActivity.selectedMember = null;
        SnackbarUtils.showSnackbarFromResId(target.chatActivity.findViewById(ViewIds.fragmentContainer),
                StringRes.reassignSucceeded, -1);
    }
}
