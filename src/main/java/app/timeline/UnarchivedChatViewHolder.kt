/*
 * Holder for one unarchived chat row that looks up its two cover views, title, subtitle, checkbox
 * and divider once, at construction. It exposes them as public fields for an adapter to fill.
 */
package app.timeline

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.widget.MXCoverView

public class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val cover: MXCoverView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_COVER)
    val flowCover: MXCoverView = itemView.findViewById(ViewIds.UNARCHIVED_FLOW_CHAT_COVER)
    val titleView: TextView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_TITLE)
    val subtitleView: TextView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_SUBTITLE)
    val checkBox: MaterialCheckBox = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_CHECK)
    val divider: View = itemView.findViewById(ViewIds.UNARCHIVED_DIVIDER)
}
