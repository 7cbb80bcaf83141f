/*
 * The holder for HeaderAdapter's row, keeping the header TextView found when it is built.
 */
package app.timeline

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val headerText: TextView = itemView.findViewById(ViewIds.searchResultHeader)

}
