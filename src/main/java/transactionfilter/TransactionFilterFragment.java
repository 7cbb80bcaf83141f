/*
 * Screen where the user builds a set of transaction filters: multi-select sub categories,
 * beneficiaries and currencies, created-date and value-date ranges, and a min/max amount. onCreate
 * makes the presenter with the closed flag taken from the arguments. onViewCreated wires the
 * views, restores filters passed in, then attaches to the presenter, which fills the choice lists.
 * Picks go to the FilterListener through onPickerRequested and return through onSelectionResult.
 * Each update*Text method refreshes one summary and its has* flag, and updateApplyState counts
 * those flags to enable the buttons. Applying hands collectFilters() to the listener and pops the
 * back stack.
 */
package transactionfilter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ApplicationDelegate;
import app.calendar.DatePickerDialog;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.mepsdk.alerts.AlertDialogFragment;

import theme.ThemeColors;

// Request codes: 201 sub category, 202 beneficiary, 203 currency.
public class TransactionFilterFragment extends BaseFragment3<FilterPresenter>
        implements FilterView, View.OnClickListener {

    public static final String TAG = "d";
    private TextInputEditText minAmountInput;
    private TextInputEditText maxAmountInput;
    private TextInputLayout minAmountLayout;
    private TextInputLayout maxAmountLayout;

    /**
     * Each has* flag marks one section as set; updateApplyState counts them, so every update*Text
     * method writes its flag before calling it.
     */
    private boolean hasSubCategory = false;
    /**
     * Null and empty both mean nothing is chosen for that section; the same holds for
     * selectedBeneficiaries and selectedCurrencies, in the summaries and in collectFilters.
     */
    @Nullable
    private List<String> selectedSubCategories;
    /**
     * Full choice lists received from the presenter through the FilterView setters and sent to the
     * picker as arg_data.
     */
    private List<String> subCategories;
    private boolean hasBeneficiary = false;
    private boolean hasValueRange = false;
    private boolean hasAmount = false;
    private boolean hasCreatedRange = false;
    private boolean hasCurrency = false;


    /**
     * Epoch milliseconds; a 0 in either bound marks the range as unset, both in collectFilters and
     * in the range summary methods.
     */
    private long createdFrom = 0;
    private long createdTo = 0;
    private long valueFrom = 0;
    private long valueTo = 0;

    @Nullable
    private List<String> selectedBeneficiaries;
    private List<String> beneficiaries;

    private List<String> cachedListA = new ArrayList<>();
    private List<String> cachedListB = new ArrayList<>();

    @Nullable
    private List<String> selectedCurrencies;
    private List<String> currencies;
    /**
     * Amount bounds as last taken from the inputs by updateAmountSummary or from arguments by
     * restoreFilters; an empty string means no bound on that side.
     */
    private String minAmount = "";
    private String maxAmount = "";
    private TextView amountErrorText;
    private TextView amountText;
    private View currencyContainer;
    /**
     * Attached to both amount inputs by enableAmountInputs and removed by clearAmountInputs, so
     * the amount summary follows typing only between those two calls.
     */
    private TextWatcher amountWatcher;
    /**
     * When null, picker requests and applied filters go nowhere, though the apply click still pops
     * the back stack.
     */
    @Nullable
    private FilterListener listener = null;
    private MaterialButton applyButton;
    private TextView clearButton;
    private TextView subCategoryText;
    private TextView beneficiaryText;
    private TextView currencyText;
    private TextView createdRangeText;
    private TextView valueRangeText;

    public TransactionFilterFragment() {
    }

    /**
     * Amounts need a currency: with none selected the currency alert is shown instead, and a
     * result from that alert opens the currency picker through onAlertDialogResult.
     */
    private void enableAmountInputs() {
        if (selectedCurrencies == null || selectedCurrencies.isEmpty()) {
            showCurrencyAlert();
            return;
        }

        currencyContainer.setVisibility(View.VISIBLE);
        // Summarises text the inputs already hold, such as bounds written by restoreFilters,
        // before the watcher takes over.
        updateAmountSummary();

        minAmountInput.addTextChangedListener(amountWatcher);
        maxAmountInput.addTextChangedListener(amountWatcher);
    }

    private void openCurrencyPicker() {
        Bundle args = new Bundle();
        // Unlike the sub-category and beneficiary requests built in onClick, this one puts no
        // arg_choose entry.
        args.putStringArrayList("arg_data", (ArrayList<String>) currencies);
        args.putStringArrayList("arg_select", (ArrayList<String>) selectedCurrencies);
        args.putInt("arg_request_code", 203);
        if (listener != null) {
            listener.onPickerRequested(args);
        }
    }

    /**
     * Runs when the currency selection becomes empty; the inputs keep their text, so
     * updateAmountSummary can still find a bound and leave hasAmount true.
     */
    private void hideCurrencyContainer() {
        currencyContainer.setVisibility(View.GONE);
        updateAmountSummary();
    }

    /**
     * Resets the amount section. amountWatcher can fire during the two setText calls. After the
     * second one both inputs are empty, so updateAmountSummary lands in the same reset state
     * before the watcher is removed.
     */
    private void clearAmountInputs() {
        currencyContainer.setVisibility(View.GONE);
        minAmount = "";
        maxAmount = "";
        amountText.setText(getString(StringRes.d1));
        hasAmount = false;
        minAmountInput.setText("");
        maxAmountInput.setText("");
        minAmountInput.removeTextChangedListener(amountWatcher);
        maxAmountInput.removeTextChangedListener(amountWatcher);
    }

    /**
     * Copies the two input texts into minAmount and maxAmount and writes the summary. hasAmount is
     * set true up front and cleared only when both inputs are empty. Example: min empty and max
     * "500" stores maxAmount "500" and formats StringRes.EA with "500", then appends the first
     * selected currency.
     */
    private void updateAmountSummary() {
        String minText = minAmountInput.getText().toString();
        String maxText = maxAmountInput.getText().toString();
        // the currency list may already be cleared while amount text is still present
        String currency = (selectedCurrencies != null && !selectedCurrencies.isEmpty())
                ? selectedCurrencies.get(0) : "";

        hasAmount = true;
        if (TextUtils.isEmpty(minText) && TextUtils.isEmpty(maxText)) {
            minAmount = "";
            maxAmount = "";
            amountText.setText(getString(StringRes.d1));
            hasAmount = false;
        } else if (TextUtils.isEmpty(minText)) {
            minAmount = "";
            maxAmount = maxText;
            amountText.setText(ApplicationDelegate.getStringWithArgs(StringRes.EA, maxText) +
                    " " + currency);
        } else if (TextUtils.isEmpty(maxText)) {
            minAmount = minText;
            maxAmount = "";
            amountText.setText(ApplicationDelegate.getStringWithArgs(StringRes.Oz, minText) +
                    " " + currency);
        } else {
            minAmount = minText;
            maxAmount = maxText;
            amountText.setText(ApplicationDelegate.getStringWithArgs(StringRes.SG, minText +
                            " " + currency,
                    maxText + " " + currency));
        }
        updateApplyState();
    }

    private void showCurrencyAlert() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String positiveButtonText = ApplicationDelegate.getStringById(StringRes.io);
        String alertMsg = ApplicationDelegate.getStringById(StringRes.zr);
        builder.setTitle(positiveButtonText);
        builder.setMessage(alertMsg);
        builder.setPositiveButton(StringRes.ho, this);
        builder.setNegativeButton(StringRes.X3, this);
        super.showDialog(builder.build(), "tag_alert_currency");
    }

    /**
     * Example: two sub categories plus a created range count as 2, since each section counts once.
     * clearButton is then enabled and shows StringRes.um formatted with 2, and applyButton is
     * enabled. At 0 both are disabled. The null checks cover calls made while the buttons have not
     * been looked up.
     */
    private void updateApplyState() {
        int selectCount = 0;
        if (hasSubCategory) selectCount++;
        if (hasBeneficiary) selectCount++;
        if (hasValueRange) selectCount++;
        if (hasAmount) selectCount++;
        if (hasCreatedRange) selectCount++;
        if (hasCurrency) selectCount++;

        if (selectCount > 0) {
            if (clearButton != null) {
                clearButton.setEnabled(true);
                clearButton.setText(ApplicationDelegate.getStringWithArgs(StringRes.um, selectCount));
            }
            if (applyButton != null) {
                applyButton.setEnabled(true);
            }
        } else {
            if (clearButton != null) {
                clearButton.setEnabled(false);
                clearButton.setText(this.getString(StringRes.tm));
            }
            if (applyButton != null) {
                applyButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows amountErrorText only when both inputs parse and min exceeds max; an empty or
     * unparsable input hides it. Example: "20" and "5" show it, while "5" and "" hide it. Text
     * with a comma, such as "1,000", does not parse here and so hides it.
     */
    private void validateAmountRange(TextInputEditText changedEditText, TextInputLayout changedLayout) {
        String minText = minAmountInput.getText().toString();
        String maxText = maxAmountInput.getText().toString();

        minAmountLayout.setErrorEnabled(false);
        maxAmountLayout.setErrorEnabled(false);
        if (TextUtils.isEmpty(minText) || TextUtils.isEmpty(maxText)) {
            amountErrorText.setVisibility(View.GONE);
            return;
        }

        double min;
        double max;
        try {
            min = Double.valueOf(minText);
            max = Double.valueOf(maxText);
        } catch (NumberFormatException e) {
            amountErrorText.setVisibility(View.GONE);
            return;
        }
        if (min > max) {
            amountErrorText.setVisibility(View.VISIBLE);
        } else {
            amountErrorText.setVisibility(View.GONE);
        }

    }

    /**
     * Example: "5" and "20" give true, equal values give true, and any unparsable text gives
     * false, which makes collectFilters drop an amount filter that has both bounds.
     */
    private static boolean amountsInOrder(String minText, String maxText) {
        try {
            return Double.valueOf(minText) <= Double.valueOf(maxText);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The three buttons get no listener here, so the chosen range reaches the caller only through
     * onRangeSelected. Callers build startDate and endDate from the stored millis, so an unset
     * range presets both to epoch zero.
     */
    private void showDateRangePicker(DatePickerDialog.Callback onRangeSelected, @Nullable Calendar startDate, @Nullable Calendar endDate) {
        new DatePickerDialog.Builder(getActivity())
                .setSelectionMode(3)
                .setColor(ThemeColors.getThemeColor(getContext(), ColorIds.n, 0))
                .setPositiveButton(ApplicationDelegate.getStringById(StringRes.pj).toUpperCase(), null)
                .setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3).toUpperCase(), null)
                .setNeutralButton(ApplicationDelegate.getStringById(StringRes.t4).toUpperCase(), null)
                .setTitle(ApplicationDelegate.getStringById(StringRes.Hn))
                .setCallback(onRangeSelected)
                .setRange(startDate, endDate)
                .show();
    }

    /**
     * Re-checks the amount order when the min input gains focus; losing focus does nothing.
     */
    private void onMinAmountFocus(View view, boolean hasFocus) {
        if (hasFocus) {
            validateAmountRange(minAmountInput, minAmountLayout);
        }
    }

    private void onMaxAmountFocus(View view, boolean hasFocus) {
        if (hasFocus) {
            validateAmountRange(minAmountInput, minAmountLayout);
        }
    }

    /**
     * A range needs at least two calendars, and the first and last give the bounds. A null or
     * shorter list resets both to 0, so the range is shown as unset and left out of
     * collectFilters.
     */
    private void onCreatedRangeSelected(@Nullable List<Calendar> list, boolean hasTimeRange) {
        if (list != null && list.size() > 1) {
            createdFrom = list.get(0).getTimeInMillis();
            createdTo = list.get(list.size() - 1).getTimeInMillis();
        } else {
            createdFrom = 0;
            createdTo = 0;
        }
        updateCreatedRangeText();
    }

    /**
     * Same rule as onCreatedRangeSelected, written to the value-date bounds.
     */
    private void onValueRangeSelected(@Nullable List<Calendar> list, boolean hasTimeRange) {
        if (list != null && list.size() > 1) {
            valueFrom = list.get(0).getTimeInMillis();
            valueTo = list.get(list.size() - 1).getTimeInMillis();
        } else {
            valueFrom = 0;
            valueTo = 0;
        }
        updateValueRangeText();
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment dialog) {
        super.onAlertDialogResult(dialog);
        // The tag is the one showCurrencyAlert uses, so only that alert leads on to the currency
        // picker.
        if ("tag_alert_currency".equals(dialog.getTag())) {
            openCurrencyPicker();
        }
    }

    /**
     * Builds the list in a fixed order. Each sub category adds a type 100 entry and each
     * beneficiary a 101. A 102 or 103 is added for each date range whose bounds are both non-zero.
     * At most one 104 amount entry follows, then one 105 per currency. Example: sub categories a
     * and b, currency X and min "10" give five entries: 100 a, 100 b, 104 with min "10" in X, and
     * 105 X.
     */
    public ArrayList<TransactionFilter> collectFilters() {

        ArrayList<TransactionFilter> list = new ArrayList<>();
        if (selectedSubCategories != null) {
            for (String subCategory : selectedSubCategories) {
                list.add(new TransactionFilter(100, subCategory));
            }
        }

        if (selectedBeneficiaries != null) {
            for (String beneficiary : selectedBeneficiaries) {
                list.add(new TransactionFilter(101, beneficiary));
            }
        }

        if (createdFrom != 0 && createdTo != 0) {
            TransactionFilter ft = new TransactionFilter(102, createdFrom, createdTo);
            list.add(ft);
        }

        if (valueFrom != 0 && valueTo != 0) {
            list.add(new TransactionFilter(103, valueFrom, valueTo));
        }

        // An amount filter needs at least one bound. If both are set, both must read as numbers
        // and min must not exceed max, or the amount filter is left out.
        if (((!TextUtils.isEmpty(minAmount) && !TextUtils.isEmpty(maxAmount)) &&
                amountsInOrder(minAmount, maxAmount))
                || (!TextUtils.isEmpty(minAmount) && TextUtils.isEmpty(maxAmount))
                || (TextUtils.isEmpty(minAmount) && !TextUtils.isEmpty(maxAmount))) {
            TransactionFilter ft = new TransactionFilter(104, minAmount, maxAmount);
            // Each setCurrency call replaces the previous value, so the amount filter carries the
            // last selected currency, or none when the selection is null or empty.
            if (selectedCurrencies != null) {
                for (String currency : selectedCurrencies) {
                    ft.setCurrency(currency);
                }
            }
            list.add(ft);
        }

        if (selectedCurrencies != null) {
            for (String currency : selectedCurrencies) {
                list.add(new TransactionFilter(105, currency));
            }
        }

        return list;
    }

    /**
     * Rebuilds screen state from the TransactionFilter list stored as arg_transaction_filter, the
     * reverse of collectFilters. It writes to the inputs and summaries, so it must run after
     * onViewCreated has found them. List-type labels come from getLabel, which returns the stored
     * label for types 100, 101 and 105.
     */
    public void restoreFilters() {
        if (getArguments().containsKey("arg_transaction_filter")) {
            List<TransactionFilter> filters = (List<TransactionFilter>) getArguments().getSerializable("arg_transaction_filter");
            if (filters == null || filters.isEmpty()) {
                return;
            }

            for (TransactionFilter filter : filters) {
                if (filter.getType() == 100) {
                    if (selectedSubCategories == null) {
                        selectedSubCategories = new ArrayList<>();
                    }
                    selectedSubCategories.add(filter.getLabel());

                } else if (filter.getType() == 101) {
                    if (selectedBeneficiaries == null) {
                        selectedBeneficiaries = new ArrayList<>();
                    }
                    selectedBeneficiaries.add(filter.getLabel());

                } else if (filter.getType() == 105) {
                    if (selectedCurrencies == null) {
                        selectedCurrencies = new ArrayList<>();
                    }
                    selectedCurrencies.add(filter.getLabel());
                } else if (filter.getType() == 102) {
                    createdFrom = filter.getStartDate();
                    createdTo = filter.getEndDate();
                } else if (filter.getType() == 103) {
                    valueFrom = filter.getStartDate();
                    valueTo = filter.getEndDate();
                } else if (filter.getType() == 104) {
                    // If several type 104 entries are present, each one overwrites the bounds, so
                    // the last entry wins.
                    minAmount = filter.getMinValue();
                    maxAmount = filter.getMaxValue();
                }
            }

            // amountWatcher is not attached yet, so these calls do not run updateAmountSummary.
            // enableAmountInputs below runs it once, provided a currency was restored.
            minAmountInput.setText(minAmount);
            maxAmountInput.setText(maxAmount);
            updateSubCategoryText();
            updateBeneficiaryText();
            updateCurrencyText();
            updateCreatedRangeText();
            updateValueRangeText();

            // Restored amounts without a restored currency bring up the currency alert instead of
            // the amount section.
            if (!TextUtils.isEmpty(minAmount) || !TextUtils.isEmpty(maxAmount)) {
                enableAmountInputs();
            }
        }
    }

    @Override
    public void setCurrencies(List<String> list) {
        currencies = list;
    }

    /**
     * Formats each bound as a date with year through DateUtils, joined by " - ". When either bound
     * is 0 it shows StringRes.d1 and clears hasCreatedRange.
     */
    public void updateCreatedRangeText() {
        if (createdFrom != 0 && createdTo != 0) {
            String dateRange = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), createdFrom, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " - " +
                    DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), createdTo, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            createdRangeText.setText(dateRange);
            hasCreatedRange = true;
        } else {
            createdRangeText.setText(StringRes.d1);
            hasCreatedRange = false;
        }
        updateApplyState();
    }

    /**
     * Same formatting and flag rule as updateCreatedRangeText, applied to the value-date range.
     */
    public void updateValueRangeText() {
        if (valueFrom != 0 && valueTo != 0) {
            String dateRange = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), valueFrom, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " - " +
                    DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), valueTo, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            valueRangeText.setText(dateRange);
            hasValueRange = true;
        } else {
            valueRangeText.setText(StringRes.d1);
            hasValueRange = false;
        }
        updateApplyState();
    }

    /**
     * One selection shows the name itself, and two or more show StringRes.Vn formatted with the
     * count, such as 3. Null or empty shows StringRes.I0.
     */
    public void updateBeneficiaryText() {
        if (selectedBeneficiaries != null) {
            if (selectedBeneficiaries.isEmpty()) {
                beneficiaryText.setText(StringRes.I0);
                hasBeneficiary = false;
            } else {
                if (selectedBeneficiaries.size() == 1) {
                    beneficiaryText.setText(selectedBeneficiaries.get(0));
                    hasBeneficiary = true;
                } else {
                    beneficiaryText.setText(ApplicationDelegate.getStringWithArgs(StringRes.Vn, selectedBeneficiaries.size()));
                    hasBeneficiary = true;
                }
            }
        } else {
            beneficiaryText.setText(StringRes.I0);
            hasBeneficiary = false;
        }
        updateApplyState();
    }

    /**
     * Same summary rule as updateBeneficiaryText; a null or empty selection also hides the amount
     * container, while any typed amounts stay in the inputs.
     */
    public void updateCurrencyText() {
        if (selectedCurrencies != null) {
            if (selectedCurrencies.isEmpty()) {
                currencyText.setText(StringRes.I0);
                hasCurrency = false;
                hideCurrencyContainer();
            } else {
                if (selectedCurrencies.size() == 1) {
                    currencyText.setText(selectedCurrencies.get(0));
                    hasCurrency = true;
                } else {
                    currencyText.setText(ApplicationDelegate.getStringWithArgs(StringRes.Vn, selectedCurrencies.size()));
                    hasCurrency = true;
                }
            }
        } else {
            currencyText.setText(StringRes.I0);
            hasCurrency = false;
            hideCurrencyContainer();
        }
        updateApplyState();
    }

    @Override
    public void setSubCategories(List<String> list) {
        subCategories = list;
    }

    /**
     * Same summary rule as updateBeneficiaryText, applied to sub categories.
     */
    public void updateSubCategoryText() {
        if (selectedSubCategories != null) {
            if (selectedSubCategories.isEmpty()) {
                hasSubCategory = false;
                subCategoryText.setText(StringRes.I0);
            } else {
                if (selectedSubCategories.size() == 1) {
                    subCategoryText.setText(selectedSubCategories.get(0));
                    hasSubCategory = true;
                } else {
                    subCategoryText.setText(ApplicationDelegate.getStringWithArgs(StringRes.Vn, selectedSubCategories.size()));
                    hasSubCategory = true;
                }
            }
        } else {
            subCategoryText.setText(StringRes.I0);
            hasSubCategory = false;
        }
        updateApplyState();
    }

    /**
     * requestCode is the arg_request_code sent with the picker request, and the selected list is
     * assigned directly as the new selection. Codes other than 201, 202 and 203 are ignored.
     */
    public void onSelectionResult(int requestCode, List<String> selected) {
        if (requestCode == 201) {
            selectedSubCategories = selected;
            updateSubCategoryText();
        } else if (requestCode == 202) {
            selectedBeneficiaries = selected;
            updateBeneficiaryText();
        } else if (requestCode == 203) {
            selectedCurrencies = selected;
            updateCurrencyText();
        }
    }

    public void setListener(@Nullable FilterListener listener) {
        this.listener = listener;
    }

    @Override
    public void setBeneficiaries(List<String> list) {
        beneficiaries = list;
    }

    /**
     * Dispatches on the clicked view's id. The first two branches request a multi-choice picker
     * with request codes 201 and 202, and the date branches preset the picker from the stored
     * bounds.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.Tk) {
            Bundle args = new Bundle();
            args.putStringArrayList("arg_data", (ArrayList<String>) subCategories);
            args.putStringArrayList("arg_select", (ArrayList<String>) selectedSubCategories);
            args.putString("arg_choose", "multiple_choiceMode");
            args.putInt("arg_request_code", 201);
            if (listener != null) {
                listener.onPickerRequested(args);
            }

        } else if (v.getId() == ViewIds.yi) {
            Bundle args = new Bundle();
            args.putStringArrayList("arg_data", (ArrayList<String>) beneficiaries);
            args.putStringArrayList("arg_select", (ArrayList<String>) selectedBeneficiaries);
            args.putString("arg_choose", "multiple_choiceMode");
            args.putInt("arg_request_code", 202);
            if (listener != null) {
                listener.onPickerRequested(args);
            }


        } else if (v.getId() == ViewIds.Vi) {
            openCurrencyPicker();


        } else if (v.getId() == ViewIds.Xi) {
            // The picker opens on the stored created bounds, and onCreatedRangeSelected writes the
            // user's choice back.
            Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
            startCalendar.setTimeInMillis(createdFrom);

            Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
            endCalendar.setTimeInMillis(createdTo);

            showDateRangePicker((list, hasTimeRange) -> onCreatedRangeSelected(list, hasTimeRange), startCalendar, endCalendar);


        } else if (v.getId() == ViewIds.bj) {
            // Same pattern for the value-date range, answered by onValueRangeSelected.
            Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
            startCalendar.setTimeInMillis(valueFrom);

            Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
            endCalendar.setTimeInMillis(valueTo);
            showDateRangePicker((list, hasTimeRange) -> onValueRangeSelected(list, hasTimeRange), startCalendar, endCalendar);


        } else if (v.getId() == ViewIds.si) {
            // Opens the amount section, or shows the currency alert when no currency is selected.
            enableAmountInputs();


        } else if (v.getId() == ViewIds.SE) {
            // Resets every section. Clearing currencies also hides the amount container, and
            // clearAmountInputs then empties the inputs and detaches amountWatcher.
            selectedSubCategories = null;
            updateSubCategoryText();

            selectedBeneficiaries = null;
            updateBeneficiaryText();

            selectedCurrencies = null;
            updateCurrencyText();
            clearAmountInputs();

            createdFrom = 0;
            createdTo = 0;
            updateCreatedRangeText();

            valueFrom = 0;
            valueTo = 0;
            updateValueRangeText();
            // Each update call above has already run this; after the reset the count is 0, so both
            // buttons end up disabled.
            updateApplyState();

        } else if (v.getId() == ViewIds.t4) {
            // The listener gets collectFilters() before the screen leaves the back stack; without
            // a listener the screen still closes.
            if (listener != null) {
                listener.onFiltersApplied(collectFilters());
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Reads arg_closed, defaulting to false when the arguments or the key are missing. The
     * presenter is initialized here, before onViewCreated attaches the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        boolean isClosed = false;
        if (getArguments() != null && getArguments().containsKey("arg_closed")) {
            isClosed = getArguments().getBoolean("arg_closed");
        }
        // Drives only the amount summary; the order checks use their own watchers, added in
        // onViewCreated, which are never removed.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmountSummary();
            }
        };

        presenter = new FilterPresenterImpl();
        presenter.initialize(isClosed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.u3, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are looked up and wired before restoreFilters writes into them; attachView comes last
     * and makes the presenter load the three choice lists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.ry);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        clearButton = view.findViewById(ViewIds.SE);
        clearButton.setOnClickListener(this);
        // Starts disabled; updateApplyState enables it once any section counts as set.
        clearButton.setEnabled(false);
        applyButton = view.findViewById(ViewIds.t4);
        applyButton.setOnClickListener(this);

        subCategoryText = (TextView) view.findViewById(ViewIds.tG);
        view.findViewById(ViewIds.Tk).setOnClickListener(this);
        beneficiaryText = (TextView) view.findViewById(ViewIds.FA);
        view.findViewById(ViewIds.yi).setOnClickListener(this);
        view.findViewById(ViewIds.Vi).setOnClickListener(this);
        currencyText = (TextView) view.findViewById(ViewIds.tB);
        view.findViewById(ViewIds.Xi).setOnClickListener(this);
        createdRangeText = (TextView) view.findViewById(ViewIds.AB);
        view.findViewById(ViewIds.bj).setOnClickListener(this);
        valueRangeText = (TextView) view.findViewById(ViewIds.UB);
        view.findViewById(ViewIds.si).setOnClickListener(this);
        amountText = (TextView) view.findViewById(ViewIds.oA);

        currencyContainer = view.findViewById(ViewIds.ti);
        amountErrorText = (TextView) view.findViewById(ViewIds.jC);

        minAmountLayout = (TextInputLayout) view.findViewById(ViewIds.yx);
        minAmountInput = (TextInputEditText) view.findViewById(ViewIds.o9);
        // Each amount input has a focus listener and a validation watcher, and both lead to
        // validateAmountRange, which reads both inputs.
        minAmountInput.setOnFocusChangeListener((v, hasFocus) -> onMinAmountFocus(v, hasFocus));
        minAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(minAmountInput, minAmountLayout);
            }
        });
        maxAmountLayout = (TextInputLayout) view.findViewById(ViewIds.xx);
        maxAmountInput = (TextInputEditText) view.findViewById(ViewIds.n9);
        maxAmountInput.setOnFocusChangeListener((v, hasFocus) -> onMaxAmountFocus(v, hasFocus));
        maxAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(maxAmountInput, maxAmountLayout);
            }
        });

        restoreFilters();
        presenter.attachView(this);
    }

    /**
     * Implemented by the host. onPickerRequested receives a Bundle with arg_data, arg_select and
     * arg_request_code, plus arg_choose for sub categories and beneficiaries. onSelectionResult
     * accepts the matching result by that request code, and onFiltersApplied receives the
     * collected list on apply.
     */
    public interface FilterListener {
        void onFiltersApplied(ArrayList<TransactionFilter> filters);

        void onPickerRequested(Bundle args);
    }
}
