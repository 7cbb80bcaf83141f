/*
 * Renders each DayItem as a row of the weekday list. createView inflates the row once and caches
 * its text and check views in a ChoiceHolder stored as the view tag, and bindView reuses that
 * holder to show the item's text and selection.
 */
package repeat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseListAdapter;

public class ChoiceAdapter extends BaseListAdapter<RepeatSettingsFragment.DayItem> {

    static public class ChoiceHolder {
        public TextView text;
        public ImageView icon;
    }

    public ChoiceAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context, int cursorPosition, ViewGroup parent, int viewType) {
        ChoiceHolder holder = new ChoiceHolder();
        View view = View.inflate(parent.getContext(), LayoutRes.choice_item, null);
        holder.text = (TextView) view.findViewById(ViewIds.item_text);
        holder.icon = (ImageView) view.findViewById(ViewIds.item_check);
        // bindView reads this tag back instead of calling findViewById on every bind.
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View view, Context context, int cursorPosition) {
        RepeatSettingsFragment.DayItem dayItem = getItem(cursorPosition);
        ChoiceHolder holder = (ChoiceHolder) view.getTag();
        holder.text.setText(dayItem.text);
        // GONE rather than INVISIBLE, so an unselected row keeps no empty space where the check
        // would be.
        holder.icon.setVisibility(dayItem.selected ? View.VISIBLE : View.GONE);
    }
}
