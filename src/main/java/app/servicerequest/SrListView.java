/*
 * Contract that a presenter drives with Document2 lists: the full binder list, search results or
 * suggestions.
 */
package app.servicerequest;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;

import java.util.List;

/**
 * Service Request View.
 *
 */
public interface SrListView extends BaseView {

    void showBinderList(List<Document2> binderList);

    void showSearchResults(List<Document2> resultList);

    void showSuggestions(List<Document2> suggestionList);
}
