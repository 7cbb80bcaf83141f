/*
 * A one-row adapter that shows a search result header whose text is the string resource given to
 * the constructor. Each bind sets that same text again, so an instance always shows one fixed
 * header.
 */
package app.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes

class HeaderAdapter(private val headerTextRes: Int) : RecyclerView.Adapter<HeaderViewHolder>() {

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.headerText.setText(headerTextRes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(LayoutRes.itemSearchResultHeader, parent, false)
        return HeaderViewHolder(view)
    }

    override fun getItemCount(): Int {
        return 1
    }
}
