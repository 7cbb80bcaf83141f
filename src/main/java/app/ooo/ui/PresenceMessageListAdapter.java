/*
 * Lists PresenceMessage rows with a radio button for single selection and a popup menu for edit
 * and delete, and reports both to a Listener. selectedPosition marks the single selected row.
 * setItems keeps it on the same message when the list is replaced, and a row click moves it,
 * redrawing only the old and new rows. The menu button shows only for messages whose index field
 * is non-zero, and its popup hides Delete when hasIndex() is true.
 */
package app.ooo.ui;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

class PresenceMessageListAdapter extends RecyclerView.Adapter<PresenceMessageListAdapter.ItemHolder> {

    private final Listener listener;
    private final List<PresenceMessage> items = new ArrayList<>();
    /**
     * Stays -1 until the first setItems call, and returns to -1 after setItems with an empty list.
     */
    private int selectedPosition = -1;


    PresenceMessageListAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Precondition: setItems has run with a non-empty list. Otherwise selectedPosition is -1 and
     * get throws IndexOutOfBoundsException.
     */
    PresenceMessage getSelected() {
        return items.get(selectedPosition);
    }

    /**
     * Chooses the selection in order: an explicit index that is zero or more wins; otherwise the
     * previously selected message is looked up in the new list; with no earlier selection it falls
     * back to row 0. If the earlier message isn't found, the old position is kept and then
     * clamped. Example: the old selection "X" at row 3 and a new list with "X" at row 1 gives 1;
     * if "X" is gone and the new list has 2 rows, 3 is clamped to 1.
     */
    void setItems(List<PresenceMessage> items, int index) {
        int previousSelected = this.selectedPosition;
        PresenceMessage selection = this.selectedPosition  >= 0 ? this.items.get(selectedPosition) : null;

        this.items.clear();
        this.items.addAll(items);

        if (index >= 0) {
            this.selectedPosition = index;
        } else if (selection != null) {
            int pos = 0;
            for(PresenceMessage message: items) {
                // Matches on title and content text rather than object identity, so an equal
                // message in the new list is found even when it is a different instance.
                if (message.title.equals(selection.title) && message.content.equals(selection.content)) {
                    this.selectedPosition = pos;
                    break;
                }
                pos++;
            }
        } else {
            this.selectedPosition = 0;
        }

        // Clamps into range. With an empty list, 0 is not less than 0, so the second branch sets
        // size - 1, which is -1.
        if (this.selectedPosition < 0) {
            this.selectedPosition = 0;
        } else if (this.selectedPosition >= items.size()) {
            this.selectedPosition = items.size() - 1;
        }

        notifyDataSetChanged();
        if (listener != null) {
            // The listener is notified on every call, even when the position didn't change.
            listener.onSelectionChanged(previousSelected, selectedPosition);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemPresenceStatus, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {

        final PresenceMessage message = items.get(position);
        // No divider is drawn above the first row.
        holder.divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        holder.radioButton.setChecked(position == selectedPosition);
        holder.titleView.setText(message.title);
        holder.contentView.setText(message.content);
        holder.menuButton.setVisibility(message.index != 0 ? View.VISIBLE : View.GONE);
        holder.menuButton.setOnClickListener(v -> showItemMenu(message, v));

        holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
    }

    private void onItemClicked(ItemHolder holder, View v) {
        // Uses the holder's position at click time, not the position it was bound with, so the
        // value stays right if rows moved after binding.
        int position = holder.getAdapterPosition();
        if (selectedPosition == position) {
            return;
        }

        int last = selectedPosition;
        selectedPosition = position;
        // Only the two affected rows are rebound, which is enough to move the radio check.
        notifyItemChanged(last);
        notifyItemChanged(position);
        if (listener != null) {
            listener.onSelectionChanged(last, position);
        }
    }

    private void showItemMenu(PresenceMessage message, View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenuInflater().inflate(MenuRes.presenceStatusItem, popup.getMenu());
        if (message.hasIndex()) {
            popup.getMenu().findItem(ViewIds.menuDelete).setVisible(false);
        }
        popup.show();
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(message, item));
    }

    private boolean onMenuItemSelected(PresenceMessage message, MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menuEdit) {
            listener.onEdit(message);
        } else if (id == ViewIds.menuDelete) {
            listener.onDelete(message);
        }

        // Returns true to mark the popup click as handled, whichever item was chosen.
        return true;
    }

    interface Listener {
        void onSelectionChanged(int before, int selected);
        void onEdit(PresenceMessage message);
        void onDelete(PresenceMessage message);
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private View divider;
        private RadioButton radioButton;
        private TextView titleView;
        private TextView contentView;
        private ImageView menuButton;

        public ItemHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(ViewIds.itemDivider);
            radioButton = itemView.findViewById(ViewIds.itemRadio);
            titleView = itemView.findViewById(ViewIds.itemTitle);
            contentView = itemView.findViewById(ViewIds.itemContent);
            menuButton = itemView.findViewById(ViewIds.itemMenu);
        }
    }
}
