/*
 * Holder for the search-more row that looks up its button and progress views once, at
 * construction, for SearchMoreAdapter to toggle.
 */
package app.timeline

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds

public class SearchMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val button: View = itemView.findViewById(ViewIds.BTN_SEARCH_MORE)
    private val progress: View = itemView.findViewById(ViewIds.CPI_SEARCH_MORE)

    fun getButton(): View {
        return button
    }

    fun getProgress(): View {
        return progress
    }
}
