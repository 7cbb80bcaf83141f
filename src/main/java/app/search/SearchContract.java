/*
 * View side of the search screen: receives item lists and opens a chat by name.
 */
package app.search;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

public interface SearchContract extends BaseView {
    void showItems(List<UserRelation> entries);

    void openSearchResult(String name);
}
