/*
 * Builds an AlertDialog around a MaterialCalendarView for picking one date (mode 1) or a range
 * (mode 3), with a header showing the chosen start and end. The Builder's setters only store
 * options. create inflates the layout, wires the decorators and listeners, and adds the buttons.
 * show also applies the initial selection once the buttons exist. Calendar events pass through
 * dateSelectedListener or rangeSelectedListener, which update the decorators, redraw them and
 * refresh the header. The positive button reports the result through OnDateSetListener and, in
 * mode 3, Callback; the neutral button clears the selection and reports an empty result.
 */
package app.datepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends AlertDialog {
    /**
     * Resolves the theme's colorAccent with references followed, so tv.data holds the final ARGB
     * value rather than a resource id; if the theme lacks the attribute, tv.data keeps its initial
     * 0, which is fully transparent.
     */
    public static int getAccentColor(Context context) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorAccent, tv, true);
        return tv.data;
    }

    @Override
    public void show() {
        super.show();
    }

    protected DatePickerDialog(Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(Context context, int themeResId, OnDateSetListener listener) {
        super(context, themeResId);
    }

    /**
     * Gets the positive button's day with the month as CalendarDay holds it, or zeros with
     * selected false when nothing is selected or the neutral button cleared the selection.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, boolean selected);
    }

    /**
     * In mode 3: the chosen days, first to last (a single day comes twice), with isOk true; null
     * and false when the selection was cleared.
     */
    public interface Callback {
        void onDatesPicked(List<Calendar> dates, boolean isOk);
    }

    /**
     * Setters only store values; nothing reaches the calendar until create, and the initial
     * selection only until show.
     */
    public static class Builder extends AlertDialog.Builder {
        private Context context;
        /**
         * Starts as the theme accent and is replaced by setAccentColor; it colors the header, the
         * selection, the buttons and the mode decorators.
         */
        private int accentColor = 0;

        private CharSequence titleText;
        private View headerView;
        private Calendar minDate;
        private Calendar initialDate;
        /**
         * Read only by applyInitialSelection, which sorts it in place and needs at least two
         * entries to act.
         */
        private List<Calendar> initialDates;
        // Selection mode of the calendar view: 1 = single date, 3 = date range
        private int selectionMode = 1;
        /**
         * Assigned in create; the listeners and button handlers use it, so they only work once
         * create has run.
         */
        private MaterialCalendarView calendarView;

        private CharSequence positiveText;
        private Button positiveButton;
        private CharSequence neutralText;
        private Button neutralButton;
        private View.OnClickListener neutralListener;
        /**
         * True only when setNeutralText got non-null text; it decides whether create adds the
         * neutral button and whether updateHeader toggles it.
         */
        private boolean hasNeutralButton = false;
        private CharSequence negativeText;
        private Button negativeButton;

        /**
         * dayDecorator exists in every mode, singleDecorator only in mode 1, and the five fields
         * below only in mode 3, so code touching them checks selectionMode first.
         */
        private TodayDecorator dayDecorator;
        private DayViewDecorator singleDecorator;
        private SelectedDayDecorator highlightDecorator;
        private SelectedEndDayDecorator disabledDecorator;
        private WeekdayRangeDecorator dotDecorator;
        private SundayRangeDecorator rangeDecorator;
        private SaturdayRangeDecorator todayDecorator;

        private TextView placeholderTitle;
        private TextView startDateView;
        private TextView endDateView;
        private TextView startYearView;
        private TextView endYearView;

        private OnDateSetListener dateSetListener;
        private Callback callback;


        /**
         * In mode 3 every range decorator hears the tap before dayDecorator, then all are redrawn.
         * The header always gets a null end, so after a tap only the start shows; a deselect
         * passes a null start and brings back the placeholder title.
         */
        private OnDateSelectedListener dateSelectedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + date + ", selected: " + selected);
                if (selectionMode == 3) {
                    highlightDecorator.onDateSelected(widget, date, selected);
                    disabledDecorator.onDateSelected(widget, date, selected);
                    dotDecorator.onDateSelected(widget, date, selected);
                    rangeDecorator.onDateSelected(widget, date, selected);
                    todayDecorator.onDateSelected(widget, date, selected);
                }
                dayDecorator.onDateSelected(widget, date, selected);

                calendarView.invalidateDecorators();

                Calendar start = selected ? toCalendar(date) : null;
                Calendar end = null;
                updateHeader(start, end);
            }
        };

        /**
         * One copy of the range is shared by all six decorators instead of the widget's list.
         */
        private OnRangeSelectedListener rangeSelectedListener = new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + dates.size());

                List<CalendarDay> list = new ArrayList<>(dates);
                dayDecorator.onRangeSelected(widget, list);
                highlightDecorator.onRangeSelected(widget, list);
                disabledDecorator.onRangeSelected(widget, list);
                dotDecorator.onRangeSelected(widget, list);
                rangeDecorator.onRangeSelected(widget, list);
                todayDecorator.onRangeSelected(widget, list);
                calendarView.invalidateDecorators();

                // Start is the list's first day and end its last; e.g. 3, 4 and 5 May give 3 May
                // to 5 May, while a single day gives a null end, so only the start shows.
                Calendar start = list.size() > 0 ? toCalendar(list.get(0)) : null;
                Calendar end = list.size() > 1 ? toCalendar(list.get(dates.size() - 1)) : null;
                updateHeader(start, end);
            }
        };

        /**
         * Must run after the dialog is shown, because AlertDialog creates its buttons only then
         * and getButton returns null before. It colors the buttons and hides the neutral one, then
         * selects initialDate and the initialDates range through the same listener paths a tap
         * uses, so decorators and header match.
         */
        private void applyInitialSelection(AlertDialog dialog) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (positiveButton != null) {
                positiveButton.setTextColor(accentColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(accentColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(accentColor);
            }
            if (neutralButton != null) {
                if (neutralListener != null) {
                    // A View listener on the button replaces the dialog's own click handling, so
                    // with neutralListener set, the clear-selection handler from create and the
                    // automatic dismiss do not run for this button.
                    neutralButton.setOnClickListener(neutralListener);
                }

                // Do not show click listener at first, hide the button instead
                // Show it when initial date (start date) is set
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // A time of 0 milliseconds counts as no initial date.
            if (initialDate != null && initialDate.getTimeInMillis() != 0) {
                CalendarDay day = toCalendarDay(initialDate);
                // Selected when there is no minimum, when it is strictly after minDate, or when it
                // is on minDate's day; e.g. minDate 10 March 09:00 and initialDate 10 March 08:00
                // fail after() but match by day.
                if (minDate == null || initialDate.after(minDate) || day.equals(toCalendarDay(minDate))) {
                    calendarView.setDateSelected(day, true);
                    calendarView.setSelectedDate(day);
                    // Calling the listener directly updates decorators and header just as a tap
                    // would.
                    dateSelectedListener.onDateSelected(calendarView, day, true);
                }
            }
            if (initialDates != null && initialDates.size() > 1) {
                // After sorting, index 0 holds the earliest instant and the last index the latest.
                Collections.sort(initialDates, new CalendarOrder());

                CalendarDay start = toCalendarDay(initialDates.get(0));
                CalendarDay end = toCalendarDay(initialDates.get(initialDates.size() - 1));
                calendarView.setDateSelected(start, true);
                // Two entries on the same day, such as 5 May at 08:00 and 5 May at 18:00, are
                // shown as one selected day instead of a range.
                if (start != null && start.equals(end)) {
                    calendarView.setSelectedDate(start);
                    dateSelectedListener.onDateSelected(calendarView, start, true);
                } else {
                    calendarView.selectRange(start, end);
                }
            }
        }

        /**
         * A null start shows the placeholder and hides the start views with INVISIBLE, keeping
         * their space; a null end hides the end views with GONE, and a non-null end also hides the
         * placeholder. Dates use an abbreviated month without year, with the year in its own view.
         * The configured neutral button is visible exactly while a start exists.
         */
        private void updateHeader(Calendar start, Calendar end) {
            if (start == null) {
                placeholderTitle.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            } else {
                placeholderTitle.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);

                startYearView.setText(String.valueOf(start.get(Calendar.YEAR)));
                startDateView.setText(DateUtils.formatDateTime(getContext(), start.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }

            if (end == null) {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            } else {
                placeholderTitle.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);

                endYearView.setText(String.valueOf(end.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(), end.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }

            if (neutralButton != null && hasNeutralButton) {
                neutralButton.setVisibility((start != null) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Calendar and CalendarDay months are both zero-based: March is MONTH 2 and is passed as 2.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            if (calendar == null) {
                return null;
            }
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            return CalendarDay.from(year, month, day);
        }

        /**
         * Starts from the current instant, so hour, minute and second keep their present values.
         * Calendar.MONTH and CalendarDay's month are both zero-based.
         */
        private Calendar toCalendar(CalendarDay day) {
            if (day != null) {
                Calendar result = Calendar.getInstance(Locale.getDefault());
                result.set(Calendar.YEAR, day.getYear());
                result.set(Calendar.MONTH, day.getMonth());
                result.set(Calendar.DAY_OF_MONTH, day.getDay());
                return result;
            }
            return null;
        }

        /**
         * Null gives null and an empty list gives an empty list; each day goes through toCalendar.
         */
        private List<Calendar> toCalendars(List<CalendarDay> days) {
            List<Calendar> results = null;
            if (days != null) {
                results = new ArrayList<>();
                for (CalendarDay day : days) {
                    results.add(toCalendar(day));
                }
            }
            return results;
        }

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * The theme accent is read here, so a later setAccentColor overrides it.
         */
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            this.accentColor = getAccentColor(context);
            this.context = context;
        }

        public Builder setTitleText(CharSequence titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setAccentColor(int color) {
            // Forces full opacity; e.g. 0x80FF0000 becomes 0xFFFF0000.
            this.accentColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        public Builder setPositiveText(CharSequence positiveText, View.OnClickListener listener) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(CharSequence negativeText, View.OnClickListener listener) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setNeutralText(String neutralText, View.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = neutralText;
            // Null text disables the neutral button; non-null text enables it with the listener
            // stored above.
            hasNeutralButton = (neutralText != null);
            return this;
        }

        public Builder setInitialDate(Calendar initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.dateSetListener = listener;
            return this;
        }

        /**
         * Passed straight to the calendar view; create adds mode-specific decorators only for 1
         * and 3.
         */
        public Builder setSelectionMode(int mode) {
            this.selectionMode = mode;
            return this;
        }

        /**
         * Set the callback that receives the chosen range in mode 3.
         */
        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = new DatePickerDialog(context);
            View v = LayoutInflater.from(context).inflate(LayoutRes.c9, null);
            dialog.setView(v);

            placeholderTitle = v.findViewById(ViewIds.gG);
            startYearView = v.findViewById(ViewIds.CF);
            startDateView = v.findViewById(ViewIds.AF);
            endYearView = v.findViewById(ViewIds.hC);
            endDateView = v.findViewById(ViewIds.eC);

            calendarView = v.findViewById(ViewIds.W4);
            headerView = v.findViewById(ViewIds.gd);

            placeholderTitle.setText(titleText);

            headerView.setBackgroundColor(accentColor);
            // Starts with an empty selection because it gets a null list.
            dayDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(dayDecorator);
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(accentColor);
            calendarView.setOnDateChangedListener(dateSelectedListener);
            if (selectionMode == 1) {
                singleDecorator = new ColorDecorator(context, accentColor);
                calendarView.addDecorator(singleDecorator);
                calendarView.setShowOtherDates(2);
            } else if (selectionMode == 3) {
                highlightDecorator = new SelectedDayDecorator(context, null, accentColor);
                disabledDecorator = new SelectedEndDayDecorator(context, null, accentColor);
                dotDecorator = new WeekdayRangeDecorator(context, null, accentColor);
                rangeDecorator = new SundayRangeDecorator(context, null, accentColor);
                todayDecorator = new SaturdayRangeDecorator(context, null, accentColor);

                calendarView.addDecorators(highlightDecorator, disabledDecorator, dotDecorator, rangeDecorator, todayDecorator);
                calendarView.setOnRangeSelectedListener(rangeSelectedListener);
                calendarView.setShowOtherDates(2);
            }

            if (minDate != null) {
                CalendarDay min = toCalendarDay(minDate);
                // The minimum is applied by editing and committing the calendar state; minDate's
                // time of day is dropped by toCalendarDay.
                calendarView.state().edit().setMinimumDate(min).commit();
            }


            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dateSetListener gets getSelectedDate in every mode, independently of the
                    // mode-3 callback below.
                    CalendarDay date = calendarView.getSelectedDate();

                    if (dateSetListener != null) {
                        if (date != null) {
                            dateSetListener.onDateSet(date.getYear(), date.getMonth(), date.getDay(), true);
                        } else {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                    }
                    if (selectionMode == 3) {
                        List<Calendar> toCalendars = toCalendars(calendarView.getSelectedDates());
                        // A lone day is doubled with a separate Calendar at the same instant, so
                        // callback gets a start and an end; e.g. only 5 May gives [5 May, 5 May].
                        // If the view reports no days, the converted list is passed as is, still
                        // with isOk true.
                        if (toCalendars != null && toCalendars.size() == 1) {
                            Calendar end = Calendar.getInstance();
                            end.setTime(toCalendars.get(0).getTime());
                            toCalendars.add(end);
                        }
                        if (callback != null) {
                            callback.onDatesPicked(toCalendars, true);
                        }
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel runs any cancel listener on the dialog before dismissing it.
                    dialog.cancel();
                }
            });
            if (hasNeutralButton) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both receivers get an empty result: zeros with false, and in mode 3 null
                        // with false.
                        calendarView.clearSelection();
                        if (dateSetListener != null) {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                        if (selectionMode == 3 && callback != null) {
                            callback.onDatesPicked(null, false);
                        }
                    }
                });
            }

            return dialog;
        }

        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            applyInitialSelection(dialog);
            return dialog;
        }
    }

}
