/*
 * Holder for the timeline search row that finds the container, search view, filter icon and filter
 * button once, at construction. When FeatureFlags.isEnabled is true, it applies EditTextDecorator
 * to the container. TimelineSearchAdapter reads these views through the getters to color, restore
 * and wire them on each bind.
 */
package app.timeline

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.resources.FeatureFlags
import app.resources.ViewIds
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.helpers.EditTextDecorator

public class TimelineSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val layout: View = itemView.findViewById(ViewIds.TIMELINE_SEARCH_LAYOUT)
    private val searchView: SearchView = itemView.findViewById(ViewIds.TIMELINE_SEARCH_VIEW)
    private val filterIcon: ImageView = itemView.findViewById(ViewIds.TIMELINE_SEARCH_FILTER_ICON)
    private val filterButton: MaterialButton = itemView.findViewById(ViewIds.TIMELINE_SEARCH_FILTER_BUTTON)

    init {
        if (FeatureFlags.isEnabled()) {
            EditTextDecorator().decorate(layout)
        }
    }

    fun getLayout(): View {
        return layout
    }

    fun getSearchView(): SearchView {
        return searchView
    }

    public fun getFilterIcon(): ImageView {
        return filterIcon
    }

    public fun getFilterButton(): MaterialButton {
        return filterButton
    }
}
