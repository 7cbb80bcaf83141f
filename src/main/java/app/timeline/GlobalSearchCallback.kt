/*
 * Callback for global search that also receives lists of SearchItem results and answers each with
 * a Boolean.
 */
package app.timeline

import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.GlobalSearchInteractor

public interface GlobalSearchCallback : Callback<Void> {

    public fun onSearchResults(items: List<GlobalSearchInteractor.SearchItem>): Boolean
}
