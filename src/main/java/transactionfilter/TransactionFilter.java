/*
 * Holds one serializable filter criterion: a type code plus either a label, a start and end date,
 * or a min and max amount kept as text with a currency. Which constructor is used decides which
 * fields are set. getLabel turns date and amount criteria into display text and stores it back
 * into label, while list-type criteria return the label they were built with. parseMinValue and
 * parseMaxValue turn the text bounds into numbers, defaulting a missing or unreadable bound to 0
 * below and Double.MAX_VALUE above.
 */
package transactionfilter;

import android.text.TextUtils;

import app.ApplicationDelegate;
import app.resources.StringRes;

import com.belrazo.mepsdk.helpers.DateTimeUtil;

import java.io.Serializable;

// Types: 100 sub category, 101 beneficiary, 102 created date, 103 value date, 104 amount, 105 currency.
public class TransactionFilter implements Serializable {

    private int type;
    private String label;
    private long startDate;
    private long endDate;
    private String minValue;
    private String maxValue;
    private String currency;

    /**
     * Date-range criterion for types 102 and 103; the fragment passes epoch milliseconds, and
     * label stays unset until getLabel builds it from these bounds.
     */
    public TransactionFilter(int type, long startDate, long endDate) {
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Amount criterion for type 104; bounds stay as the typed text, and an empty string means that
     * side is open.
     */
    public TransactionFilter(int type, String minValue, String maxValue) {
        this.type = type;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * List-type criterion for types 100, 101 and 105, where the label is the selected value
     * itself.
     */
    public TransactionFilter(int type, String label) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        if (type == 100 || type == 101 || type == 105) {
            // list-type filters keep the label they were created with
        } else if (type == 102) {
            // Both date branches format the two bounds the same way and differ only in the string
            // resource that wraps the range.
            String dateRange = DateTimeUtil.formatTime(startDate) + " - " + DateTimeUtil.formatTime(endDate);
            label = ApplicationDelegate.getStringWithArgs(StringRes.E5, dateRange);

        } else if (type == 103) {
            String dateRange = DateTimeUtil.formatTime(startDate) + " - " + DateTimeUtil.formatTime(endDate);
            label = ApplicationDelegate.getStringWithArgs(StringRes.X7, dateRange);

        } else if (type == 104) {
            // Example with currency set to "USD": min empty and max "500" gives "< 500 USD", min
            // "10" and max empty gives "> 10 USD", and both set gives "10 USD - 500 USD".
            if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
                label = "";
            } else if (TextUtils.isEmpty(minValue)) {
                label = ("< " + maxValue + " " + currency);
            } else if (TextUtils.isEmpty(maxValue)) {
                label = ("> " + minValue + " " + currency);
            } else {
                label = minValue + " " + currency + " - " + maxValue + " " + currency;
            }
        }
        // For a type outside 100 to 105 no branch runs, so the label from the constructor,
        // possibly null, comes back unchanged.
        return label;
    }

    /**
     * Read only by the type 104 branch of getLabel when it writes the amount text.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getType() {
        return type;
    }

    /**
     * Commas are stripped first, so "1,250.5" parses as 1250.5; an empty or unreadable bound
     * (such as ".") means no upper limit.
     */
    public double parseMaxValue() {
        if (!TextUtils.isEmpty(maxValue)) {
            try {
                return Double.valueOf(maxValue.replace(",", ""));
            } catch (NumberFormatException e) {
                return Double.MAX_VALUE;
            }
        }else {
            return Double.MAX_VALUE;
        }
    }

    public String getMaxValue() {
        return maxValue;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * An empty or unreadable (such as ".") lower bound is read as 0.
     */
    public double parseMinValue() {
        if (!TextUtils.isEmpty(minValue)) {
            try {
                return Double.valueOf(minValue.replace(",", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }else {
            return 0;
        }
    }

    public String getMinValue() {
        return minValue;
    }

    public long getStartDate() {
        return startDate;
    }
}
