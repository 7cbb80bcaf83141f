/*
 * Lists call-in entries for the picker, showing each entry's email field as the row text and a
 * check icon on the row that matches the current selection. newView inflates a row and stores a
 * ViewHolder as its tag, and bindView reads that tag back and lets the holder fill the row for the
 * item at that position.
 */
package app.share.location;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;

public class ContactAdapter extends ObjectListAdapter<SignInfo> {
    private String selectedName;
    private String selectedNumber;
    public ContactAdapter(Context context, String name, String number) {
        super(context);
        selectedName = name;
        selectedNumber = number;
    }


    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes.row_contact, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.nameView = view.findViewById(ViewIds.location_text);
        holder.iconView = view.findViewById(ViewIds.check_icon);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SignInfo signinfo = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(signinfo);

    }

    private class ViewHolder{
        public TextView nameView;
        public ImageView iconView;

        public void bind(SignInfo signinfo){
            nameView.setText(signinfo.getEmail());
            // The icon shows only when both fields match, the email against selectedName and the
            // name against selectedNumber. An entry with the same location but a different number
            // stays unchecked.
            iconView.setVisibility(TextUtils.equals(signinfo.getEmail(),selectedName) && TextUtils.equals(signinfo.getName(), selectedNumber)?
                    View.VISIBLE:View.GONE);
        }
    }
}
