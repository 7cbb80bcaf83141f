/*
 * Screen where the user sets a reminder time and chooses how many days a to-do stays editable and
 * completable. Every choice is written straight into the NewTodoViewModel shared with the parent
 * screen. The view model must be assigned (via newInstance or by NewTodoFragment) before
 * onViewCreated, because the lateinit field is read there. The radio groups translate between
 * button ids and day counts with toDaysValue and toCheckedId. The date picker either stores a
 * picked time or, through onButtonClicked, resets the reminder to 0.
 */
package com.belrazo.mepsdk.datetime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.util.Log
import app.todo2.CustomButtonDatePickerDialog
import app.ui.BaseFragment2
import app.resources.R

class AdditionalOptionsFragment : BaseFragment2(), CustomButtonDatePickerDialog.ButtonClickListener {

    lateinit var viewModel: NewTodoViewModel
    private lateinit var etRemindMe: TextInputEditText

    /**
     * A reminderTime of 0L means no reminder and empties the field; any other value is shown as
     * formatted date text.
     */
    private fun updateReminderText() {
        if (viewModel.reminderTime != 0L) {
            val text = getString(R.string.Remind_me_on, AndroidUtils.formatDate(viewModel.reminderTime))
            etRemindMe.setText(text)
        } else {
            etRemindMe.setText("")
        }
    }

    /**
     * Type 1 is the editable group and type 2 the completable group. Any unmatched id or type
     * falls through to 0, the same as the explicit N/A buttons; for example, type 2 with
     * rb_within_20_days_completable gives 20.
     */
    private fun toDaysValue(type: Int, checkedId: Int): Int {
        // 0: N/A, else number of days
        var days = 0
        when (type) {
            1 -> if (checkedId == R.id.rb_as_needed) {
                days = 0
            } else if (checkedId == R.id.rb_within_10_days_editable) {
                days = 10
            }
            2 -> if (checkedId == R.id.rb_none_completable) {
                days = 0
            } else if (checkedId == R.id.rb_within_10_days_completable) {
                days = 10
            } else if (checkedId == R.id.rb_within_20_days_completable) {
                days = 20
            }
            else -> {}
        }
        return days
    }

    /**
     * Inverse of toDaysValue. A day count outside the table (for example 15 for type 1) returns 0,
     * which the caller treats as "check nothing".
     */
    private fun toCheckedId(type: Int, days: Int): Int {
        // 0: N/A, else days checked id
        var id = 0
        when (type) {
            1 -> if (days == 0) {
                id = R.id.rb_as_needed
            } else if (days == 10) {
                id = R.id.rb_within_10_days_editable
            }
            2 -> if (days == 0) {
                id = R.id.rb_none_completable
            } else if (days == 10) {
                id = R.id.rb_within_10_days_completable
            } else if (days == 20) {
                id = R.id.rb_within_20_days_completable
            }
            else -> {}
        }
        return id
    }

    /**
     * Only reacts to the picker opened with tag REMIND_DATE_PICKER; that button drops the reminder
     * back to 0 and clears the field.
     */
    override fun onButtonClicked(tag: String?, button: View?) {
        if ("REMIND_DATE_PICKER" != tag) {
            return
        }

        viewModel.reminderTime = 0L
        updateReminderText()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Empties the menu so items contributed elsewhere in the activity do not show on this
        // screen.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            viewGroup: ViewGroup?,
            bundle: Bundle?
    ): View? {
        return inflater.inflate(R.layout.todo_fragment_additional_options, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu above to be called for this fragment.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener { 
            Log.d(TAG, "onViewCreated: set reminder date")
            // The picker starts at the current reminderTime; the lambda stores the chosen time,
            // while this fragment also receives the picker's extra button click.
            DateTimePickerHelper.showDateTimePicker(context, this@AdditionalOptionsFragment, viewModel.reminderTime,
                    "REMIND_DATE_PICKER", this@AdditionalOptionsFragment) { time ->
                viewModel.reminderTime = time
                updateReminderText()
            }
        }

        // When no reminder is set, the field keeps the layout's initial text.
        if (viewModel.reminderTime > 0) {
            updateReminderText()
        }

        val rgEditable = view.findViewById<RadioGroup>(R.id.rg_todo_editable)
        val rgCompletable = view.findViewById<RadioGroup>(R.id.rg_todo_completable)
        val rbEditableNA = view.findViewById<RadioButton>(R.id.rb_as_needed)
        // Selectable when there are no attendees or the first attendee is internal
        var canSelectInternal =
            viewModel.members3.isEmpty() || viewModel.members3[0].assignee?.isInternal == true
        Log.d(TAG, "onViewCreated: canSelectInternal=$canSelectInternal")
        // A null assignee or a null isInternal counts as not internal, which disables the N/A
        // option.
        rbEditableNA.isEnabled = canSelectInternal

        // Listeners are installed before the check() calls below, so restoring a selection also
        // writes the same day count back; for example, 10 maps to rb_within_10_days_editable and
        // back to 10.
        rgEditable.setOnCheckedChangeListener { _, checkedId ->
            viewModel.editableControl = toDaysValue(1, checkedId)
        }
        rgCompletable.setOnCheckedChangeListener { _, checkedId ->
            viewModel.completableControl = toDaysValue(2, checkedId)
        }

        // A result of 0 means no matching button, so the group keeps its layout default.
        var checkedId = toCheckedId(1, viewModel.editableControl)
        if (checkedId != 0) {
            rgEditable.check(checkedId)
        }

        checkedId = toCheckedId(2, viewModel.completableControl)
        if (checkedId != 0) {
            rgCompletable.check(checkedId)
        }

        // The completable section is hidden whenever the profile setting is enabled.
        view.findViewById<Group>(R.id.group_completable_section).visibility =
                if (MyProfileInteractorImpl.getInstance().settings.isSettingEnabled) View.GONE else View.VISIBLE
    }

    companion object {
        private const val TAG: String = "AdditionalOptionsFragment"
        /**
         * The view model is set on the instance rather than in arguments, so it is lost on
         * recreation. The cast throws if a different ActionViewModel subtype is passed.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            fragment.viewModel = viewModel as NewTodoViewModel
            return fragment
        }
    }
}
