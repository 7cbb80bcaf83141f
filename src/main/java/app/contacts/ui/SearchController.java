/*
 * Lets a screen collapse the search action view or clear its search.
 */
package app.contacts.ui;

public interface SearchController {

    void collapseActionView();

    void clearSearch();
}
