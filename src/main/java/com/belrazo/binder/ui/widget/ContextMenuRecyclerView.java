package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose items can open a context menu (registerForContextMenu): the menu info
 * names the adapter position and item id of the long-pressed child, as a ListView's does.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    private RecyclerContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        if (position >= 0 && getAdapter() != null) {
            long id = getAdapter().getItemId(position);
            contextMenuInfo = new RecyclerContextMenuInfo(originalView, position, id);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    /** The menu info of a long-pressed item: its view, adapter position and id. */
    public static class RecyclerContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public RecyclerContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
