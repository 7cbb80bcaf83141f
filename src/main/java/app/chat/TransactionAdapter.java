/*
 * Lists the steps of one transaction stage in a RecyclerView, one row per step with the assignee's
 * avatar, two name lines and a status icon. setItems replaces the whole list and refreshes every
 * row; onCreateViewHolder inflates the row layout and TransactionViewHolder caches its four views
 * so onBindViewHolder can fill them without lookups.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collection;

final class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    private final ArrayList<BinderTransaction.Step> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setItems(Collection<BinderTransaction.Step> items) {
        // The steps are copied into the adapter's own list, so later changes to the passed
        // collection do not alter what is shown until setItems is called again.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        BinderTransaction.Step entity = items.get(position);
        BoardUser user = entity.getAssignee();
        String title = MepUiUtil.getFullDisplayName(user);
        int status = entity.getStatus();
        CoverViews.showMemberAvatarOrSelf(holder.coverView, entity.getAssignee(), false);
        // The name line uses the fallback name and the subtitle the full display name, both of the
        // same assignee.
        holder.nameText.setText(ActorNames.getFallbackName(user));
        holder.subtitleText.setText(title);
        // Only statuses 20 and 30 get an icon, each its own; any other status sets the icon
        // INVISIBLE rather than GONE, so rows keep the same layout, and this reset is needed
        // because a reused holder still shows the previous row's icon.
        if (20 == status) {
            holder.statusIcon.setImageResource(ResourceIdsMain.q1);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else if (30 == status) {
            holder.statusIcon.setImageResource(ResourceIdsMain.I1);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutRes.d6, parent, false);
        return new TransactionViewHolder(view);
    }


    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView coverView;
        final TextView nameText;
        final TextView subtitleText;
        final ImageView statusIcon;

        TransactionViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIds.qw);
            nameText = itemView.findViewById(ViewIds.sw);
            subtitleText = itemView.findViewById(ViewIds.rw);
            statusIcon = itemView.findViewById(ViewIds.pw);
        }
    }
}
