/*
 * Intercepts touches on group rows that cannot be picked, because they are outside the allowed ids
 * or over the member limit, so those touches never reach normal selection handling. Intercepted
 * gestures go to a gesture detector, and a confirmed single tap on such a row opens a dialog that
 * explains why it is blocked. Touches on rows that are allowed and selectable pass through
 * untouched.
 */
package clientgroups

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringRes
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

/**
 * Shows a warning when a tapped client group item cannot be selected,
 * and swallows touches on such items.
 */
class GroupTouchListener(
    private val context: Context,
    private val recyclerView: RecyclerView
) : RecyclerView.SimpleOnItemTouchListener() {

    private val gestureDetector: GestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Checking the allowed ids first means a row that is both disallowed and over the
            // limit shows the blocked dialog, not the limit alert.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val view = recyclerView.findChildViewUnder(e.x, e.y)
                if (view != null) {
                    val viewHolder = recyclerView.getChildViewHolder(view) as GroupsAdapter.GroupViewHolder
                    val key = viewHolder.createSelectionDetails().selectionKey ?: ""
                    val adapter = recyclerView.adapter as GroupsAdapter
                    if (!adapter.isKeyAllowed(key)) {
                        showSelectionBlockedDialog()
                    } else if (!adapter.isKeySelectable(key)) {
                        showUnableToSelectAlert()
                    }
                }
                return true
            }
        })

    private fun showSelectionBlockedDialog() {
        AlertDialogBuilder(context)
            .setTitle(StringRes.selection_dialog_title)
            .setMessage(StringRes.group_not_allowed_message)
            .setNegativeButton(StringRes.dialog_dismiss, null)
            .show()
    }

    private fun showUnableToSelectAlert() {
        Log.d("ClientGroupsAdapter", "showUnableToSelectAlert: ")
        // The limit value is passed twice to fill the message's two format arguments.
        AlertDialogBuilder(context)
            .setTitle(StringRes.selection_dialog_title)
            .setMessage(context.getString(StringRes.group_limit_message, 40, 40))
            .setNegativeButton(StringRes.dialog_dismiss, null)
            .show()
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    /**
     * Returning true claims the whole gesture for this listener, so its later events go to
     * onTouchEvent and the detector instead of to the row; any other row falls back to the
     * default, which does not intercept.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val view = rv.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val viewHolder = rv.getChildViewHolder(view) as GroupsAdapter.GroupViewHolder
            val key = viewHolder.createSelectionDetails().selectionKey ?: ""
            val adapter = recyclerView.adapter as GroupsAdapter
            if (!adapter.isKeySelectable(key) || !adapter.isKeyAllowed(key)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(rv, e)
    }
}
