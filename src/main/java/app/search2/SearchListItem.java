/*
 * Holds one row of a search list: a kind code, the underlying search result and its display text,
 * read back through getters.
 */
package app.search2;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

public class SearchListItem {
    private GlobalSearchInteractor.SearchItem item;
    private String text;
    private int kind;
    private boolean flag;

    public SearchListItem(int kind, GlobalSearchInteractor.SearchItem item, String text) {
        this.kind = kind;
        this.item = item;
        this.text = text;
    }

    /**
     * Also stores isLast in flag; the three-argument constructor leaves flag false.
     */
    public SearchListItem(int kind, GlobalSearchInteractor.SearchItem item, String text, boolean isLast) {
        this.kind = kind;
        this.item = item;
        this.text = text;
        this.flag = isLast;
    }

    public GlobalSearchInteractor.SearchItem getResult() {
        return this.item;
    }

    public String getText() {
        return this.text;
    }

    public int getType() {
        return this.kind;
    }
}
