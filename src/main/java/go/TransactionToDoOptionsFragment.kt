/*
 * Lets the user set or clear a reminder date on a to-do, stored in the view model's
 * flowType.remindDate, where 0 means no reminder. The model is not kept in arguments: the factory
 * assigns it, and after a restore the host fragment must assign it again before onViewCreated
 * reads it. The picker's date callback and its custom-button callback both write remindDate and
 * then refresh the text field, which is the only view this screen updates.
 */
package go

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.datetime.DateTimePickerHelper
import com.belrazo.util.Log
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.todo2.CustomButtonDatePickerDialog
import app.ui.BaseFragment2

class TransactionToDoOptionsFragment : BaseFragment2(), CustomButtonDatePickerDialog.ButtonClickListener {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: TransactionTodoViewModel
    private lateinit var etRemindMe: TextInputEditText

    companion object Factory {
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = TransactionToDoOptionsFragment()
            // The generic bound accepts any ActionViewModel, but this cast throws
            // ClassCastException unless a TransactionTodoViewModel is passed.
            fragment.viewModel = viewModel as TransactionTodoViewModel
            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu hides the host's menu items while this screen is showing.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        return inflater.inflate(LayoutRes.fragment_todo_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(ViewIds.et_remind_me)
        etRemindMe.setOnClickListener {
            Log.d("TransactionToDoOptionsFragment", "onViewCreated: set reminder date")
            // The tag matches the one checked in onButtonClicked, and passing this fragment as the
            // listener routes the picker's custom button back to it.
            DateTimePickerHelper.showDateTimePicker(
                context,
                this,
                viewModel.flowType.remindDate,
                "REMIND_DATE_PICKER",
                this
            ) {
                viewModel.flowType.remindDate = it
                updateRemindMeText()
            }
        }
        // The text is filled only when a reminder is already set, so reopening the screen shows
        // the stored date.
        if (viewModel.flowType.remindDate > 0) {
            updateRemindMeText()
        }
    }

    override fun onButtonClicked(tag: String?, view: View?) {
        if ("REMIND_DATE_PICKER" == tag) {
            // The picker's custom button clears the reminder by resetting it to 0.
            viewModel.flowType.remindDate = 0
            updateRemindMeText()
        }
    }

    private fun updateRemindMeText() {
        // The value 0 means no reminder and empties the field, while any other value is formatted
        // into the remind-me string.
        if (viewModel.flowType.remindDate != 0L) {
            etRemindMe.setText(getString(StringRes.remind_me_at, AndroidUtils.formatDate(viewModel.flowType.remindDate)))
        }
        else {
            etRemindMe.setText("")
        }
    }

}
