/*
 * A one-row adapter that shows the search-empty layout. It has no data, so binding does nothing
 * and the count is fixed at one.
 */
package app.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes

class EmptyAdapter : RecyclerView.Adapter<EmptyViewHolder>() {

    override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Passing false lets RecyclerView attach the view itself.
        val view = layoutInflater.inflate(LayoutRes.itemSearchEmpty, parent, false)
        return EmptyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return 1
    }

}
