/*
 * Finishes opening a transaction action once ActionsPresenter.loadTransaction returns its board
 * item. On success it opens the flow screen with start tag 5 and the action's feed sequence when
 * present.
 */
package app.actions

import android.content.DialogInterface
import android.os.Bundle
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.alerts.Navigator

class ItemOpenCallback internal constructor(private val fragment: ActionHandlerFragment,
                                            private val actionEntity: ActionEntity) : Callback<BoardItem> {

    override fun onSuccess(item: BoardItem?) {
        // Both callbacks return at once if the fragment has no activity, so nothing navigates or
        // shows a dialog after it detaches.
        if (fragment.activity == null) {
            return
        }
        val args = Bundle()
        args.putInt("arg_start_from_tag", 5)
        val feedSeq = actionEntity.feedSequence
        if (feedSeq != null) {
            args.putLong("feed_sequence", feedSeq)
        }
        Navigator.navigateToFlowWhenReady(fragment.context,
                item,
                args)
    }

    /**
     * A failed load offers a retry of the clicked action.
     */
    override fun onError3(code: Int, message: String?) {
        if (fragment.activity == null) {
            return
        }
        fragment.showConfirmDialog(DialogInterface.OnClickListener { _, _ -> fragment.onActionClicked(actionEntity) })
    }
}
