/*
 * Shows presence messages as a radio list whose checked row is derived from the current presence
 * state rather than from taps. setItems and setPresenceState both store their input, recompute the
 * selected position through updateSelection and isMatch, and redraw every row. Row taps, edits and
 * deletes from the popup menu go to the Callback. The owner is expected to apply the resulting
 * state change, which then comes back through setPresenceState.
 */
package app.ooo.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private RadioButton radioButton;
        private MXPresenceImageView presenceView;
        private TextView statusText;
        private TextView titleText;
        private TextView subtitleText;
        private ImageView menuButton;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(ViewIds.status_item_container);
            radioButton = v.findViewById(ViewIds.status_item_radio);
            presenceView = v.findViewById(ViewIds.status_item_presence);
            statusText = v.findViewById(ViewIds.status_item_status);
            titleText = v.findViewById(ViewIds.status_item_title);
            subtitleText = v.findViewById(ViewIds.status_item_subtitle);
            menuButton = v.findViewById(ViewIds.status_item_menu);
        }
    }

    interface Callback {
        void onEdit(@NonNull PresenceMessage message);
        void onDelete(@NonNull PresenceMessage message);
        void onSelect(@NonNull PresenceMessage message);
    }

    private final Callback listener;

    /**
     * Index into oooMessages, or NO_POSITION when no row matches the presence state.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    private final List<PresenceMessage> oooMessages = new ArrayList<>();

    private PresenceInteractor.PresenceData presenceState;

    PresenceStatusAdapter(@NonNull Callback listener) {
        this.listener = listener;
    }

    /**
     * A busy state never shows a selection. Otherwise an earlier position that still matches is
     * kept, so among several matching rows the check mark does not jump; if it no longer matches,
     * the first match is chosen. For example, with items [A, B, C] where both B and C match, a
     * selection of 2 stays at 2, while from scratch position 1 is picked.
     */
    private void updateSelection() {
        if (presenceState == null) {
            // presence state has not been set yet, just select nothing until the state is set
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }

        if (presenceState.isBusy()) {
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }

        // first check if the previously selected position still matches
        if (selectedPosition >= 0 && selectedPosition < oooMessages.size()
            && isMatch(oooMessages.get(selectedPosition))) {
            return;
        }
        selectedPosition = RecyclerView.NO_POSITION;

        int position = 0;
        for (PresenceMessage msg : oooMessages) {
            if (isMatch(msg)) {
                selectedPosition = position;
                break;
            }
            position++;
        }
    }

    private void showPopupMenu(@NonNull final PresenceMessage message, View anchor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(MenuRes.menu_presence_status_item, popup.getMenu());
        popup.show();

        // The listener is set after show, and it captures the message of the row that opened the
        // menu.
        popup.setOnMenuItemClickListener(item -> onMenuItemClick(message, item));
    }

    private void onItemClick(ViewHolder holder, PresenceMessage message, View v) {
        // Tapping the already-checked row does not call onSelect again.
        if (holder.getAdapterPosition() == selectedPosition) {
            // already checked, just ignore
            return;
        }
        listener.onSelect(message);
    }

    /**
     * Rows can be chosen only when a state exists, is not busy, and is not an uncustomised status
     * of 200.
     */
    private static boolean isSelectable(@Nullable PresenceInteractor.PresenceData presenceData) {
        if (presenceData == null) {
            // presence state is still null, not ready yet, return false
            return false;
        }

        if (presenceData.isBusy()) {
            return false;
        }

        if (presenceData.status == 200 && !presenceData.customized) {
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null presenceState, which updateSelection guarantees before calling it. Statuses
     * must be equal first. When neither side has a type: an uncustomised state, or one with empty
     * title and message, matches only indexed messages. A customised state matches only
     * non-indexed messages with the same title and content. For example, a state with title
     * "Lunch" and message "back soon" matches an unindexed message with the same two strings. When
     * either side has a type, the types alone decide.
     */
    private boolean isMatch(PresenceMessage message) {
        Log.v("PresenceStatusAdapter", "isMatch() Current presence ={}, status={}", presenceState, message);

        if (message.status != presenceState.status) {
            // status doesn't match, just return
            return false;
        }

        if (TextUtils.isEmpty(presenceState.type) && TextUtils.isEmpty(message.type)) {
            if (!presenceState.customized ||
                TextUtils.isEmpty(presenceState.title) && TextUtils.isEmpty(presenceState.message)) {
                return message.hasIndex();
            }

            if (message.hasIndex()) {
                return false;
            }

            return message.title.equals(presenceState.title)
                    && message.content.equals(presenceState.message);
        } else {
            return TextUtils.equals(message.type, presenceState.type);
        }
    }

    private boolean onMenuItemClick(@NonNull PresenceMessage message, MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == ViewIds.action_edit_message) {
            listener.onEdit(message);
        } else if (itemId == ViewIds.action_delete_message) {
            listener.onDelete(message);
        }
        // Returns true for any item, so the menu always reports the click as handled.
        return true;
    }

    @Override
    public int getItemCount() {
        return oooMessages.size();
    }

    void setItems(List<PresenceMessage> messages) {
        oooMessages.clear();
        oooMessages.addAll(messages);
        updateSelection();
        notifyDataSetChanged();
    }

    void setPresenceState(PresenceInteractor.PresenceData presenceState) {
        this.presenceState = presenceState;
        updateSelection();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final PresenceStatusAdapter.ViewHolder holder, int position) {
        final PresenceMessage message = oooMessages.get(position);

        final boolean isSelectable = isSelectable(presenceState);


        // hide first item
        holder.container.setVisibility(position==0? View.GONE:View.VISIBLE);

        holder.radioButton.setChecked(selectedPosition == position);
        holder.radioButton.setEnabled(isSelectable(presenceState));

        holder.presenceView.setStatus(message.status);
        // The presence icon is dimmed when rows cannot be selected.
        holder.presenceView.setAlpha(isSelectable ? 255 : 51);
        // Messages with content, unless their type is "away", use the title-and-subtitle layout;
        // others show only the title in the single status line.
        if (!TextUtils.isEmpty(message.content)
                && !"away".equals(message.type)) {
            final String title = message.title;
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(ApplicationDelegate.getStringWithArgs(StringRes.presence_status_subtitle_format, message.content));
            holder.statusText.setVisibility(View.GONE);
        } else {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(message.title);
            holder.titleText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
        }
        // A null listener makes rows inert while the state is not selectable.
        holder.itemView.setOnClickListener(isSelectable? v -> onItemClick(holder, message, v):null);
        // Indexed messages have no edit or delete menu.
        holder.menuButton.setVisibility(message.hasIndex() ? View.GONE : View.VISIBLE);
        holder.menuButton.setOnClickListener(v -> showPopupMenu(message, v));
    }

    @Override
    public PresenceStatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_presence_status, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        // Holders are kept out of the recycled pool, so each one is bound only to rows created for
        // it.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }
}
