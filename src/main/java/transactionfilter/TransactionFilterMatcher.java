package transactionfilter;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;
import java.util.Map;

/**
 * Matches a transaction against the filters TransactionFilterFragment collects: filters of one type
 * are alternatives (any selected sub category, beneficiary or currency), and every type present
 * must match. Sub category, beneficiary, amount and currency are read from the transaction's filter
 * tags under the keys FilterPresenterImpl lists them by; the created date is its created time.
 * Type 103 (value date) has no tag the transaction carries, so it narrows nothing.
 */
public class TransactionFilterMatcher {

    private final List<TransactionFilter> filters;

    public TransactionFilterMatcher(List<TransactionFilter> filters) {
        this.filters = filters;
    }

    public boolean matches(UserBinderTransaction transaction) {
        for (int type = 100; type <= 105; type++) {
            boolean present = false;
            boolean matched = false;
            for (TransactionFilter filter : filters) {
                if (filter.getType() == type && type != 103) {
                    present = true;
                    matched |= matches(filter, transaction);
                }
            }
            if (present && !matched) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(TransactionFilter filter, UserBinderTransaction transaction) {
        Map<String, String> tags = transaction.getFilter();
        switch (filter.getType()) {
            case 100:
                return tags != null && TextUtils.equals(filter.getLabel(), tags.get("sub_category"));
            case 101:
                return tags != null && TextUtils.equals(filter.getLabel(), tags.get("beneficiary"));
            case 102:
                long created = transaction.getCreatedTime();
                return created >= filter.getStartDate() && created <= filter.getEndDate();
            case 104:
                String amount = tags == null ? null : tags.get("amount");
                if (TextUtils.isEmpty(amount)) {
                    return false;
                }
                double value = Double.parseDouble(amount.replace(",", ""));
                return value >= filter.parseMinValue() && value <= filter.parseMaxValue();
            case 105:
                return tags != null && TextUtils.equals(filter.getLabel(), tags.get("currency"));
            default:
                return false;
        }
    }
}
