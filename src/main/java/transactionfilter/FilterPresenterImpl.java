/*
 * Supplies a FilterView with the values it can filter on: sub categories, beneficiaries and
 * currencies. initialize must run first. It stores the closed flag and takes the file manager from
 * CoreManager as the repository. attachView then stores the view and runs the three loaders. Each
 * loader asks the repository for one tag's values under that flag and hands the view a list of its
 * own. Without initialize the repository stays null, so attachView only stores the view.
 */
package transactionfilter;

import java.util.ArrayList;
import java.util.List;

import app.feed.CoreManager;
import app.feed.TransactionManager;

public class FilterPresenterImpl implements FilterPresenter {

    private FilterView view;
    private TransactionManager repository;
    private boolean closed = false;

    private void loadCurrencies() {
        if (repository != null) {
            List<String> list = repository.getTagValues(closed ,"currency");
            // The view receives a new ArrayList built from the repository's result rather than
            // that result itself; the other two loaders do the same inline.
            List<String> currencies = new ArrayList<>(list);
            if (view != null) {
                view.setCurrencies(currencies);
            }
        }
    }

    private void loadBeneficiaries() {
        if (repository != null) {
            List<String> list = repository.getTagValues(closed, "beneficiary");
            if (view != null) {
                view.setBeneficiaries(new ArrayList<>(list));
            }
        }
    }

    private void loadSubCategories() {
        if (repository != null) {
            List<String> list = repository.getTagValues(closed , "sub_category");
            if (view != null) {
                view.setSubCategories(new ArrayList<>(list));
            }
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(FilterView view) {
        this.view = view;
        loadSubCategories();
        loadBeneficiaries();
        loadCurrencies();
    }

    @Override
    public void initialize(Boolean isClosed) {
        closed = isClosed;
        repository = CoreManager.getInstance().getFileManager();
    }

    @Override
    public void cleanup() {

    }
}
