/*
 * Feeds a RecyclerView a header row, one UserItemViewHolder per user and a footer row, keeping its
 * own copy of the users given to setUsers. Item positions are shifted by one for the header.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import app.resources.StringRes

class UserListAdapter(
    private val context: Context,
    private val binderObject: BinderEntity,
    private val listener: MemberActionListener2
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val users = ArrayList<BoardUser>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)

            TYPE_FOOTER -> FooterViewHolder(parent)

            else -> UserItemViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // User-type binders get a title with the user count and a subtitle resource.
                // Others get only the empty title string.
                if (binderObject.isTypeUser) {
                    holder.bind(
                        context.getString(StringRes.membersCountTitle, users.size),
                        StringRes.membersCountSubtitle
                    )
                } else {
                    holder.bind(context.getString(StringRes.membersEmptyTitle))
                }
            }

            is UserItemViewHolder -> {
                // Skips the header, so position 1 shows users[0]. Because pos != 0 is passed, only
                // the first user row hides its divider.
                val pos = position - 1
                holder.bind(
                    pos != 0,
                    users[pos],
                    binderObject,
                    listener
                )
            }
        }
    }

    /**
     * With 3 users, position 0 is the header, 1 to 3 are items and 4 (size + 1) is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER

            users.size + 1 -> TYPE_FOOTER

            else -> TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // An empty list shows no rows at all, not even the header or footer. Otherwise two extra
        // rows surround the users.
        return if (users.isEmpty()) 0 else users.size + 2
    }

    /**
     * Replaces the contents with a copy, so the caller's list object is not kept.
     */
    fun setUsers(users: List<BoardUser>) {
        this.users.clear()
        this.users.addAll(users)
    }

    companion object {
        private const val TYPE_ITEM = 200
        private const val TYPE_HEADER = 100
        private const val TYPE_FOOTER = 900
    }
}
