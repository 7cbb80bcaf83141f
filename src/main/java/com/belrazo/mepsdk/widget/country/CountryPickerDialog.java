/*
 * A dialog fragment that lists the countries of CountryUtils.COUNTRIES with their names and
 * dialing codes and reports the region code of the tapped country. The caller first calls
 * setCountryCode, which picks the row to scroll to and sets the listener. onCreateView then builds
 * the list and hands that listener to the adapter, which wires it into each row as the row is
 * bound. The list order, and so every index, follows the shared country array.
 */
package com.belrazo.mepsdk.widget.country;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import com.belrazo.binder.ui.util.UiUtils;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class CountryPickerDialog extends DialogFragment {

    /**
     * A fixed-size list view over the array, so positions here match the array's order.
     */
    private final static List<CountryInfo> countries = Arrays.asList(CountryUtils.COUNTRIES);
    /**
     * Stays 0, the first country, when no code is given or the code matches no entry.
     */
    private int selectedIndex = 0;

    private OnCountrySelectedListener listener;

    public interface OnCountrySelectedListener {
        void onCountrySelected(String countrycode);
    }

    private RecyclerView recyclerView;

    /**
     * Must be called before the view is created, because onCreateView reads the listener once when
     * it builds the adapter. Matching is exact and case-sensitive: "US" finds the US entry, but
     * "us" leaves the index unchanged.
     */
    void setCountryCode(String countryCode, OnCountrySelectedListener listener) {
        if (!TextUtils.isEmpty(countryCode)) {
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).code.equals(countryCode)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent color drawable replaces the window's default background, so only the
            // inflated layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        final View view = inflater.inflate(LayoutRes.countryPickerDialog, container, false);

        recyclerView = view.findViewById(ViewIds.countryList);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        final CountryAdapter adapter = new CountryAdapter(listener);
        recyclerView.setAdapter(adapter);

        // Caps the dialog height at 468dp and scrolls to the selected country.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int height = v.getHeight();
                // The layout callback can run after the dialog or its window is gone; either case
                // ends the callback quietly.
                if (getDialog() == null) { return; }

                final Window window = getDialog().getWindow();
                if (window == null) { return; }

                // The scroll to the selected row happens only when this cap applies, so a list
                // that already fits stays at its top.
                if (height > UiUtils.dpToPx(getContext(), 468.0F)) {

                    WindowManager.LayoutParams params = window.getAttributes();

                    params.height = UiUtils.dpToPx(getContext(), 468.0F);

                    window.setAttributes(params);

                    recyclerView.scrollToPosition(selectedIndex);
                }
            }
        });


        return view;
    }


    static final class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {

        private final OnCountrySelectedListener listener;

        CountryAdapter(OnCountrySelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(LayoutRes.countryListItem, parent, false);

            return new CountryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            final CountryInfo country = countries.get(position);

            holder.nameView.setText(country.nameRes);
            holder.codeView.setText(CountryUtils.formatDialingCode(country.code));

            // With no listener, rows get no click handler and tapping a row does nothing.
            if (listener != null) {
                // A recycled row gets a new handler on each bind, so the captured country always
                // matches the row being shown.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCountrySelected(country.code);
                    }
                });
            }
        }
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView codeView;

        CountryViewHolder(View itemView) {
            super(itemView);

            // Both text views are looked up once per holder, so binding does not search the row's
            // views each time.
            nameView = itemView.findViewById(ViewIds.countryName);
            codeView = itemView.findViewById(ViewIds.countryDialingCode);
        }
    }
}
