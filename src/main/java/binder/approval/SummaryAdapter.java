/*
 * Shows one row per entry of a label-to-amount map, each with a title, an optional label and a
 * two-decimal amount. setData flattens the map into two parallel lists in the map's iteration
 * order, and binding reads both at the same position.
 */
package binder.approval;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ApplicationDelegate;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder> {
    private List<String> labels = new ArrayList<>();
    private List<Double> values = new ArrayList<>();

    public SummaryAdapter(Context context) {
    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    /**
     * Clears both lists first, so each call replaces earlier data; data must not be null.
     */
    public void setData(LinkedHashMap<String, Double> data) {
        labels.clear();
        values.clear();
        for (Map.Entry<String, Double> current : data.entrySet()) {
            labels.add(current.getKey());
            values.add(current.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position) {
        String label = labels.get(position);
        Double amount = values.get(position);
        // A null or empty label gives the plain title with the label hidden; otherwise the title
        // gets the label in parentheses, e.g. label A gives the title followed by (A). Both
        // branches set visibility because holders are reused.
        if (TextUtils.isEmpty(label)) {
            holder.titleView.setText(StringRes.summary_amount_title);
            holder.labelView.setVisibility(View.GONE);
        } else {
            String value = ApplicationDelegate.getStringById(StringRes.summary_amount_title);
            value += " (" + label + ")";
            holder.titleView.setText(value);
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(label);
        }
        // Always two decimals, at least one integer digit and no grouping; e.g. 1234.5 shows as
        // 1234.50 and 0.5 as 0.50, with the default locale's decimal separator.
        DecimalFormat format = new DecimalFormat("#0.00");
        format.setGroupingUsed(false);
        holder.amountView.setText(format.format(amount));
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(LayoutRes.item_summary, parent, false);
        SummaryViewHolder holder = new SummaryViewHolder(view);
        return holder;
    }

    class SummaryViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView amountView;
        private TextView labelView;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.summary_title);
            amountView = itemView.findViewById(ViewIds.summary_amount);
            labelView = itemView.findViewById(ViewIds.summary_label);
        }
    }
}
