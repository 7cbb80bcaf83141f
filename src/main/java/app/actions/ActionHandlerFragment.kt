package app.actions

import android.content.DialogInterface
import android.os.Bundle
import app.ApplicationDelegate
import app.resources.StringRes
import app.search2.BinderLoadPresenter
import app.todo2.TodoDetailsFragment
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.actionfilter.ActionsPresenter
import com.belrazo.mepsdk.actions.ActionsCompletedFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import dialog.AlertDialogBuilder
import org.parceler.Parcels

class ActionHandlerFragment : ActionsCompletedFragment() {

    /**
     * Holds the one pending binder load; each click replaces it, and cancelUpload releases it.
     */
    private var uploadTask: BinderLoadPresenter? = null

    /**
     * Calls cleanup on the current load and clears the field; does nothing when no load is
     * pending, so the progress listener, both callbacks and onDestroy can all call it.
     */
    private fun cancelUpload() {
        val task = uploadTask
        if (task != null) {
            task.cleanup()
            uploadTask = null
        }
    }

    /**
     * Each dialog helper builds and shows nothing when the fragment has no context, so a callback
     * arriving after detach stays silent.
     */
    private fun showErrorDialog() {
        val context = context
        val messageBuilder = if (context != null) AlertDialogBuilder(context) else null
        messageBuilder?.setTitleRes(StringRes.ERROR_TITLE)
                ?.setMessageRes(StringRes.ERROR_MESSAGE)
                ?.setPositiveButton(StringRes.DISMISS, null)
        messageBuilder?.showDialog()
    }

    private fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        val context = context
        val messageBuilder = if (context != null) AlertDialogBuilder(context) else null
        messageBuilder?.setTitleRes(StringRes.RETRY_TITLE)
                ?.setMessageRes(StringRes.RETRY_MESSAGE)
                ?.setNegativeButton(StringRes.DISMISS, null)
                ?.setPositiveButton(StringRes.POSITIVE_ACTION, listener)
        messageBuilder?.showDialog()
    }

    /**
     * Internal so ItemOpenCallback can offer the same rerun of the clicked action when opening a
     * loaded transaction fails.
     */
    internal fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val context = context
        val messageBuilder = if (context != null) AlertDialogBuilder(context) else null
        messageBuilder?.setTitleRes(StringRes.CONFIRM_TITLE)
                ?.setMessageRes(StringRes.CONFIRM_MESSAGE)
                ?.setNegativeButton(StringRes.DISMISS, null)
                ?.setPositiveButton(StringRes.POSITIVE_ACTION, listener)
        messageBuilder?.showDialog()
    }

    override fun onActionClicked(action: ActionEntity) {

        setShouldLoad(true)

        // Cancelling the progress indicator cancels the load, and the cancelUpload right after
        // drops any load left from an earlier click before the new one starts.
        ProgressHelper.showIndefiniteWithListener(context, true) { cancelUpload() }
        cancelUpload()

        var timelineSequence = 0L
        val entity = action.entity
        var entityType = "signature"
        if (entity is SignatureFile) {
            timelineSequence = (action.entity as SignatureFile).sequence
        } else if (entity is Task) {
            timelineSequence = (action.entity as Task).sequence
            entityType = "todo"
        } else if (entity is BinderTransaction) {
            timelineSequence = (action.entity as BinderTransaction).sequence
            entityType = "transaction"
        }

        val id = action.binderId
        val presenter = if (id != null)
            BinderLoadPresenter(
                    id,
                    entityType,
                    timelineSequence,
                    object : Callback<EntityBase> {
                        // The load is released and the progress hidden before branching on the
                        // loaded entity's type, and a null entity shows the error dialog.
                        override fun onSuccess(entityBase: EntityBase?) {
                            cancelUpload()
                            ProgressHelper.dismiss2()
                            if (entityBase != null) {
                                if (entityBase is SignatureFile) {
                                    // A signature opens only when the action has a feed sequence;
                                    // with none, the progress is gone and nothing opens.
                                    val feedSeq = action.feedSequence
                                    if (feedSeq != null) {
                                        Navigator.navigateToSignDetailWithFeed(context,
                                                action.binderId,
                                                entityBase,
                                                6,
                                                feedSeq)
                                    }

                                } else if (entityBase is Task) {
                                    val args = Bundle()
                                    val todo = BinderTodoVO()
                                    todo.copyFrom(action.entity as Task?)
                                    args.putParcelable("BinderTodoVO", Parcels.wrap(todo))
                                    args.putInt("arg_start_from_tag", 4)
                                    val feedSeq = action.feedSequence
                                    if (feedSeq != null) {
                                        args.putLong("feed_sequence", feedSeq)
                                    }
                                    args.putBoolean("extra_need_clear_focus_for_edittext", true)
                                    UiUtils.startStackActivityWithArg(activity, MXStackActivity::class.java,
                                            TodoDetailsFragment::class.java.name, args, "TodoDetailsFragment")
                                } else if (entityBase is BinderTransaction) {
                                    (this@ActionHandlerFragment.presenter as ActionsPresenter).loadTransaction(entityBase,
                                            ItemOpenCallback(this@ActionHandlerFragment, action))
                                }
                            } else {
                                showErrorDialog()
                            }
                        }

                        // Code 3000 while offline shows the retry dialog; any other code, or 3000
                        // with a connection, shows the confirm dialog. Either positive button
                        // reruns the action.
                        override fun onError3(errorCode: Int, errorMsg: String) {
                            cancelUpload()
                            ProgressHelper.dismiss2()
                            if (errorCode != 3000) {
                                showConfirmDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(action) })
                            } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                                showConfirmDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(action) })
                            } else {
                                showRetryDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(action) })
                            }
                        }
                    })
        else null
        // Stored before the load starts so the progress listener and onDestroy can cancel it.
        uploadTask = presenter
        presenter?.loadBinder()
        // Without a binder id there is nothing to load, so the progress shown above is closed and
        // the error dialog shown.
        if (presenter == null) {
            ProgressHelper.dismiss2()
            showErrorDialog()
        }
    }

    /**
     * A load still pending when the fragment is destroyed is cleaned up through cancelUpload.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelUpload()
    }
}
