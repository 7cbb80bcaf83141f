/*
 * Keeps the ChatItemView of one chat row, which is looked up once when the holder is built.
 */
package app.timeline

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.timeline.ChatItemView
import app.resources.ViewIds

class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val chatItemView: ChatItemView = view.findViewById(ViewIds.chatItemView)

}
