package app.timeline

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Each view is looked up once. A missing id throws at holder creation. Both cover views are
 * exposed, and the binding code decides which one a row uses.
 */
public class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val cover: MXCoverView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_COVER)
    private val flowCover: MXCoverView = itemView.findViewById(ViewIds.UNARCHIVED_FLOW_CHAT_COVER)
    private val title: TextView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_TITLE)
    private val subtitle: TextView = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_SUBTITLE)
    private val checkBox: MaterialCheckBox = itemView.findViewById(ViewIds.UNARCHIVED_CHAT_CHECK)
    private val divider: View = itemView.findViewById(ViewIds.UNARCHIVED_DIVIDER)

    fun getCheckBox(): MaterialCheckBox {
        return checkBox
    }

    fun getCover(): MXCoverView {
        return cover
    }

    fun getDivider(): View {
        return divider
    }

    fun getFlowCover(): MXCoverView {
        return flowCover
    }

    fun getSubtitleView(): TextView {
        return subtitle
    }

    fun getTitleView(): TextView {
        return title
    }
}
