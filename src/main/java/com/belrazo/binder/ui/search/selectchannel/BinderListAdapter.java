/*
 * Holds the binders chosen so far and shows each one as a row with its title and a remove button.
 * Every change to the list calls notifyDataSetChanged, which is how an owner observing the adapter
 * learns of additions and removals. Tapping remove first notifies the optional BinderItemListener,
 * then takes the binder out of the list.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class BinderListAdapter extends RecyclerView.Adapter<BinderListAdapter.BinderViewHolder> {
    /**
     * Duplicates are allowed; removeBinder takes out only the first entry equal to the given
     * binder.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private BinderItemListener itemListener;

    @Override
    public int getItemCount() {
        return binders.size();
    }

    public void addBinder(UserBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }

    public void setOnBinderItemListener(BinderItemListener listener) {
        this.itemListener = listener;
    }

    public void addBinders(List<UserBinder> binders) {
        this.binders.addAll(binders);
        notifyDataSetChanged();
    }

    public void removeBinder(UserBinder binder) {
        this.binders.remove(binder);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        UserBinder binder = binders.get(position);
        holder.bind(binder);
    }

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_select_channel, parent, false);
        return new BinderViewHolder(view);
    }

    class BinderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView removeView;

        public BinderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds.binder_name);
            removeView = itemView.findViewById(ViewIds.remove_button);
            removeView.setOnClickListener(this);
        }

        public void bind(UserBinder binder) {
            nameView.setText(BinderUtil.getBinderTitle(binder));
            // The binder is stored as the remove button's tag so the shared click handler knows
            // which row was tapped; bind resets the tag whenever a holder is reused.
            removeView.setTag(binder);
        }

        @Override
        public void onClick(View v) {
            UserBinder binder = (UserBinder) v.getTag();
            // The listener sees the binder before it is removed; the removal then notifies
            // observers, such as the select-channel layout that hides itself when the list becomes
            // empty.
            if (itemListener != null) {
                itemListener.onBinderClicked(binder);
            }
            removeBinder(binder);
        }
    }

    interface BinderItemListener {
        void onBinderClicked(UserBinder binder);
    }
}
