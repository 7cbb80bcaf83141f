/*
 * A screen where the user enters a number of days or weeks and saves it as a due-date duration in
 * milliseconds on the shared view model. newInstance must supply the view model before the
 * fragment is used. onViewCreated attaches DaysRangeFilter to the number field and fills the
 * days/weeks dropdown, whose clicks set selectedUnitIndex. The Done action view and the save menu
 * item both call saveDueDate, which writes timestamps and then pops the back stack. An empty field
 * writes 0, clearing the due date.
 */
package com.belrazo.mepsdk.action

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import app.resources.R
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.util.Log

class CustomDueDateFragment : BaseFragment2() {

    /**
     * Follows the order of the dropdown items built in onViewCreated, and any non-zero index
     * counts as weeks. If the user never picks an item it stays 0, so the number is read as days.
     */
    private var selectedUnitIndex: Int = 0 // 0 -> days, 1 -> weeks
    private lateinit var mNumberEt: TextInputEditText
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView

    /**
     * Assigned only in newInstance, and saveDueDate requires it to be set.
     */
    lateinit var viewModel: ActionViewModel<*>

    companion object {
        private const val TAG = "CustomDueDateFragment"
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return CustomDueDateFragment().apply {
                this.viewModel = viewModel
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mepsdk_activity_custom_due_date, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked and the Done action never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items contributed by the host, so only the save item from this menu remains.
        menu.clear()
        inflater.inflate(R.menu.mepsdk_menu_item_save, menu)
        val saveMenuItem = menu.findItem(R.id.save)
        if (saveMenuItem != null) {
            val context = requireContext()
            val actionView = ActionTextView(context)
            val doneText = getString(R.string.Done)
            actionView.text = doneText
            // The custom action view takes the item's clicks, so this listener calls saveDueDate
            // directly instead of relying on onOptionsItemSelected.
            actionView.setOnClickListener { saveDueDate() }

            saveMenuItem.actionView = actionView
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                saveDueDate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun saveDueDate() {
        if (!TextUtils.isEmpty(mNumberEt.text?.trim())) {
            // DaysRangeFilter only lets through whole numbers from 1 to 99, so this parse gets
            // digits.
            val input = mNumberEt.text.toString().trim().toInt()

            Log.d(TAG, "onOptionsItemSelected: input=$input, selectionIndex=$selectedUnitIndex")

            // Example: 3 with weeks selected gives 21 days, and 21 × 86,400,000 = 1,814,400,000
            // ms.
            val realDueDateCount = if (selectedUnitIndex != 0) { // check if user want weeks
                input * 7
            } else input

            // The Int count times the Long constant is computed as a Long. At most 99 × 7 = 693
            // days.
            viewModel.timestamps.setValue((realDueDateCount * DueDateOptions.oneDayMillis))

            Log.d(TAG, "onOptionsItemSelected: converted due date -> ${viewModel.timestamps.value}")
        } else {
            Log.d(TAG, "onOptionsItemSelected: clear due date")

            /**
             * Clear due date when empty
             */
            viewModel.timestamps.setValue(0L)
        }
        // Runs after both branches, so saving always returns to the previous screen.
        parentFragmentManager.popBackStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mNumberEt = view.findViewById(R.id.et_number)
        // Replaces any input filters the layout set with this single range filter.
        mNumberEt.filters = arrayOf(DaysRangeFilter())

        mDaysOrWeeksTv = view.findViewById(R.id.tv_days_weeks)

        val items = listOf(getString(R.string.days), getString(R.string.weeks))
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items)
        mDaysOrWeeksTv.setAdapter(adapter)
        mDaysOrWeeksTv.setOnItemClickListener { _, _, position, _ ->
            selectedUnitIndex = position
        }
    }

    /**
     * Keeps the number field empty or within 1 to 99 by judging the text as it would look after
     * each edit.
     */
    class DaysRangeFilter: InputFilter {

        private val minDays = 1
        private val maxDays = 99

        override fun filter(source: CharSequence?,
                            start: Int,
                            end: Int,
                            dest: Spanned?,
                            dstart: Int,
                            dend: Int): CharSequence? {

            /**
             * Clear input number out of [1, 99]
             */
            try {
                // The edit is applied to the current text at its position. With "9" present, typing
                // "5" after it gives 95 and is kept, while "99" plus "9" gives 999 and is dropped. A
                // lone "0" gives 0 and is dropped. An empty field is allowed.
                val result = (dest ?: "").toString().replaceRange(dstart, dend, source?.subSequence(start, end) ?: "")
                // Deleting every character is allowed, so the field can be cleared to remove the
                // due date.
                if (result.isEmpty()) return null
                val input = result.toInt()
                if (input <= maxDays && minDays <= input) {
                    return null
                }
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }
            // Returning the replaced text discards the edit, including non-digits that fail to parse.
            return dest?.subSequence(dstart, dend) ?: ""
        }
    }
}
