/*
 * Adds long-press context menus to a sectioned participant list. Binding first runs the base
 * adapter's binding. Child rows then get a long-press listener that maps the holder's current
 * position to group and child indexes and passes them, with the pressed view, to the registered
 * listener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import participant.ParticipantViewHolder;

/**
 * The sectioned participant list: a long press on a participant's row asks the listener to show
 * that row's context menu.
 */
public abstract class BaseParticipantAdapter extends TransactionListFragment {

    public interface OnShowContextMenuListener {
        void onShowContextMenu(BaseParticipantAdapter adapter, ParticipantViewHolder holder, int groupPosition,
                               int childPosition, android.view.View anchorView);
    }

    private OnShowContextMenuListener contextMenuListener;

    public BaseParticipantAdapter(Context context) {
        super(context);
    }

    public void setOnShowContextMenuListener(OnShowContextMenuListener listener) {
        contextMenuListener = listener;
    }

    /** Rebuilds the sections from the participants and redraws them. */
    public abstract void refresh();

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (getPositionType(position) != KIND_CHILD) {
            // Holders are recycled across row kinds, so a listener left over from an earlier child
            // binding must be cleared here.
            holder.itemView.setOnLongClickListener(null);
            return;
        }
        holder.itemView.setOnLongClickListener(v -> {
            // Read when pressed rather than captured at bind time, because rows may have moved
            // since; NO_POSITION means the holder has no current adapter position.
            int at = holder.getBindingAdapterPosition();
            if (contextMenuListener == null || at == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
            int group = getGroupPosition(at);
            contextMenuListener.onShowContextMenu(this, holder, group, getChildPosition(group, at), v);
            return true;
        });
    }
}
