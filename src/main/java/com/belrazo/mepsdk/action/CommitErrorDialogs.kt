/*
 * Shows an alert dialog after an action commit fails, picking title and message from the error
 * code, the exact error message text and the view model's flow type. A null error shows nothing.
 * Some cases mark the dialog as terminal, and it then has only a dismiss button that calls
 * doneCallback. Every other case gets a dismiss button that just closes the dialog and a retry
 * button that calls commit() on the view model again.
 */
package com.belrazo.mepsdk.action

import android.content.Context
import android.content.DialogInterface
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.resources.StringRes

object CommitErrorDialogs {
/**
 * doneCallback defaults to null and runs only from the dismiss button of a terminal dialog; a
 * retry dialog never calls it.
 */
fun showCommitErrorDialog(error: ActionCommitError?, context: Context, actionViewModel: ActionViewModel<*>, doneCallback: (() -> Unit)? = null) {
    Log.d("NewActionFragment", "showCommitErrorDialog: ")
    if (error != null) {
        val builder = AlertDialogBuilder(context)
        var finishOnDismiss = false
        if (error.errorCode == 3000) {
            builder.setTitle(StringRes.commit_error_3000_title).setMessage(StringRes.commit_error_3000_message)
        } else if (error.errorCode == 409) {
            // Only the exact text "Unable to save changes" gets the conflict dialog; any other
            // message with code 409 falls back to the generic error with retry.
            if (error.message != "Unable to save changes") {
                builder.setTitle(StringRes.commit_error_title).setMessage(StringRes.commit_error_message)
            } else {
                // Flow type 200 uses the fixed default label; any other type asks BinderActionUtil
                // for a label built from the type and the view model's title.
                val actionLabel: String = if (actionViewModel.flowType.type == 200) {
                    context.getString(StringRes.default_action_label)
                } else {
                    BinderActionUtil.getActionLabel(actionViewModel.flowType.type, null, true, actionViewModel.title)
                }
                builder.setTitle(StringRes.action_conflict_title).setMessage(context.getString(StringRes.action_unavailable_message, actionLabel))
                finishOnDismiss = true
            }
        } else if (error.errorCode == 404) {
            // Same split as for 409: only the exact text "Action was deleted" makes a terminal
            // dialog.
            if (error.message != "Action was deleted") {
                builder.setTitle(StringRes.commit_error_title).setMessage(StringRes.commit_error_message)
            } else {
                val actionLabel: String = if (actionViewModel.flowType.type == 200) {
                    context.getString(StringRes.default_action_label)
                } else {
                    BinderActionUtil.getActionLabel(actionViewModel.flowType.type, null, true, actionViewModel.title)
                }
                builder.setTitle(context.getString(StringRes.action_deleted_title)).setMessage(context.getString(StringRes.action_unavailable_message, actionLabel))
                finishOnDismiss = true
            }
        } else if (error.errorCode == 2083) {
            if (error.message != "Editor type internal only") {
                builder.setTitle(StringRes.commit_error_title).setMessage(StringRes.commit_error_message)
            } else {
                builder.setTitle(context.getString(StringRes.editor_internal_only_title)).setMessage(context.getString(StringRes.editor_internal_only_message))
                finishOnDismiss = true
            }
        } else {
            builder.setTitle(StringRes.commit_error_title)
            // Any other code, e.g. 500 with flow type 75, gets the type-specific message and a
            // terminal dialog; other flow types keep retry.
            if (actionViewModel.flowType.type != 75) {
                builder.setMessage(StringRes.commit_error_message)
            } else {
                builder.setMessage(StringRes.commit_error_type_75_message)
                finishOnDismiss = true
            }
        }
        Log.d("NewActionFragment", "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
        if (finishOnDismiss) {
            builder.setNegativeButton(StringRes.dialog_dismiss) { dialog, which -> notifyDismissed(doneCallback, dialog, which) }.show()
        } else {
            builder.setNegativeButton(StringRes.dialog_dismiss, null)
                .setPositiveButton(StringRes.dialog_retry) { dialog, which -> retryCommit(actionViewModel, dialog, which) }.show()
        }
    }
}

private fun retryCommit(actionViewModel: ActionViewModel<*>, dialog: DialogInterface?, which: Int) {
    actionViewModel.commit()
}

private fun notifyDismissed(doneCallback: (() -> Unit)?, dialog: DialogInterface?, which: Int) {
    doneCallback?.invoke()
}
}
