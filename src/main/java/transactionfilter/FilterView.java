/*
 * Implemented by the screen that receives the currency, sub-category and beneficiary value lists
 * that FilterPresenterImpl loads.
 */
package transactionfilter;

import app.ui.BaseView;

import java.util.List;

public interface FilterView extends BaseView {
    void setCurrencies(List<String> list);
    void setSubCategories(List<String> list);
    void setBeneficiaries(List<String> list);
}
