package app.files;

import android.view.View;

import com.belrazo.binder.model.entity.Page;

/**
 * A page cell of EntityListAdapter. In selection mode a tap toggles the cell and reports the new
 * state; otherwise it opens the page.
 */
public class EntityViewHolder extends SelectableItemHolder {
    private final EntityListAdapter.EntityActionListener listener;
    private Page page;

    public EntityViewHolder(View view, SelectionTracker selection, EntityListAdapter.EntityActionListener listener) {
        super(view, selection);
        this.listener = listener;
        view.setOnClickListener(v -> onClicked());
    }

    public void bindPage(Page page) {
        this.page = page;
    }

    private void onClicked() {
        if (listener == null || page == null) {
            return;
        }
        if (selection != null && selection.toggle(this)) {
            listener.onItemChecked(page, selection.isSelected(getPosition(), getItemId()));
        } else {
            listener.onItemOpened(page);
        }
    }
}
