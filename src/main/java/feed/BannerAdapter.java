/*
 * Adapter for a list that always has exactly one banner row. setContent only stores the two text
 * resource ids and the two click listeners, which reach the row at the next bind. onBindViewHolder
 * hands each view to bindText or bindAction, and these show or hide it by whether it has content.
 * BannerHolder looks up the four child views once per inflated row.
 */
package feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * One banner row above a list: a title, a subtitle and up to two actions. An action without a
 * listener is hidden.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> {
    /**
     * A resource id of 0 means no text, which hides that line.
     */
    private int titleRes;
    private int subtitleRes;
    private View.OnClickListener primaryAction;
    private View.OnClickListener secondaryAction;

    public void setContent(int titleRes, int subtitleRes, View.OnClickListener primaryAction,
                           View.OnClickListener secondaryAction) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    @Override
    public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BannerHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.timeline_banner_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BannerHolder holder, int position) {
        bindText(holder.title, titleRes);
        bindText(holder.subtitle, subtitleRes);
        bindAction(holder.primary, primaryAction);
        bindAction(holder.secondary, secondaryAction);
    }

    @Override
    public int getItemCount() {
        // The banner is always one row, whatever content is set.
        return 1;
    }

    private static void bindText(TextView view, int textRes) {
        // Zero is never a valid resource id, so it is used here to mean "hide".
        if (textRes != 0) {
            view.setText(textRes);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static void bindAction(View button, View.OnClickListener action) {
        // The listener is set even when it is null, which clears any listener left from an earlier
        // bind of the same holder.
        button.setOnClickListener(action);
        button.setVisibility(action != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Caches the title, subtitle and both action views, so binding does no findViewById lookups.
     */
    static class BannerHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final View primary;
        final View secondary;

        BannerHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.banner_title);
            subtitle = itemView.findViewById(ViewIds.banner_subtitle);
            primary = itemView.findViewById(ViewIds.primary_button);
            secondary = itemView.findViewById(ViewIds.secondary_button);
        }
    }
}
