/*
 * A holder with no fields for the single row of EmptyAdapter.
 */
package app.timeline

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
