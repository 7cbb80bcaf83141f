package com.belrazo.mepsdk.binderlist;

import android.content.Context;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Search results of the flows screen: BinderListAdapter2's two sections and footer, filled with
 * flow and team lists that already carry their blank header rows.
 */
public class FlowSearchAdapter extends BinderListAdapter2 {

    public FlowSearchAdapter(Context context) {
        super(context);
    }

    public void updateLists(List<UserBinder> binders, List<UserBinder> teams) {
        recentBinders.clear();
        recentBinders.addAll(binders);
        otherBinders.clear();
        otherBinders.addAll(teams);
        notifyDataSetChanged();
    }
}
