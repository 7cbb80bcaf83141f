/*
 * Shows a fixed list of reminder offsets in milliseconds plus a separate none option, and returns
 * the choice to the calling activity as RESULT_OK with the long extra remind_me_offset when back
 * or the Up button is pressed. The starting offset comes from the fragment arguments under the
 * same key, with -1 meaning none. selectedIndex holds the choice and is shared by the adapter, the
 * none click handler and the result: -1 selects none, and any other value indexes reminderOptions.
 * A starting offset that is not in the list is inserted at its sorted position and selected.
 */
package com.belrazo.mepsdk.meetflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.ui.BaseFragment2;

import com.belrazo.mepsdk.helpers.TimeUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RemindMeFragment extends BaseFragment2 implements View.OnClickListener, BaseActivity.BackPressHandler {

    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private ReminderAdapter adapter;

    /**
     * Offsets in milliseconds in ascending order; filled in onViewCreated and possibly extended by
     * one inserted starting offset.
     */
    private List<Long> reminderOptions = new ArrayList<>();
    private ImageView noneCheck;
    /**
     * Index into reminderOptions, or -1 for none; starts at 0, the zero-minute option.
     */
    private int selectedIndex = 0;
    /**
     * Offset read from the arguments; stays 0 when the key is absent.
     */
    private long initialOffset = 0;

    /**
     * Turns the selection into the result value: -1 for none, otherwise the offset at
     * selectedIndex in milliseconds.
     */
    private long getSelectedReminder() {
        return selectedIndex == -1 ? -1 : reminderOptions.get(selectedIndex);
    }

    /**
     * Sends RESULT_OK even for none, so callers tell none apart by the value -1, then finishes the
     * activity.
     */
    private void returnSelectedReminder() {
        Intent i = new Intent();
        long reminder = getSelectedReminder();
        Log.i("RemindMeFragment", "onOptionsItemSelected: selected reminder <" + reminder + ">");

        i.putExtra("remind_me_offset", reminder);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    /**
     * Returning true marks the back press as handled after the result is set and the activity
     * finished.
     */
    @Override
    public boolean consumeBackPress() {
        returnSelectedReminder();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Choosing none sets the index to -1, which matches no row, so rebinding hides every row
        // check while noneCheck is shown.
        if (view.getId() == ViewIds.noneOption) {
            selectedIndex = -1;
            adapter.notifyDataSetChanged();
            noneCheck.setVisibility(View.VISIBLE);
        }
    }

    class ReminderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView checkView;
        private View dividerView;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.reminderTitle);
            checkView = itemView.findViewById(ViewIds.reminderCheck);
            dividerView = itemView.findViewById(ViewIds.reminderDivider);
        }
    }

    class ReminderAdapter extends RecyclerView.Adapter<ReminderViewHolder> {

        @Override
        public int getItemCount() {
            return reminderOptions.size();
        }

        @Override
        public void onBindViewHolder(ReminderViewHolder holder, int position) {
            holder.titleView.setText(TimeUtil.formatDurationOrNone(getResources(), reminderOptions.get(position)));
            // Only the row at selectedIndex shows its check; the last row hides its divider.
            holder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            holder.dividerView.setVisibility(reminderOptions.size() - 1 == position ? View.GONE : View.VISIBLE);
            // The tag carries the bound position so the click listener knows which row was tapped.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    selectedIndex = index;

                    // Rebinds all rows to move the check, and hides noneCheck since a list option
                    // is now chosen.
                    notifyDataSetChanged();
                    noneCheck.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemRemindMe, parent, false);
            return new ReminderViewHolder(itemView);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragmentRemindMe, container, false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or the key, initialOffset keeps 0 and the zero-minute option starts
        // selected.
        if (getArguments() != null) {
            if (getArguments().containsKey("remind_me_offset")) {
                initialOffset = getArguments().getLong("remind_me_offset", 0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (null != activity) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // To set up the menu option.
                setHasOptionsMenu(true);
            }
        }

        view.findViewById(ViewIds.noneOption).setOnClickListener(this);
        noneCheck = view.findViewById(ViewIds.noneCheck);

        recyclerView = view.findViewById(ViewIds.reminderList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Options run from 0 minutes to 30 days; the last five are 2, 3, 7, 14 and 30 days.
        reminderOptions.add(0L); // 0 minutes
        reminderOptions.add(5 * 60 * 1000L); // 5 minutes
        reminderOptions.add(10 * 60 * 1000L); // 10 minute
        reminderOptions.add(15 * 60 * 1000L); // 15 minute
        reminderOptions.add(30 * 60 * 1000L); // 30 minute
        reminderOptions.add(45 * 60 * 1000L); // 45 minute
        reminderOptions.add(60 * 60 * 1000L); // 1 hour
        reminderOptions.add(2 * 60 * 60 * 1000L); // 2 hour
        reminderOptions.add(3 * 60 * 60 * 1000L); // 3 hour
        reminderOptions.add(6 * 60 * 60 * 1000L); // 6 hour
        reminderOptions.add(12 * 60 * 60 * 1000L); // 12 hour
        reminderOptions.add(24 * 60 * 60 * 1000L); // 24 hour
        reminderOptions.add(2 * 24 * 60 * 60 * 1000L);
        reminderOptions.add(3 * 24 * 60 * 60 * 1000L);
        reminderOptions.add(7 * 24 * 60 * 60 * 1000L);
        reminderOptions.add(14 * 24 * 60 * 60 * 1000L);
        reminderOptions.add(30 * 24 * 60 * 60 * 1000L);

        // Scans the ascending list for the first option at or above the starting offset: an equal
        // one is selected, a larger one gets the offset inserted before it and selected. E.g. 20
        // minutes (1,200,000 ms) passes 0, 5, 10 and 15 minutes and is inserted before 30 minutes
        // at index 4. An offset above 30 days matches nothing and leaves index 0 selected.
        if (initialOffset != -1) {
            for (int i = 0; i < reminderOptions.size(); ++i) {
                long item = reminderOptions.get(i);
                if (initialOffset == item) {
                    selectedIndex = i;
                    break;
                } else if (item > initialOffset) {
                    selectedIndex = i;
                    reminderOptions.add(i, initialOffset);
                    break;
                }
            }
        } else {
            // -1 preselects none and shows its check mark directly, since no row will be checked.
            selectedIndex = -1;
            noneCheck.setVisibility(View.VISIBLE);
        }

        // The adapter is created only after selectedIndex and the list are settled, so the first
        // bind shows the right check.
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button returns the selection the same way as back; the event still goes to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            returnSelectedReminder();
        } else {
            Log.w("RemindMeFragment", "onOptionsItemSelected: unknown id!");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
