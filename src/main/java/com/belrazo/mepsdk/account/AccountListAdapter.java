/*
 * Backs a RecyclerView list of accounts in two display modes. The adapter keeps its own copy of
 * the account list, a selected account and an edit-mode flag, and onBindViewHolder reads all three
 * to choose the icons, badge and buttons for each row. In normal mode a row tap reports
 * onAccountSelected. In edit mode the action button and the popup menu item report
 * onAccountAction; both go through the caller's AccountActionListener. Org logos load
 * asynchronously through Glide and replace the initials avatar only once the image arrives.
 * Changes to the list or the selection do not notify the RecyclerView; only setEditMode does.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.helpers.AvatarDrawableFactory;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.util.Log;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;


import java.util.ArrayList;
import java.util.List;


/**
 * Provide views to RecyclerView with the data from datasource
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    /**
     * Raised from rows; position is the adapter position captured when the row was bound, so it
     * can be stale if the list changes without a rebind.
     */
    public interface AccountActionListener {
        void onAccountAction(final Account account, final int position);

        void onAccountSelected(final Account account, final int position);
    }

    private Context context;

    /**
     * May be null; every call site checks it before dispatching.
     */
    AccountActionListener listener;

    /**
     * Read on each bind and changed only through setEditMode, which rebinds all rows.
     */
    private boolean editMode = false;

    /**
     * Owned copy created once in the constructor and refilled by setAccounts, so later changes to
     * the caller's list do not show here.
     */
    private List<Account> accounts;

    /**
     * Compared with equals() during bind to show the active icon instead of the badge; null means
     * no row is marked active.
     */
    private Account selectedAccount = null;

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param list containing the data to populate views to be used by RecyclerView.
     */
    public AccountListAdapter(Context context, List<Account> list, AccountActionListener listener) {
        this.context = context;
        // The list must exist before setAccounts, which clears and then fills it.
        accounts = new ArrayList<>();
        setAccounts(list);
        this.listener = listener;
    }

    /**
     * Routes an action-button tap to onAccountAction, the same callback the popup menu item uses.
     */
    private void dispatchItemClick(Account account, int position, View view) {
        if (listener != null) {
            listener.onAccountAction(account, position);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public int getPosition(Account account) {
        // indexOf matches by equals(), so an equal but distinct Account instance still resolves;
        // the result is -1 for null or not found.
        return account != null ? accounts.indexOf(account) : -1;
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public Account getAccount(int position) {
        // Returns null when position is at or past the end, e.g. position 3 on a 3-item list.
        return (accounts != null && accounts.size() > position) ? accounts.get(position) : null;
    }

    /**
     * Clears, then copies; a null list leaves the adapter empty. It does not notify the
     * RecyclerView, so callers must call a notify method afterwards for rows to change.
     */
    public void setAccounts(List<Account> list) {
        accounts.clear();
        if (list != null) {
            accounts.addAll(list);
        }
    }

    public void setEditMode(boolean editMode) {
        // The guard avoids a full rebind when the mode is unchanged.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        // Computed against the current list, so it is -1 when nothing is selected or the selected
        // account is no longer in the list.
        return selectedAccount != null ? accounts.indexOf(selectedAccount) : -1;
    }

    public void removeAccount(Account account) {
        // Removes the first equal entry and, like setAccounts, does not notify.
        accounts.remove(account);
    }

    public void setSelectedAccount(Account selectedAccount) {
        // Null is ignored, so this method cannot clear a selection once one is set. An equal
        // account keeps the stored instance, and no rows are rebound here.
        if (selectedAccount != null && !selectedAccount.equals(this.selectedAccount)) {
            this.selectedAccount = selectedAccount;
        }
    }

    /**
     * View holder that describes an item view within the RecyclerView
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView domainView;
        private ImageView orgLogoView;
        private TextView initialsView;
        private ImageView activeIcon;
        private ImageButton menuButton;
        private ImageButton actionButton;
        private ImageView loggedOutIcon;
        private ExtBadgeView badgeView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            // Each child is looked up once here so binding does not search the view tree.
            nameView = itemView.findViewById(ViewIds.Qz);
            domainView = itemView.findViewById(ViewIds.Pz);
            orgLogoView = itemView.findViewById(ViewIds.Ve);
            initialsView = itemView.findViewById(ViewIds.Oz);
            activeIcon = itemView.findViewById(ViewIds.We);
            menuButton = itemView.findViewById(ViewIds.o2);
            badgeView = itemView.findViewById(ViewIds.Nz);
            loggedOutIcon = itemView.findViewById(ViewIds.Ue);
            actionButton = itemView.findViewById(ViewIds.n2);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View itemView = LayoutInflater.from(context).inflate(LayoutRes.Y8, viewGroup, false);

        AccountViewHolder viewHolder = new AccountViewHolder(itemView);
        // With recycling off the holder is never reused for another position, so the Glide target
        // and click listeners created in onBindViewHolder, which capture this holder and position,
        // keep writing to the row they were bound for.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        // Skips binding when position is past the list end, leaving the row with its inflated
        // defaults.
        if (accounts.size() > position) {
            final Account account = accounts.get(position);
            String address = account.getDomain();
            Log.d("AccountListAdapter", "account={}, domain={}", account, address);

            String accountName = account.getTags();
            // The secondary line shows the contact info formatted as a phone number, not the
            // domain read above.
            String accountDomain = PhoneNumberFormatter.formatPhoneNumber(account.getContactInfo());
            String orgLogoUrl = account.getHomeUrl();

            holder.nameView.setText(accountName);
            holder.domainView.setText(accountDomain);

            // Initials are the default avatar; the logo view stays INVISIBLE, keeping its layout
            // space, until a Glide load succeeds.
            holder.initialsView.setVisibility(View.VISIBLE);
            holder.orgLogoView.setVisibility(View.INVISIBLE);
            holder.initialsView.setText(account.getGroupObjectString());
            holder.initialsView.setBackground(AvatarDrawableFactory.createCircleBackground(context, holder.itemView));
            Log.d("AccountListAdapter", "org logo url:{}", orgLogoUrl);
            // if there is org logo url, try to load the org logo, otherwise use the group logo
            if (!TextUtils.isEmpty(orgLogoUrl)) {
                //load the org logo, otherwise use the default
                RequestOptions opts = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                // Loaded with full disk caching. On success the logo replaces the initials; a
                // failed load leaves the initials showing, since no failure callback is
                // overridden.
                Glide.with(context).load(orgLogoUrl).apply(opts).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        holder.orgLogoView.setImageDrawable(drawable);
                        holder.initialsView.setVisibility(View.GONE);
                        holder.orgLogoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }

            // Edit mode hides the status indicators and shows the action button in place of the
            // badge.
            if (editMode) {
                holder.badgeView.setVisibility(View.GONE);
                holder.activeIcon.setVisibility(View.INVISIBLE);
                holder.loggedOutIcon.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);

                Resources res = context.getResources();
                // mutate() gives this row its own drawable state, so the color filter and alpha do
                // not leak to other users of the same resource.
                Drawable more = ResourcesCompat.getDrawable(res, ResourceIdsMain.G2, null).mutate();
                // LightingColorFilter multiplies each channel by black (zero) and adds the theme
                // color, so every pixel takes the theme color while the drawable's alpha shape is
                // kept.
                ColorFilter filter = new LightingColorFilter(Color.BLACK, ThemeColors.getColor(holder.menuButton, ColorIds.k));
                more.setColorFilter(filter);
                // 0x99 is 153 of 255, about 60% opacity.
                more.setAlpha(0x99);
                holder.menuButton.setImageDrawable(more);
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        PopupMenu popup = new PopupMenu(context, view);

                        SpannableString ss = new SpannableString(context.getResources().getString(StringRes.xf));
                        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.I)), 0, ss.length(), 0);

                        // A single item with id 1 in group 0; the span colors the whole title.
                        popup.getMenu().add(0, 1, 0, ss);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Only id 1 exists, so every click on it reaches onAccountAction;
                                // returning false reports the event as not consumed.
                                switch (menuItem.getItemId()) {
                                    case 1:
                                        if (listener != null) {
                                            listener.onAccountAction(account, position);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                // Uses the account and position captured at bind time, like the popup item.
                holder.actionButton.setOnClickListener(v -> dispatchItemClick(account, position, v));
            } else {
                int badgeCount = account.getBadgeNum();
                Log.v("AccountListAdapter", "badgeNumber: {}", badgeCount);
                // The selected account shows the active icon and no badge; every other account
                // shows its badge count.
                if (account.equals(selectedAccount)) {
                    Log.v("AccountListAdapter", "{} is active", account);
                    holder.badgeView.setVisibility(View.GONE);
                    holder.activeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.VISIBLE);
                    holder.badgeView.setBadgeCount(badgeCount);
                    holder.activeIcon.setVisibility(View.INVISIBLE);
                }
                holder.menuButton.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);

                // Tapping a row in normal mode reports it, but selectedAccount is not changed
                // here.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAccountSelected(account, position);
                        }
                    }
                });

                holder.itemView.setLongClickable(true);

                // The logged-out marker is set apart from selection, so the active account can
                // show it too.
                boolean isLoggedOut = (account.getStatus() == Account.AccountStatus.LOGGED_OUT);
                holder.loggedOutIcon.setVisibility(isLoggedOut ? View.VISIBLE : View.GONE);
            }
        }
    }
}
