package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import participant.ParticipantViewHolder;

/**
 * A list of groups (sections) for a RecyclerView. Each group shows an optional header row, its
 * child rows and an optional footer row; subclasses say how many of each there are, which layout
 * each row uses and how it is bound. Header, footer and child rows may each have their own view
 * types, which are passed back to the matching get*Layout call.
 */
public abstract class TransactionListFragment extends RecyclerView.Adapter<ParticipantViewHolder> {

    /** Row kinds that getPositionType answers. */
    public static final int KIND_HEADER = 1;
    public static final int KIND_CHILD = 2;
    public static final int KIND_FOOTER = 3;

    protected final Context context;

    public TransactionListFragment(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    /** Groups without a footer need no footer layout. */
    public int getFooterLayout(int viewType) {
        return 0;
    }

    public abstract void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition);

    public int getHeaderViewType(int groupPosition) {
        return 0;
    }

    public int getFooterViewType(int groupPosition) {
        return 0;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /** Redraws every row after the groups changed. */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    private int getGroupItemCount(int groupPosition) {
        return (hasHeader(groupPosition) ? 1 : 0) + getChildrenCount(groupPosition)
                + (hasFooter(groupPosition) ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += getGroupItemCount(g);
        }
        return count;
    }

    /**
     * Finds the group of an adapter position and the row's place in it: {group, kind, child}.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            int size = getGroupItemCount(g);
            if (position < start + size) {
                int offset = position - start;
                if (hasHeader(g)) {
                    if (offset == 0) {
                        return new int[]{g, KIND_HEADER, -1};
                    }
                    offset--;
                }
                if (offset < getChildrenCount(g)) {
                    return new int[]{g, KIND_CHILD, offset};
                }
                return new int[]{g, KIND_FOOTER, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " is past the last group");
    }

    /** KIND_HEADER, KIND_CHILD or KIND_FOOTER for an adapter position. */
    public int getPositionType(int position) {
        return locate(position)[1];
    }

    public int getGroupPosition(int position) {
        return locate(position)[0];
    }

    /** The child index of a child row in its group, or -1 for a header or footer row. */
    public int getChildPosition(int groupPosition, int position) {
        int[] at = locate(position);
        return at[0] == groupPosition ? at[2] : -1;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        int type;
        if (at[1] == KIND_HEADER) {
            type = getHeaderViewType(at[0]);
        } else if (at[1] == KIND_FOOTER) {
            type = getFooterViewType(at[0]);
        } else {
            type = getChildViewType(at[0], at[2]);
        }
        return (at[1] << 16) | (type & 0xFFFF);
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int kind = viewType >>> 16;
        int type = (short) (viewType & 0xFFFF);
        int layout;
        if (kind == KIND_HEADER) {
            layout = getHeaderLayout(type);
        } else if (kind == KIND_FOOTER) {
            layout = getFooterLayout(type);
        } else {
            layout = getChildLayout(type);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == KIND_HEADER) {
            onBindHeaderViewHolder(holder, at[0]);
        } else if (at[1] == KIND_FOOTER) {
            onBindFooterViewHolder(holder, at[0]);
        } else {
            onBindChildViewHolder(holder, at[0], at[2]);
        }
    }
}
