/*
 * Lets the user choose how a repeating schedule ends, either by the count row (end type 4) or by
 * the date row (end type 5) with a date picker. onCreate unpacks the entity, time zone and meeting
 * start from the arguments, and onViewCreated wires the toolbar and rows and shows the stored end
 * type. Row clicks go through applyEndType and date picks through onDateSet, and both write
 * straight into repeatEntity. On save, returnResult wraps that entity and hands it back through
 * UiUtils.finishWithResult.
 */
package repeat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;
import app.ui.BaseFragment2;

public class RepeatEndFragment extends BaseFragment2 implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    private RelativeLayout countRow;
    private RelativeLayout dateRow;

    private ImageView countIcon;
    private ImageView dateIcon;
    private TextView dateText;

    private RepeatEntity repeatEntity;
    /**
     * Holds the end of the meeting's start day in timeZone. It serves as the default end date and
     * as the earliest date the picker allows.
     */
    private Calendar startCalendar;
    /**
     * Read from the arguments; every calendar here is built in this zone, so end dates and the
     * displayed text follow it.
     */
    private TimeZone timeZone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
        repeatEntity = Parcels.unwrap(super.getArguments().getParcelable("RepeatEntity"));
        startCalendar = new GregorianCalendar(timeZone);
        startCalendar.setTimeInMillis(super.getArguments().getLong("extra_schedule_meet_start_time"));
        // Moving to 23:59:59.999 makes the start day itself a valid last day: a start at 10:30
        // becomes 23:59:59.999 of that same day in timeZone.
        startCalendar.set(Calendar.HOUR_OF_DAY, 23);
        startCalendar.set(Calendar.MINUTE, 59);
        startCalendar.set(Calendar.SECOND, 59);
        startCalendar.set(Calendar.MILLISECOND, 999);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_repeat_end, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (MaterialToolbar) view.findViewById(ViewIds.repeat_end_toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // The save button is the action view of menu_save on the toolbar's own menu; both lookups
        // assume that item and view exist.
        MenuItem menuItem = toolbar.getMenu().findItem(ViewIds.menu_save);
        Button button = (Button) menuItem.getActionView().findViewById(ViewIds.save_button);
        button.setText(StringRes.save);
        button.setOnClickListener(this::onSaveClicked);

        initViews(view);
    }

    private void initViews(View view) {
        countRow = view.findViewById(ViewIds.end_count_row);
        countRow.setOnClickListener(this);
        dateRow = view.findViewById(ViewIds.end_date_row);
        dateRow.setOnClickListener(this);
        dateText = view.findViewById(ViewIds.end_date_text);
        dateText.setOnClickListener(this);

        countIcon = view.findViewById(ViewIds.end_count_check);
        dateIcon = view.findViewById(ViewIds.end_date_check);
        applyEndType(repeatEntity.getEndType());
    }

    private void onNavigateBack(View v) {
        requireActivity().onBackPressed();
    }

    private void onSaveClicked(View v) {
        returnResult();
    }

    /**
     * Stores endType on the entity and switches the checks: 4 shows only the count check, and 5
     * shows the date check and date text. Any other value is stored but leaves the views as they
     * are.
     */
    private void applyEndType(int endType) {
        if (repeatEntity == null) {
            return;
        }
        repeatEntity.setEndType(endType);
        if (endType == 4) {
            countIcon.setVisibility(View.VISIBLE);
            dateIcon.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else if (endType == 5) {
            countIcon.setVisibility(View.GONE);
            dateIcon.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            if (repeatEntity.getEndDate() != null) {
                updateDateText(repeatEntity.getEndDate());
            } else {
                // With no end date yet, the start day's end is both shown and saved, so saving
                // straight away returns a date rather than none.
                Date startDate = startCalendar.getTime();
                updateDateText(startDate);
                repeatEntity.setEndDate(startDate);
            }
        }
    }

    private void returnResult() {
        if (repeatEntity == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Uses the same "RepeatEntity" key and Parceler wrapping that onCreate reads; -1 is the
        // platform's RESULT_OK value.
        Parcelable parcelable = Parcels.wrap(repeatEntity);
        bundle.putParcelable("RepeatEntity", parcelable);
        intent.putExtras(bundle);
        UiUtils.finishWithResult(getActivity(), -1, intent);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (ViewIds.end_count_row == vId) {
            applyEndType(4);
        } else if (ViewIds.end_date_row == vId) {
            applyEndType(5);
        } else if (ViewIds.end_date_text == vId) {
            showDatePicker();
        }
    }

    private void showDatePicker() {
        // The picker opens on the stored end date, or on the start day when none is set yet.
        Calendar calendar = Calendar.getInstance(timeZone);
        if (repeatEntity.getEndDate() != null) {
            calendar.setTime(repeatEntity.getEndDate());
        } else {
            calendar.setTimeInMillis(startCalendar.getTimeInMillis());
        }
        final DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                calendar);
        dpd.setAccentColor(ThemeColors.getColor(getContext(), ColorIds.accent_color, 0));

        // A separate calendar is built from the start day's millis, so the dialog never holds
        // startCalendar itself and no earlier day can be picked.
        Calendar minDate = Calendar.getInstance(timeZone);
        minDate.setTimeInMillis(startCalendar.getTimeInMillis());
        dpd.setMinDate(minDate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }

        AndroidUtils.showDatePickerDialog(this, dpd, "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(timeZone);
        // The picker's month goes straight into Calendar.set, which counts months from 0. The time
        // is set to the last millisecond of the day, matching startCalendar.
        calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        // Calendar.getInstance starts at the current time, so the milliseconds must be set here or
        // they would keep the current value.
        calendar.set(Calendar.MILLISECOND, 999);

        updateDateText(calendar.getTime());
        if (repeatEntity != null) {
            repeatEntity.setEndDate(calendar.getTime());
        }
    }

    public void bd(DatePickerDialog view, Calendar calendar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches this fragment as listener to a dialog still present under the tag that
        // showDatePicker uses, such as one restored after the fragment is recreated, so its pick
        // reaches onDateSet.
        DatePickerDialog dpd = (DatePickerDialog) getParentFragmentManager().findFragmentByTag("Datepickerdialog");
        if (dpd != null) {
            DatePickerDialog.OnDateSetListener listener = this;
            dpd.setOnDateSetListener(listener);
        }
    }

    private void updateDateText(Date date) {
        Calendar cal = new GregorianCalendar(timeZone);
        cal.setTime(date);
        // Calendar months are 0-based, hence the +1, and numbers are not padded: month index 2 and
        // day 5 print as 3 and 5.
        dateText.setText(String.format("%1$s-%2$s-%3$s",
                cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1),
                cal.get(Calendar.DAY_OF_MONTH)));
    }
}
