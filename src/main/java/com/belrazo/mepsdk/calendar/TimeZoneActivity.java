/*
 * Lets the user pick a time zone from a list loaded from a bundled JSON asset, and returns it to
 * the caller. onCreate loads and sorts allZones, then sets an empty query. The adapter's Filter
 * copies allZones under a lock, keeps the matching zones and publishes them into displayedZones,
 * which every list position indexes. The search menu feeds queries into that same filter. Choosing
 * a row, or pressing the select button once a zone is selected, finishes with RESULT_OK and the
 * zone under the "data" extra.
 */
package com.belrazo.mepsdk.calendar;

import app.ApplicationDelegate;
import com.google.android.material.elevation.SurfaceColors;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.helpers.AssetReader;
import com.belrazo.mepsdk.helpers.TimeZoneUtil;
import com.belrazo.mepsdk.helpers.ViewMarginUtils;
import com.belrazo.mepsdk.helpers.WindowEdgeUtils;
import com.belrazo.mepsdk.schedule.TimeZoneItem;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TimeZoneActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ZoneAdapter adapter;
    /**
     * Start time read from the "startTime" intent extra, or 0 when the extra is absent.
     * ZoneViewHolder.bind loads it into a calendar for each row.
     */
    private long startTime;
    /**
     * The zone the user chose. Rows compare against it by reference to decide the highlight.
     */
    private TimeZoneItem selectedZone = null;
    /**
     * Current filter result, replaced wholesale by ZoneFilter.publishResults. It stays empty until
     * the first filter pass is published, so the list starts with no rows.
     */
    private List<TimeZoneItem> displayedZones = new ArrayList<>();
    /**
     * Full sorted list from the asset. The filter only ever reads copies of it.
     */
    private ArrayList<TimeZoneItem> allZones = new ArrayList<>();
    /**
     * Orders zones by their current UTC offset, then by formatted name ignoring case.
     */
    private final Comparator<TimeZoneItem> zoneComparator = new Comparator<TimeZoneItem>() {
        @Override
        public int compare(TimeZoneItem zone1, TimeZoneItem zone2) {
            // The raw offset excludes daylight saving, so one hour is added for a zone that is in
            // DST at this moment. A +1 h zone in DST and a +2 h zone without DST both come to
            // 7200000 ms and fall through to the name comparison.
            long millis1 = zone1.getTimeZone().getRawOffset();
            long millis2 = zone2.getTimeZone().getRawOffset();
            Calendar calendar = Calendar.getInstance();
            if (zone1.getTimeZone().inDaylightTime(calendar.getTime())) {
                millis1 += 3600000L; // DST offset is 1 hour
            }
            if (zone2.getTimeZone().inDaylightTime(calendar.getTime())) {
                millis2 += 3600000L;
            }
            if (millis1 < millis2)
                return -1;
            else if (millis1 > millis2)
                return 1;
            return zone1.getFormattedName().compareToIgnoreCase(zone2.getFormattedName());
        }
    };

    /**
     * Only the toolbar's top margin and the list's bottom margin take the inset values; the other
     * sides of each view keep that view's own margins.
     */
    private void applyInsets(int top, int bottom) {
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), top, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(recyclerView, ViewKt.getMarginLeft(recyclerView), ViewKt.getMarginTop(recyclerView), ViewKt.getMarginRight(recyclerView), bottom);
    }

    private long readStartTimeExtra() {
        return getIntent().getLongExtra("startTime", 0L);
    }

    /**
     * Turns the device zone id into the list's naming style and filters by it, so
     * "America/New_York" becomes "America - New York".
     */
    private void showCurrentZone() {
        // Filter the list by the current time zone
        Calendar calendar = Calendar.getInstance();
        if (adapter != null) {
            String q = calendar.getTimeZone().getID();
            q = q.replace("_", " ");
            q = q.replace("/", " - ");
            adapter.setQuery(q);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.select_button) {
            // Without a selection the button does nothing. With one, the zone goes back as a
            // Serializable under "data", the same extra a row click sends.
            if (selectedZone != null) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedZone);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(LayoutRes.activity_time_zone);

        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(StringRes.time_zone_title);

        recyclerView = findViewById(ViewIds.time_zone_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (AndroidUtils.isSupported()) {
            WindowEdgeUtils.applyEdgeToEdge(this, (top, bottom) -> applyInsets(top, bottom));
        }

        // Read before the adapter exists so the first bound rows already see it.
        startTime = readStartTimeExtra();

        // Zones must be loaded before the adapter is created, because setQuery below starts a
        // filter pass that copies allZones.
        loadTimeZones();

        adapter = new ZoneAdapter();
        recyclerView.setAdapter(adapter);

        // An empty query publishes every zone. The publish happens later on the main thread, not
        // inside this call.
        adapter.setQuery("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(MenuRes.menu_search, menu);

        MenuItem item = menu.findItem(ViewIds.action_search);
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(item);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    // Clearing the box while a query is active switches to the current-zone query
                    // rather than showing every zone. Only collapsing the search view restores the
                    // full list, by setting an empty query.
                    if (TextUtils.isEmpty(newText) && !TextUtils.isEmpty(adapter.getQuery())) {
                        showCurrentZone();
                    } else {
                        adapter.setQuery(newText);
                    }
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (adapter != null) {
                    adapter.setQuery("");
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding the search starts with the device's own zone as the filter.
                showCurrentZone();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadTimeZones() {
        allZones.clear();
        final String assetFileName = "time_zone_data.json";
        String json = AssetReader.readAssetAsString(ApplicationDelegate.getContext(), assetFileName);
        // The asset must hold a JSON array. Each element is mapped to a TimeZoneItem and completed
        // by TimeZoneUtil.fillZoneDetails, then the whole list is sorted once.
        JsonArray timeZoneArr = new JsonParser().parse(json).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement t : timeZoneArr) {
            TimeZoneItem zone = gson.fromJson(t, TimeZoneItem.class);
            TimeZoneUtil.fillZoneDetails(zone);
            allZones.add(zone);
        }
        Collections.sort(allZones, zoneComparator);
    }

    private class ZoneViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView offsetView;

        public ZoneViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds.zone_name);
            offsetView = itemView.findViewById(ViewIds.zone_code);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position indexes displayedZones as last published.
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the adapter is mid-update, and the click is ignored
                    // then.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // A row click records the zone and then finishes at once, with the same result
                    // the select button sends.
                    selectedZone = displayedZones.get(position);
                    adapter.notifyDataSetChanged();             // Update UI

                    if (selectedZone != null) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", selectedZone);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }

        public void bind(int position) {
            TimeZoneItem item = displayedZones.get(position);
            nameView.setText(item.getFormattedName());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm a");
            sdf.setTimeZone(item.getTimeZone());

            offsetView.setText(item.getCode());

            // Reference comparison, so only the very object stored in selectedZone gets the
            // SURFACE_2 colour. Other rows clear any background left over from recycling.
            if (item == selectedZone) {
                itemView.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(TimeZoneActivity.this));
            } else {
                itemView.setBackground(null);
            }
        }
    }

    private class ZoneAdapter extends RecyclerView.Adapter<ZoneViewHolder> {
        protected String query;
        protected Filter filter;
        /**
         * Guards the copy of allZones taken on the filter's worker thread.
         */
        protected final Object lock = new Object();

        @Override
        public int getItemCount() {
            return displayedZones.size();
        }

        /**
         * Created lazily once and reused, so successive queries go through one Filter instance,
         * which drops requests superseded by newer ones.
         */
        public Filter getFilter() {
            if (filter == null)
                filter = new ZoneFilter();

            return filter;
        }

        /**
         * Stores the query for getQuery and starts an asynchronous filter pass; displayedZones
         * changes only when that pass is published.
         */
        public void setQuery(String s) {
            query = s;
            Filter filter = getFilter();
            if (filter != null) {
                filter.filter(query);
            }
        }

        protected boolean matchesQuery(TimeZoneItem zone) {
            return matchesQuery(zone, query);
        }

        /**
         * An empty query matches every zone. Otherwise the match is a case-insensitive substring
         * test, lowered with Locale.ENGLISH, over the formatted name, the code and, when present,
         * the display and DST display names.
         */
        private boolean matchesQuery(TimeZoneItem zone, String query) {
            if (TextUtils.isEmpty(query))
                return true;

            boolean bMatch = false;

            String lowerSearchText = query.toLowerCase(Locale.ENGLISH);
            if (zone.getFormattedName().toLowerCase(Locale.ENGLISH).contains(lowerSearchText)
                    || zone.getCode().toLowerCase(Locale.ENGLISH).contains(lowerSearchText)
                    || (zone.getDisplayName() != null && zone.getDisplayName().toLowerCase(Locale.ENGLISH).contains(lowerSearchText))
                    || (zone.getDstDisplayName() != null && zone.getDstDisplayName().toLowerCase(Locale.ENGLISH).contains(lowerSearchText))) {
                bMatch = true;
            }

            // Check sub-string
            if (!bMatch) {
                // Fallback for queries in the "Region - City" form built by showCurrentZone.
                // "america - new york" splits on " - " and matches when the formatted name
                // contains the last part, "new york".
                String[] strings = lowerSearchText.split(" - ");
                if (strings.length > 1)
                    bMatch = zone.getFormattedName().toLowerCase(Locale.ENGLISH).contains(strings[strings.length - 1]);
            }

            return bMatch;
        }

        public String getQuery() {
            return query;
        }

        @Override
        public void onBindViewHolder(@NonNull ZoneViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public ZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with a null parent ignores the layout params declared on the item's root,
            // so RecyclerView gives the view its default params instead.
            @SuppressLint("InflateParams") View view = LayoutInflater.from(TimeZoneActivity.this).inflate(LayoutRes.item_time_zone, null);
            return new ZoneViewHolder(view);
        }

        private class ZoneFilter extends Filter {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread and reads only the constraint passed in, not
                // the query field. Both branches return a fresh list copied under the lock, never
                // allZones itself.
                FilterResults filterResults = new FilterResults();
                if ((constraint != null) && constraint.length() != 0) {
                    ArrayList<TimeZoneItem> contacts;
                    synchronized (lock) {
                        contacts = new ArrayList<>(allZones);
                    }
                    ArrayList<TimeZoneItem> matchedValues = new ArrayList<>();
                    for (int x = 0, n = contacts.size(); x < n; x++) {
                        TimeZoneItem c = contacts.get(x);
                        if (matchesQuery(c, constraint.toString())) {
                            matchedValues.add(c);
                        }
                    }
                    filterResults.values = matchedValues;
                    filterResults.count = matchedValues.size();
                } else {
                    ArrayList<TimeZoneItem> contacts;
                    synchronized (lock) {
                        contacts = new ArrayList<>(allZones);
                    }
                    filterResults.values = contacts;
                    filterResults.count = contacts.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. The reference is replaced rather than the list mutated,
                // so adapter positions always index the list last notified.
                displayedZones = (List<TimeZoneItem>) results.values;
                ZoneAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
