/*
 * View holder whose activated state lives on the row's itemView, so isActivated reads back what
 * setActivated wrote. The selected flag is kept only in this holder.
 */
package app.files;

import android.view.View;

public class SelectableItemHolder extends SelectableViewHolder {
    private boolean selected = false;

    public SelectableItemHolder( View view, SelectionTracker selector ) {
        super( view, selector );
    }

    public boolean isActivated() {
        return itemView.isActivated();
    }

    @Override
    public void setActivated( boolean activated ) {
        itemView.setActivated( activated );
    }

    @Override
    public void setSelected( boolean selected ) {
        this.selected = selected;
    }
}
