/*
 * RecyclerView adapter that shows Document2 rows, each with an icon, the document name and an
 * update-time subtitle. Tapping a row opens a page view for that document, inside a binder
 * identified by the document's board id. The list can be appended to, pruned or replaced, and
 * every change calls notifyDataSetChanged, which rebinds all visible rows.
 */
package app.servicerequest;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util.FileUtils2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.CountFormatter;

import java.util.ArrayList;
import java.util.List;

public class BinderItemAdapter extends RecyclerView.Adapter<BinderItemAdapter.BinderItemViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until items are added or set.
     */
    private List<Document2> items = new ArrayList<>();
    /**
     * Used only for navigation on click; rows are inflated with the parent's context.
     */
    private Context context;

    public BinderItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<Document2> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void removeItems(List<Document2> items) {
        // removeAll uses Document2 equality and drops every matching entry, duplicates included.
        this.items.removeAll(items);
        this.notifyDataSetChanged();
    }

    public void setItems(List<Document2> items) {
        // Stores the caller's list itself rather than a copy, so later changes the caller makes to
        // that list show up at the next bind.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BinderItemViewHolder holder, int position) {
        final Document2 item = items.get(position);
        holder.iconView.setImageResource(FileUtils2.getIcon(item, false));
        // Empty names still set the text to "" because a recycled holder would otherwise keep the
        // previous row's title.
        if (!TextUtils.isEmpty(item.getName())) {
            holder.titleView.setText(item.getName());
        } else {
            holder.titleView.setText("");
        }
        long date = item.getUpdatedTime();
        // A timestamp of 0 or less counts as unknown, and the subtitle is cleared for the same
        // recycling reason.
        if (date > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(ApplicationDelegate.getStringWithArgs(StringRes.bh, CountFormatter.formatTimestamp(date)));
            holder.subtitleView.setText(sb.toString());
        } else {
            holder.subtitleView.setText("");
        }
        // The listener captures this row's item, so each bind replaces it with one for the
        // document now shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A bare BinderEntity that carries only the board id as its object id is what the
                // navigator receives.
                BinderEntity binder = new BinderEntity();
                binder.setObjectId(item.getBoardId());
                Navigator.navigateToPageViewSimple(context, binder, item);
            }
        });

    }

    @NonNull
    @Override
    public BinderItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.F9, parent, false);
        return new BinderItemViewHolder(view);
    }

    class BinderItemViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView iconView;
        private TextView subtitleView;

        public BinderItemViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds.Gh);
            titleView = itemView.findViewById(ViewIds.KC);
            subtitleView = itemView.findViewById(ViewIds.DB);
        }
    }
}
