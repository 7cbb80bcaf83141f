package app.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import dialog.AlertDialogBuilder;
import android.graphics.drawable.InsetDrawable;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import theme.ThemeColors;

/**
 * Alert dialog that hosts a MaterialCalendarView. All setup is done by Builder, which keeps
 * references to the views and decorators it creates.
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Theme id 0 makes AlertDialog fall back to the context's default alert dialog theme.
     */
    protected DatePickerDialog(Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(Context context, int themeResId, DateSetListener listener) {
        super(context, themeResId);
    }

    /**
     * Determine the proper accent color according to the theme that has been set.
     *
     * @param context The current context.
     * @return The theme's accent color.
     */
    public static int resolveAccentColor(Context context) {
        // resolveRefs true follows attribute references, so data holds the final color. If the
        // theme does not define colorAccent, data keeps its initial 0, which is fully transparent.
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue,
                true);

        return typedValue.data;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * month is zero-based like Calendar.MONTH. isOk false means no date was chosen, and year,
     * month and day are then all 0.
     */
    public interface DateSetListener {
        void onDateSet(int year, int month, int dayOfMonth, boolean isOk);
    }

    /**
     * In range mode: the chosen days, first to last (a single day comes twice), with isOk true;
     * null and false when the selection was cleared.
     */
    public interface Callback {
        void onDatesPicked(List<Calendar> dates, boolean isOk);
    }

    /**
     * Views and decorators are created in create(), so configureButtons and the selection
     * listeners only work after create() has run.
     */
    public static class Builder extends AlertDialogBuilder {

        private Context context;
        private int color = 0;
        private CharSequence title;
        private String subtitle;
        private boolean hasNeutral = false;
        private Calendar selectedDate;
        private List<Calendar> selectedDates;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private DateSetListener listener;
        private Callback callback;
        /**
         * Range mode's days as the listeners last reported them.
         */
        private List<CalendarDay> rangeDates;
        private Calendar minDate;
        private DialogInterface.OnClickListener neutralListener;
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;

        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;
        private TextView titleView;
        private TextView subtitleView;
        private TextView weekdayView;
        private MaterialCalendarView calendarView;
        private SelectedDayDecorator2 baseDecorator;

        // Decorators for single date selection mode
        private DayViewDecorator allDaysDecorator;

        // Decorators for range date selection mode
        private SelectedDayDecorator selectedDayDecorator;
        private SelectedEndDayDecorator selectedEndDecorator;
        private WeekdayRangeDecorator weekdayRangeDecorator;
        private SundayRangeDecorator sundayRangeDecorator;
        private SaturdayRangeDecorator saturdayRangeDecorator;

        /**
         * Set the base color to be applied to this dialog. You should already
         * know material design guidelines for deciding the color of text
         * against the base color.
         *
         * @param color The color to set
         * @return This <code>Builder</code> object to allow for chaining of calls to set methods
         */
        public Builder setColor(int color) {
            // Alpha is forced to 255, so 0x80FF0000 becomes 0xFFFF0000. The range decorators build
            // their own translucent tint from the RGB part.
            this.color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        /**
         * Set the title to be shown in the header of the dialog.
         *
         * @param title The title to set
         * @return This <code>Builder</code> object to allow for chaining of calls to set methods
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            // The theme accent is the default color; setColor overrides it.
            this.color = DatePickerDialog.resolveAccentColor(context);
            this.context = context;
        }

        /**
         * Set the subtitle
         *
         * @param subtitle header subtitle
         * @return This <code>Builder</code> object to allow for chaining of calls to set methods
         */
        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @param text     The button text to show
         * @param listener The listener to use.
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        @Override
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = text;
            // A null text means no neutral button is added in create(), even when a listener is
            // given.
            this.hasNeutral = (text != null);
            return this;
        }

        /**
         * Set the date that is selected when the dialog is shown.
         *
         * @param selectedDate The date to preselect
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        /**
         * Set the calendar's selection mode (MaterialCalendarView.SELECTION_MODE_*).
         */
        public Builder setSelectionMode(int mode) {
            this.selectionMode = mode;
            return this;
        }

        /**
         * Set the days selected when the dialog is shown in range mode. As for setSelectedDate, a
         * missing day or a time of 0 means no preselection.
         */
        public Builder setRange(Calendar startDate, Calendar endDate) {
            if (startDate != null && endDate != null && startDate.getTimeInMillis() != 0 && endDate.getTimeInMillis() != 0) {
                this.selectedDates = new ArrayList<>(Arrays.asList(startDate, endDate));
            }
            return this;
        }

        /**
         * Set the callback that receives the chosen range in range mode.
         */
        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Set the listener that receives the result when the positive or neutral button is pressed.
         *
         * @param listener The listener to use
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setListener(DateSetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets the text to be displayed for the positive button of the dialog.
         *
         * @param text     The text to display in the positive button.
         * @param listener Not used.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            return this;
        }

        /**
         * Creates the dialog with the arguments supplied to this builder, shows it
         * and then styles its buttons.
         */
        @Override
        public AlertDialog show() {
            // Buttons exist only once the dialog is shown, so configureButtons must follow
            // dialog.show(). Before that, getButton returns null.
            AlertDialog dialog = create();
            dialog.show();
            configureButtons(dialog);
            return dialog;
        }

        private void configureButtons(AlertDialog dialog) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (positiveButton != null) {
                positiveButton.setTextColor(color);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(color);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(color);
            }

            // The neutral button stays hidden until a date is selected
            if (neutralButton != null) {
                // Setting a click listener on the button replaces the dialog's own button handler.
                // For this button, onNeutralClick and the automatic dismiss then do not run.
                if (this.neutralListener != null) {
                    neutralButton.setOnClickListener(v -> neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL));
                }

                // INVISIBLE rather than GONE keeps the button's space, so the button row does not
                // shift when updateHeader shows it.
                neutralButton.setVisibility(View.INVISIBLE);

            }

            // A time of 0 counts as "no preselection". A date before minDate is dropped. The same
            // calendar day as minDate is still accepted when its time of day is earlier.
            if (selectedDate != null && selectedDate.getTimeInMillis() != 0) {
                CalendarDay date = toCalendarDay(selectedDate);
                if (minDate == null || selectedDate.after(minDate) || date.equals(toCalendarDay(minDate))) {
                    calendarView.setDateSelected(date, true);
                    calendarView.setSelectedDate(date);
                    // Called by hand so the decorators and header reflect the preselected day.
                    dateSelectedListener.onDateSelected(calendarView, date, true);
                }
            }

            // This applies only to two or more dates. The list is sorted in place, so its element
            // order changes.
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates);
                CalendarDay firstDate = toCalendarDay(selectedDates.get(0));
                CalendarDay lastDate = toCalendarDay(selectedDates.get(selectedDates.size() - 1));
                calendarView.setDateSelected(firstDate, true);
                // A range whose ends fall on the same calendar day is shown as a single selection.
                if (firstDate != null && firstDate.equals(lastDate)) {
                    calendarView.setSelectedDate(firstDate);
                    dateSelectedListener.onDateSelected(calendarView, firstDate, true);
                } else {
                    calendarView.selectRange(firstDate, lastDate);
                }
            }
        }

        /**
         * The header reads as the short weekday, then ",", then the abbreviated month and day with
         * no year. A null date leaves the previous header text in place.
         */
        private void updateHeader(Calendar date, Calendar endDate) {
            if (date != null) {
                weekdayView.setVisibility(View.VISIBLE);
                SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
                String text = format.format(date.getTime()) + ","
                        + DateUtils.formatDateTime(getContext(), date.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                weekdayView.setText(text);
            }

            // The neutral button shows only when it was configured and a date is currently
            // selected.
            if (neutralButton != null && hasNeutral)
                neutralButton.setVisibility(date != null ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Creates the dialog without showing it.
         */
        @Override
        public AlertDialog create() {
            // Each call builds a new dialog and overwrites the Builder's view and decorator
            // fields, so one Builder drives only the most recently created dialog.
            final AlertDialog dialog = new DatePickerDialog(context);

            Window window = dialog.getWindow();
            Drawable drawable = context.getResources().getDrawable(ResourceIdsMain.dialogBackground);
            // Multiplying by BLACK zeroes the RGB and the add color replaces it, while alpha is
            // kept. The drawable's shape is filled with the theme's dialog background color.
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK,
                    ThemeColors.getColor(context, ColorIds.dialogBackgroundColor)));
            // The inset is horizontal only, px on the left and right, with none at top or bottom.
            int px = (int) context.getResources().getDimension(DimenRes.dialogHorizontalInset);
            window.setBackgroundDrawable(new InsetDrawable(drawable, px, 0, px, 0));

            // Inflate layout
            View view = LayoutInflater.from(context).inflate(LayoutRes.datePickerDialog, null);
            dialog.setView(view);

            titleView = view.findViewById(ViewIds.title);
            weekdayView = view.findViewById(ViewIds.dateHeader);
            calendarView = view.findViewById(ViewIds.calendarView);

            titleView.setText(title);
            subtitleView = view.findViewById(ViewIds.subtitle);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

            // Default decorator for the base style
            baseDecorator = new SelectedDayDecorator2(context, null);
            calendarView.addDecorator(baseDecorator);

            // Setup and add decorators
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(color);
            // The same listener serves both modes; it forwards to the range decorators only in
            // range mode.
            calendarView.setOnDateChangedListener(dateSelectedListener);

            // Decorator fields for the mode not chosen stay null. Code that touches them must
            // check selectionMode first.
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                allDaysDecorator = new AllDaysDecorator(context, color);
                calendarView.addDecorator(allDaysDecorator);
                calendarView.setShowOtherDates(2);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                selectedDayDecorator = new SelectedDayDecorator(context, null, color);
                selectedEndDecorator = new SelectedEndDayDecorator(context, null, color);
                weekdayRangeDecorator = new WeekdayRangeDecorator(context, null, color);
                sundayRangeDecorator = new SundayRangeDecorator(context, null, color);
                saturdayRangeDecorator = new SaturdayRangeDecorator(context, null, color);

                calendarView.addDecorators(selectedDayDecorator, selectedEndDecorator,
                        weekdayRangeDecorator, sundayRangeDecorator, saturdayRangeDecorator);

                calendarView.setOnRangeSelectedListener(rangeSelectedListener);
                calendarView.setShowOtherDates(2);
            }

            // Apply minDate to the calendar state
            if (minDate != null) {
                CalendarDay date = toCalendarDay(minDate);
                calendarView.state().edit().setMinimumDate(date).commit();
            }

            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    positiveText,
                    (d, w) -> onPositiveClick(d, w));

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    negativeText,
                    (d, w) -> onNegativeClick(d, w));//called cancel

            if (hasNeutral) {

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        neutralText,
                        (d, w) -> onNeutralClick(d, w));

            }

            return dialog;
        }

        /**
         * CalendarDay months are 1-based, so March (3) is reported as 2. With no selection, the
         * listener gets (0, 0, 0, false).
         */
        private void onPositiveClick(DialogInterface dialog, int which) {
            CalendarDay date = calendarView.getSelectedDate();
            // Fire the listener callback
            if (this.listener != null) {
                if (date != null) {
                    this.listener.onDateSet(date.getYear(), date.getMonth(), date.getDay(), true);
                } else {
                    this.listener.onDateSet(0, 0, 0, false);
                }
            }

            if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                List<CalendarDay> dates = rangeDates;
                List<Calendar> calendars = toCalendars(dates);
                if (calendars != null && calendars.size() == 1) {
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(calendars.get(0).getTime());
                    calendars.add(endCal);
                }
                if (callback != null) {
                    callback.onDatesPicked(calendars, true);
                }
            }
        }

        /**
         * cancel() rather than dismiss() so the dialog's cancel listener also runs.
         */
        private static void onNegativeClick(final DialogInterface dialog, int which) {
            dialog.cancel();
        }

        private void onNeutralClick(DialogInterface dialog, int which) {
            calendarView.clearSelection();
            rangeDates = null;
            // The neutral action reports "no date" the same way as a positive click without a
            // selection.
            if (this.listener != null) {
                this.listener.onDateSet(0, 0, 0, false);
            }
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE && callback != null) {
                callback.onDatesPicked(null, false);
            }
        }

        /**
         * Only year, month and day are set. The other fields keep the moment of the call:
         * converting at 14:30 gives that date at 14:30. Null in gives null out.
         */
        private Calendar toCalendar(CalendarDay date) {
            if (date != null) {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, date.getYear()); // year: int
                calendar.set(Calendar.MONTH, date.getMonth()); // month: int (0 - 11)
                calendar.set(Calendar.DAY_OF_MONTH, date.getDay()); // dayOfMonth: int

                return calendar;
            }

            return null;
        }

        /**
         * Calendar and CalendarDay months are both 0-based, so January stays 0.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            return (calendar != null)
                    ? CalendarDay.from(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    : null;
        }

        /**
         * A null list gives null; an empty list gives an empty list. Each entry is converted one
         * for one.
         */
        private List<Calendar> toCalendars(List<CalendarDay> dates) {
            List<Calendar> list = null;
            if (dates != null) {
                list = new ArrayList<>();
                for (CalendarDay date : dates) {
                    list.add(toCalendar(date));
                }
            }
            return list;
        }

        /**
         * A deselection (selected false) passes a null date to the header, which hides the neutral
         * button but keeps the last header text.
         */
        private OnDateSelectedListener dateSelectedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView w, CalendarDay d, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + d + ", selected: " + selected);

                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    selectedDayDecorator.onDateSelected(w, d, selected);
                    selectedEndDecorator.onDateSelected(w, d, selected);
                    weekdayRangeDecorator.onDateSelected(w, d, selected);
                    sundayRangeDecorator.onDateSelected(w, d, selected);
                    saturdayRangeDecorator.onDateSelected(w, d, selected);
                }

                baseDecorator.onDateSelected(w, d, selected);
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    rangeDates = selected ? new ArrayList<>(Collections.singletonList(d)) : null;
                }

                calendarView.invalidateDecorators();

                Calendar date = selected ? toCalendar(d) : null;
                updateHeader(date, null);
            }
        };

        private OnRangeSelectedListener rangeSelectedListener = new OnRangeSelectedListener() {

            @Override
            public void onRangeSelected(MaterialCalendarView w, List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + dates.size());

                // Decorators receive a copy, never the library's own list.
                List<CalendarDay> list = new ArrayList<>(dates);

                baseDecorator.onRangeSelected(w, list);
                selectedDayDecorator.onRangeSelected(w, list);
                selectedEndDecorator.onRangeSelected(w, list);
                weekdayRangeDecorator.onRangeSelected(w, list);
                sundayRangeDecorator.onRangeSelected(w, list);
                saturdayRangeDecorator.onRangeSelected(w, list);
                rangeDates = list;

                calendarView.invalidateDecorators();
                // An empty range gives a null first date, which hides the neutral button.
                Calendar firstDate = (list.size() > 0) ? toCalendar(list.get(0)) : null;
                Calendar lastDate = (list.size() > 1) ? toCalendar(list.get(dates.size() - 1)) : null;
                updateHeader(firstDate, lastDate);
            }
        };
    }
}
