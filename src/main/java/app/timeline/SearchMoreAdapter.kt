/*
 * Single-row adapter for a search-more button that swaps to a progress indicator once tapped. The
 * showAll flag decides which view is visible. A tap sets it, rebinds row 0, then calls the
 * supplied listener.
 */
package app.timeline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes

public class SearchMoreAdapter(private val clickListener: View.OnClickListener) : RecyclerView.Adapter<SearchMoreViewHolder>() {

    private var showAll: Boolean = false

    /**
     * Lets the owner reset the flag; for example, false after loading rebinds row 0 with the
     * button visible again.
     */
    public fun setShowAll(showAll: Boolean) {
        this.showAll = showAll
        this.notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchMoreViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(LayoutRes.ITEM_SEARCH_MORE, parent, false)
        return SearchMoreViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchMoreViewHolder, position: Int) {
        if (showAll) {
            holder.getButton().setVisibility(View.GONE)
            holder.getProgress().setVisibility(View.VISIBLE)
        } else {
            holder.getButton().setVisibility(View.VISIBLE)
            holder.getProgress().setVisibility(View.GONE)
        }
        holder.getButton().setOnClickListener {
            showAll = true
            notifyItemChanged(0)
            clickListener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return 1
    }
}
