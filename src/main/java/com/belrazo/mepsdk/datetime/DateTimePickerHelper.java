/*
 * Shows a date picker, then a time picker, and reports the combined choice as epoch milliseconds.
 * Both dialogs share one Calendar. The date dialog writes year, month and day into it, its
 * listener opens the time picker seeded from it, and applyTime writes hour and minute before
 * calling the TimeSelectListener. Days before today are blocked, and on today times before now are
 * blocked.
 */
package com.belrazo.mepsdk.datetime;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.TimePickerProxy;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

import app.resources.ColorIds;
import app.todo2.CustomButtonDatePickerDialog;

import theme.ThemeColors;

public class DateTimePickerHelper {

    public interface TimeSelectListener {
        void onTimeSelected(long timeInMills);
    }

    public static void showDateTimePicker(Context context, Fragment hostFragment, long timeInMills, String tag, CustomButtonDatePickerDialog.ButtonClickListener buttonClickListener, TimeSelectListener timeSelectListener) {

        CustomButtonDatePickerDialog dialog = new CustomButtonDatePickerDialog();
        final Calendar selectedCalendar = Calendar.getInstance();
        // A positive time preselects that moment and adds the argument that shows the dialog's
        // custom button. Zero or less starts at the current moment without that argument.
        if (timeInMills > 0) {
            selectedCalendar.setTimeInMillis(timeInMills);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCustomButton", true);
            dialog.setArguments(bundle);
        }
        dialog.setButtonListener(buttonClickListener);
        dialog.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                selectedCalendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimePickerProxy
                        .createProxy((hourOfDay, minute, second) -> applyTime(hourOfDay, minute, second)), selectedCalendar.get(Calendar.HOUR_OF_DAY), selectedCalendar.get(Calendar.MINUTE), false);
                timePickerDialog.enableSeconds(false);
                // Hours step by 1 and minutes by 5, and the false passed to newInstance puts the
                // picker in 12-hour mode.
                timePickerDialog.setTimeInterval(1, 5);

                Calendar now = Calendar.getInstance();
                // The check uses the just-set date with the time of day left from before. For
                // today the earliest time is the current clock time; for any later day it is
                // midnight.
                if (DateUtils.isToday(selectedCalendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.setAccentColor(ThemeColors.getColor(context, ColorIds.themeAccentColor, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(context));
                }
                AndroidUtils.showTimePicker(hostFragment, timePickerDialog, "REMIND_TIME_PICKER_DLG");
            }


            // Seconds and milliseconds are not reset, so they keep the values of the initial
            // Calendar. For example, a preselected time with 20 seconds returns those 20 seconds
            // too.
            private void applyTime(int hour, int minute, int second) {
                selectedCalendar.set(Calendar.HOUR_OF_DAY, hour);
                selectedCalendar.set(Calendar.MINUTE, minute);
                if (timeSelectListener != null) {
                    timeSelectListener.onTimeSelected(selectedCalendar.getTimeInMillis());
                }
            }
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setThemeDark(AndroidUtils.isDarkMode(context));
        }
        // now holds the current moment, so today stays selectable while earlier days are disabled.
        dialog.setMinDate(now);
        dialog.setAccentColor(ThemeColors.getColor(context, ColorIds.themeAccentColor, 0));
        AndroidUtils.showDatePickerDialog(hostFragment, dialog, tag);
    }
}
