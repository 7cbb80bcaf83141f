/*
 * Shows a snackbar with StringRes.Fw in the content view of the Activity it is run with, after
 * SetNewPasswordActivity has set a password by verification code and finished.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import app.resources.StringRes;

import com.belrazo.mepsdk.util2.ActivityTask;
import com.belrazo.mepsdk.util2.SnackbarUtils;

class SetNewPasswordSnackbarRetryAction extends ActivityTask {
    final SetNewPasswordActivity setNewPasswordActivity;

    SetNewPasswordSnackbarRetryAction(SetNewPasswordActivity setNewPasswordActivity) {
        this.setNewPasswordActivity = setNewPasswordActivity;
    }

    @Override
    public void run(Activity activity) {
        // get container view
        View containerView = activity.findViewById(android.R.id.content);
        // If the given activity has no content view, nothing is shown.
        if (containerView == null) {
            return;
        }
        // show snackbar
        SnackbarUtils.showSnackbarFromResId(
            containerView,
            StringRes.Fw,
            0);
    }
}
