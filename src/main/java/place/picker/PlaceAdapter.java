/*
 * Renders a list of Place2 items, one row per place, and shows an icon on the row at
 * selectedPosition. newView inflates a row and stores a PlaceViewHolder in its tag. bindView reads
 * that tag back and fills the row, so every recycled view must come from newView.
 */
package place.picker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.mepsdk.alerts.ObjectListAdapter;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class PlaceAdapter extends ObjectListAdapter<Place2> {
    /**
     * This is the index of the row that shows the icon. Callers change it and then call
     * notifyDataSetChanged so the rows redraw. The default of 0 marks the first row.
     */
    public int selectedPosition = 0;

    /**
     * Caches the row's child views once, so binding a reused row skips the view lookups.
     */
    public class PlaceViewHolder {
        public TextView titleView;
        public TextView addressView;
        public ImageView iconView;
        public Space spacer;

        public PlaceViewHolder(View view) {
            titleView = view.findViewById(ViewIds.place_title);
            addressView = view.findViewById(ViewIds.place_address);
            iconView = view.findViewById(ViewIds.place_icon);
            spacer = view.findViewById(ViewIds.place_spacer);
        }

        public void bindPlace(Context context, Place2 place2, int position) {
            final String title = place2.getTitle();
            final String address = place2.getAddress();
            // There are three cases. With neither title nor address, a formatted untitled label is
            // shown. With only an address, the address is moved into the title line. Otherwise
            // both lines show. The address line and spacer are hidden in the first two cases.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                titleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.untitled_place_format, StringRes.untitled_place));
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                titleView.setText(address);
                spacer.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
                addressView.setText(address);
                spacer.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
            }

            // INVISIBLE keeps the icon's space in the layout, so the row text does not shift when
            // the selection moves to another row.
            iconView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public PlaceAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup container, int itemViewType) {
        // Inflating with no parent means the root's layout params from the XML are not applied.
        View view = LayoutInflater.from(context).inflate(LayoutRes.item_place, null);
        view.setTag(new PlaceViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // The cast relies on the tag set in newView.
        PlaceViewHolder holder = (PlaceViewHolder) view.getTag();
        holder.bindPlace(context, super.getItem(position), position);
    }
}
