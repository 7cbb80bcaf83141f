/*
 * Provides the due-date choices, in milliseconds, and their labels. buildItemValues starts from
 * the presets: none (0), 3, 5, 7 and 14 days, and -1 for custom. It adds a positive due date that
 * is not already listed and sorts the list with custom last. getItemLabels maps each value to
 * text, with 0 and -1 getting fixed labels and all others formatted as durations.
 */
package com.belrazo.mepsdk.action

import android.content.Context
import app.resources.R
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.util.Log

internal class DueDateOptions {
    companion object {
        /**
         * 24 × 3600 × 1000 = 86,400,000 fits in an Int and is then widened to Long.
         */
        val oneDayMillis: Long = 24 * 3600 * 1000 // milliseconds
        private val threeDaysMillis: Long = 3 * oneDayMillis
        private val fiveDaysMillis: Long = 5 * oneDayMillis
        private val sevenDaysMillis: Long = 7 * oneDayMillis
        private val fourteenDaysMillis: Long = 14 * oneDayMillis

        private const val unlimitedMillis: Long = -1L
        /**
         * The value -1 serves as the custom choice.
         */
        val CUSTOM: Long = unlimitedMillis

        private const val noneMillis: Long = 0L
        val NO_DUE_DATE: Long = noneMillis

        private val optionValues: List<Long> = listOf(
            noneMillis, threeDaysMillis, fiveDaysMillis, sevenDaysMillis, fourteenDaysMillis, unlimitedMillis
        )

        // Sorts ascending, with the unlimited value always last
        private val valueComparator = Comparator<Long> { l, r ->
            if (l == unlimitedMillis) {
                // The unlimited value compares greater than every other value, so sorting puts it
                // at the end.
                1
            } else if (r == unlimitedMillis) {
                -1
            } else {
                l.compareTo(r)
            }
        }

        fun buildItemValues(dueDate: Long): List<Long> {
            val itemValues = optionValues.toMutableList()

            // Example: a due date of 10 days (864,000,000) is added and sorts between 7 and 14
            // days, before -1. A 7-day due date is not duplicated, and zero or negative values are
            // never added.
            if (dueDate > 0 && itemValues.indexOf(dueDate) == -1) {
                Log.d("NewActionFragment", "toValues: $dueDate is added")
                itemValues.add(dueDate)
            }

            itemValues.sortWith(valueComparator)
            return itemValues
        }

        fun getItemLabels(context: Context, itemIds: List<Long>): Array<String?> {
            return Array(itemIds.size) {
                // Compares by value, so 0 and -1 take the fixed labels and every other value is
                // formatted.
                when (itemIds[it]) {
                    NO_DUE_DATE -> context.getString(R.string.DueDateNone)
                    CUSTOM -> context.getString(R.string.DueDateUnlimited)
                    else -> context.getString(
                        R.string.DueDateSelected,
                        DateFormatter.formatDuration(context, itemIds[it])
                    )
                }
            }
        }
    }

}
