/*
 * Supplies RecyclerView rows with the same context-menu info that ListView gives. When a child
 * asks for a context menu, its adapter position and item id are stored, then returned as this
 * view's context menu info.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

public class MXRecyclerView extends RecyclerView {

    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public MXRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        ViewGroup.LayoutParams param = originalView.getLayoutParams();
        if (param instanceof RecyclerView.LayoutParams) {
            // The position can be NO_POSITION for a row that is not bound, and the id is NO_ID
            // unless the adapter has stable ids.
            int position = getChildAdapterPosition(originalView);
            long id = getChildItemId(originalView);
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
        }
        return super.showContextMenuForChild(originalView);
    }

}
