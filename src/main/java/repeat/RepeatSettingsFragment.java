/*
 * Edits the frequency, interval and chosen days of a repeating schedule held in a RepeatEntity,
 * and returns the entity on save. Frequency values 0 to 3 are the positions of the none, daily,
 * weekly and monthly choices in the frequency dialog. onViewCreated posts refreshVisibility, which
 * runs updateFreqType after layout. updateFreqType shows the rows for that frequency and rebuilds
 * the weekday list or the 31-day grid from the entity's selected days. Dialog picks and list or
 * grid clicks write into repeatEntity and refresh the summary, and onSaveClicked wraps the entity
 * and passes it back.
 */
package repeat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.util2.BinderUtil;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import dialog.AlertDialogBuilder;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

public class RepeatSettingsFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView frequencyText;
    private TextView intervalText;
    private TextView summaryText;

    private RelativeLayout frequencyRow;

    private RelativeLayout detailRow;

    private ListView weekList;
    private ChoiceAdapter weekAdapter;
    /**
     * Holds one DayItem per weekday, built from the entity's selected days and toggled in place by
     * onWeekItemClick.
     */
    private List<DayItem> weekItems;

    private GridView monthGrid;
    private DayGridAdapter monthAdapter;
    /**
     * Holds days 1 to 31 as strings, toggled in place by onMonthItemClick.
     */
    private List<DayItem> monthItems;


    /**
     * Last position picked in the frequency dialog.
     */
    private int selectedFreqType;
    private RepeatEntity repeatEntity;

    /**
     * Meeting start in epoch millis, used only to seed the default selected day when the frequency
     * changes.
     */
    private long startTime = 0;
    private TimeZone timeZone = null;

    /**
     * One entry of the weekday list or the month grid; text is both the label shown and the value
     * stored in the entity's selected days.
     */
    static public class DayItem {
        public String text;
        public boolean selected;

        public DayItem(String text, boolean selected) {
            this.text = text;
            this.selected = selected;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key and the Parceler wrapping match what onSaveClicked puts into the result.
            repeatEntity = Parcels.unwrap(super.getArguments().getParcelable("RepeatEntity"));
            startTime = getArguments().getLong("startTime");
            timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_repeat_settings, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.repeat_settings_menu, menu);
        // Options menu callbacks only arrive once setHasOptionsMenu(true) has run in
        // onViewCreated; the save button is the action view of menu_save.
        MenuItem menuItem = menu.findItem(ViewIds.menu_save);
        Button button = (Button) menuItem.getActionView().findViewById(ViewIds.save_button);
        button.setText(StringRes.save);
        button.setOnClickListener(this::onSaveMenuClick);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.repeat_toolbar);
            // The toolbar becomes the activity's action bar, so onCreateOptionsMenu places the
            // save menu on it.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigateBack);
        }

        initViews(view);
        scheduleRefresh();
    }

    private void initViews(View view) {
        frequencyText = view.findViewById(ViewIds.frequency_text);
        summaryText = view.findViewById(ViewIds.summary_text);

        frequencyRow = view.findViewById(ViewIds.frequency_row);
        frequencyRow.setOnClickListener(this);

        detailRow = view.findViewById(ViewIds.interval_row);
        detailRow.setOnClickListener(this);
        intervalText = view.findViewById(ViewIds.interval_text);

        weekList = view.findViewById(ViewIds.week_list);
        monthGrid = view.findViewById(ViewIds.month_grid);
    }

    /**
     * Posting to monthGrid delays the first updateFreqType until after layout. By then
     * frequencyRow has a width that setupMonthGrid divides into seven cells; run any earlier,
     * getWidth would return 0.
     */
    private void scheduleRefresh() {
        monthGrid.post(this::refreshVisibility);
    }

    private void refreshVisibility() {
        if (repeatEntity != null) {
            updateFreqType(repeatEntity.getFreqType());
        }
    }

    private void onSaveMenuClick(View v) {
        onSaveClicked();
    }

    private void onNavigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void onSaveClicked() {
        if (repeatEntity == null) {
            return;
        }
        // Weekly and monthly need at least one chosen day; with none, save does nothing and the
        // screen stays open.
        if (repeatEntity.getFreqType() == 2
                || repeatEntity.getFreqType() == 3) {
            if (repeatEntity.getSelectDays().isEmpty()) return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        Parcelable parcelable = Parcels.wrap(repeatEntity);
        bundle.putParcelable("RepeatEntity", parcelable);
        intent.putExtras(bundle);

        // -1 is the platform's RESULT_OK value.
        UiUtils.finishWithResult(getActivity(), -1, intent);
    }

    /**
     * Seeds the selected days from the start time after a frequency change. Weekly gets the
     * start's weekday name and monthly its day of month, so a start on the 15th gives ["15"]; none
     * and daily get an empty list.
     */
    private void initDefaultSelection() {
        Calendar calStart = new GregorianCalendar();
        calStart.setTimeInMillis(startTime);
        // Setting the zone after the millis keeps the instant and makes the fields read below come
        // out in timeZone.
        calStart.setTimeZone(timeZone);
        List<String> days = new ArrayList<>();
        if (repeatEntity.getFreqType() == 2) {
            days.add(AndroidUtils.getWeekdayName(calStart.get(Calendar.DAY_OF_WEEK)));
        } else if (repeatEntity.getFreqType() == 3) {
            days.add(String.valueOf(calStart.get(Calendar.DATE)));
        }
        repeatEntity.setSelectDays(days);
    }

    private void showFreqDialog() {
        final String[] freqTypes = new String[]{
                getString(StringRes.freq_none),
                getString(StringRes.freq_daily),
                getString(StringRes.freq_weekly),
                getString(StringRes.freq_monthly)};
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(getString(StringRes.repeat_title));
        // The dialog position is used directly as the frequency value, so the order of this array
        // defines values 0 to 3.
        builder.setSingleChoiceItems(
                freqTypes,
                repeatEntity.getFreqType(),
                this::onFreqSelected);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showIntervalDialog() {

        // Offers intervals 1 to 30. Position p stands for interval p+1, so the current interval is
        // checked at index interval-1.
        String[] intervalList = new String[30];
        for (int i = 0; i < 30; i++) {
            intervalList[i] = String.valueOf(i + 1);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Only daily and weekly get a title, since updateFreqType hides the interval row for the
        // other frequencies.
        if (repeatEntity.getFreqType() == 1) {
            builder.setTitle(getString(StringRes.freq_daily));
        } else if (repeatEntity.getFreqType() == 2) {
            builder.setTitle(getString(StringRes.freq_weekly));
        }
        builder.setSingleChoiceItems(
                intervalList,
                repeatEntity.getInterval() - 1,
                this::onIntervalSelected);
        Dialog alertDialog = builder.create();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Caps the dialog at 60 percent of the screen height: on a screen 2000 px tall, maxPixels
        // is 1200.
        int maxPixels = (int) (UiUtils.getScreenSize(getActivity()).height * 0.6);

        // Below the cap the dialog wraps its content; otherwise its window height is fixed at
        // maxPixels.
        if (outMetrics.heightPixels < maxPixels) {
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, maxPixels);
        }

        alertDialog.show();
    }

    private void onIntervalSelected(DialogInterface dlg, int position) {
        repeatEntity.setInterval(position + 1);
        updateIntervalText();
        updateSummary();
        dlg.dismiss();
    }

    private void onFreqSelected(DialogInterface dlg, int position) {
        selectedFreqType = position;
        // Picking the current frequency again keeps the entity and its days. Only a change clears
        // the entity, reseeds the default day and redraws.
        if (selectedFreqType != repeatEntity.getFreqType()) {
            repeatEntity.setFreqType(selectedFreqType);
            repeatEntity.clear();
            initDefaultSelection();
            updateFreqType(repeatEntity.getFreqType());
        }
        dlg.dismiss();
    }

    private void updateFreqType(int freqType) {
        // Cleared first and filled again by updateSummary at the end, whichever branch runs.
        summaryText.setText("");
        if (freqType == 0) {
            detailRow.setVisibility(View.GONE);
            weekList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.GONE);
            frequencyText.setText(getString(StringRes.freq_none));
        } else if (freqType == 1) {
            detailRow.setVisibility(View.VISIBLE);
            weekList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.GONE);
            frequencyText.setText(getString(StringRes.freq_daily));
            updateIntervalText();
        } else if (freqType == 2) {
            detailRow.setVisibility(View.VISIBLE);
            weekList.setVisibility(View.VISIBLE);
            monthGrid.setVisibility(View.GONE);
            frequencyText.setText(getString(StringRes.freq_weekly));
            updateIntervalText();
            setupWeekList();
        } else if (freqType == 3) {
            // Monthly hides the interval row, so its interval is not edited here.
            detailRow.setVisibility(View.GONE);
            weekList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.VISIBLE);
            frequencyText.setText(getString(StringRes.freq_monthly));
            setupMonthGrid();
        }
        updateSummary();
    }

    private void updateIntervalText() {
        if (repeatEntity.getFreqType() == 1) {
            // An interval of 1 uses the singular text; otherwise the number goes into the plural
            // text, so 3 gives the every_n_days string with "3".
            if (repeatEntity.getInterval() == 1) {
                intervalText.setText(getString(StringRes.every_day));
            } else {
                intervalText.setText(getString(StringRes.every_n_days, String.valueOf(repeatEntity.getInterval())));
            }

        } else if (repeatEntity.getFreqType() == 2) {
            if (repeatEntity.getInterval() == 1) {
                intervalText.setText(getString(StringRes.every_week));
            } else {
                intervalText.setText(getString(StringRes.every_n_weeks, String.valueOf(repeatEntity.getInterval())));
            }
        }
    }

    private void updateSummary() {
        String summary = BinderUtil.getRepeatLabel(repeatEntity);
        summaryText.setText(summary);
    }

    /**
     * Rebuilds the seven weekday rows for day-of-week values 1 to 7, each selected when its name
     * is in the entity's selected days. With no entity or no selected days, the list stays empty.
     */
    private void buildWeekItems() {
        if (weekItems == null) {
            weekItems = new ArrayList<DayItem>();
        }
        weekItems.clear();

        if (repeatEntity != null && repeatEntity.getSelectDays() != null) {
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(1), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(1))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(2), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(2))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(3), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(3))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(4), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(4))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(5), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(5))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(6), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(6))));
            weekItems.add(new DayItem(AndroidUtils.getWeekdayName(7), this.repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(7))));
        }
    }

    private void setupWeekList() {
        buildWeekItems();
        if (weekAdapter == null) {
            weekAdapter = new ChoiceAdapter(getActivity());
        }
        // The adapter is created once and refilled on each call.
        weekAdapter.clear();
        weekAdapter.setItems(weekItems);
        weekList.setAdapter(weekAdapter);

        weekList.setOnItemClickListener(this::onWeekItemClick);

        // resize the height of listview
        int totalHeight = 0;
        // Measures each row with an unspecified size, sums the heights and adds one divider
        // between each pair, so the list is tall enough for all its rows. Seven rows of 120 px
        // with 2 px dividers give 852.
        for (int i = 0; i < weekAdapter.getCount(); i++) {
            View listItem = weekAdapter.getView(i, null, weekList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = weekList.getLayoutParams();
        params.height = totalHeight + (weekList.getDividerHeight() * (weekList.getCount() - 1));
        weekList.setLayoutParams(params);
    }

    /**
     * Flips the clicked day, then rebuilds the selected days from all checked rows in list order,
     * so the entity matches the list after each click.
     */
    private void onWeekItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (weekItems != null) {
            weekItems.get(position).selected = !weekItems.get(position).selected;
            if (weekAdapter != null) {
                weekAdapter.notifyDataSetChanged();
            }
            ArrayList<String> arrayList = new ArrayList<>();
            for (DayItem item : weekItems) {
                if (item.selected) {
                    arrayList.add(item.text);
                }
            }
            repeatEntity.setSelectDays(arrayList);
            updateSummary();
        }
    }

    private void buildMonthItems() {
        if (monthItems == null) {
            monthItems = new ArrayList<DayItem>();
        }
        monthItems.clear();

        // The null check sits inside the loop, so with no entity or no selected days the grid gets
        // no items.
        for (int i = 1; i <= 31; i++) {
            if (repeatEntity == null || repeatEntity.getSelectDays() == null) {
                continue;
            }

            monthItems.add(new DayItem(String.valueOf(i), this.repeatEntity.getSelectDays().contains(String.valueOf(i))));
        }
    }

    private void setupMonthGrid() {
        buildMonthItems();

        // 31 items make ceil(31/7) = 5 rows.
        int rows = (int) Math.ceil((double) monthItems.size() / 7);
        // Seven cells share the frequency row's width minus six 1 dp gaps: 1080 px at 3 px per dp
        // gives (1080 - 18) / 7 = 151 px.
        int itemWidth = (frequencyRow.getWidth() - (UiUtils.dpToPx(getActivity(), 1.0f) * 6)) / 7;

        if (monthAdapter == null) {
            // The cell width is fixed when the adapter is first made; later calls reuse it.
            monthAdapter = new DayGridAdapter(getActivity(), itemWidth);
        }
        monthAdapter.clear();
        monthAdapter.setItems(monthItems);
        monthGrid.setAdapter(monthAdapter);
        monthGrid.setOnItemClickListener(this::onMonthItemClick);

        // resize the height of the grid to fit all rows
        int count = monthAdapter.getCount();
        int totalHeight = 0;
        // Cells are square and equal, so one measured cell times the row count, plus a 1 dp gap
        // between rows, gives the grid height.
        if (count > 0) {
            View listItem = monthAdapter.getView(0, null, monthGrid);
            listItem.measure(0, 0);
            totalHeight = listItem.getMeasuredHeight() * rows;
        }

        ViewGroup.LayoutParams params = monthGrid.getLayoutParams();
        params.height = totalHeight + ((UiUtils.dpToPx(getActivity(), 1.0f)) * (rows - 1));
        monthGrid.setLayoutParams(params);
    }

    /**
     * Applies the same toggle and rebuild as onWeekItemClick, which keeps the selected days in
     * ascending day order.
     */
    private void onMonthItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (monthItems != null) {
            monthItems.get(position).selected = !monthItems.get(position).selected;
            if (monthAdapter != null) {
                monthAdapter.notifyDataSetChanged();
            }

            ArrayList<String> arrayList = new ArrayList<>();
            for (DayItem item : monthItems) {
                if (item.selected) {
                    arrayList.add(item.text);
                }
            }
            repeatEntity.setSelectDays(arrayList);
            updateSummary();
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        // Only the frequency and interval rows are registered with this listener in initViews.
        if (ViewIds.frequency_row == vId) {
            showFreqDialog();
        } else if (ViewIds.interval_row == vId) {
            showIntervalDialog();
        }
    }
}
