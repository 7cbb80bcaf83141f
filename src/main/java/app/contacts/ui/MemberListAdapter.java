/*
 * Shows a RecyclerView list with a search field in row 0, an add button in row 1 and one row per
 * member from position 2 on, so a member's index is always its position minus 2. The adapter keeps
 * the caller's member list by reference and changes it in place: addMembers appends and re-sorts,
 * and a row's popup menu removes a member, reporting both through MemberActionListener. A shared
 * enabled flag, set through setEnabled, rebinds every row and drives the button, the search layout
 * and the member action icons. Search text and a one-shot focus request live on the adapter, so
 * they survive the search row being rebound.
 */
package app.contacts.ui;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When false, the button and search layout are disabled, and member action icons are dimmed
     * and not clickable unless their row is selectable.
     */
    private boolean enabled = true;
    /**
     * One-shot: the next bind of the search row uses it and clears it.
     */
    private boolean focusRequested;
    protected Context context;
    protected List<ContactInfo> members;
    private MemberActionListener listener;
    private ContactListView.ContactListListener searchListener;
    /**
     * Kept on the adapter so the typed text can be put back each time row 0 is rebound; the
     * watcher updates it on every edit.
     */
    private String searchText;

    /**
     * Used only by addMembers, so the list given to the constructor is shown in its own order
     * until members are added.
     */
    private Comparator<ContactInfo> sorter = (member1, member2) -> compareMembers(member1, member2);

    /**
     * External members sort before all others. Members of the same kind compare by lower-cased
     * display name.
     */
    private static int compareMembers(ContactInfo member1, ContactInfo member2) {
        // Worked example: an external "Zed" against a non-external "amy" gives -1, so Zed comes
        // first; two non-external members "bob" and "Alice" compare "bob" with "alice", which is
        // positive, so Alice comes first.
        int ret;
        if (member1.isExternal() && !member2.isExternal()) {
            ret = -1;
        } else if (member2.isExternal() && !member1.isExternal()) {
            ret = 1;
        } else {
            ret = member1.getDisplayName().toLowerCase().compareTo(member2.getDisplayName().toLowerCase());
        }
        return ret;
    }

    /**
     * onMemberRemoved fires after the member has been taken out of the list and the rows redrawn;
     * the button row sends onMembersAdded with the adapter's whole current list.
     */
    public interface MemberActionListener {
        void onMembersAdded(List<ContactInfo> members);

        void onMemberRemoved(ContactInfo member);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        MXCoverView avatar;
        TextView nameView;
        TextView detailView;
        ImageView badgeView;
        ImageView actionView;
        /**
         * Zero picks the default menu title and enables the confirm dialog for external members;
         * any other value is used as the title's string id. Holders made by onCreateViewHolder use
         * the one-argument constructor, so they get 0 here and selectable false.
         */
        private int displayMode;
        /**
         * Lets a row keep its action icon active even while the adapter is disabled.
         */
        private boolean selectable;
        View divider;

        public ItemHolder(View itemView) {
            this(itemView, false, 0);
        }

        public ItemHolder(View itemView, boolean selectable, int displayMode) {
            super(itemView);
            this.selectable = selectable;
            avatar = itemView.findViewById(ViewIds.OH);
            nameView = itemView.findViewById(ViewIds.gG);
            detailView = itemView.findViewById(ViewIds.OF);
            badgeView = itemView.findViewById(ViewIds.Nb);
            actionView = (ImageView) itemView.findViewById(ViewIds.gh);
            this.displayMode = displayMode;
            divider = itemView.findViewById(ViewIds.cv);
        }

        /**
         * The dialog has a message and a single negative button with no action, so the member
         * stays in the list.
         */
        private void showConfirmDialog() {
            final AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setMessage(StringRes.rv).setNegativeButton(StringRes.T6, null);
            builder.show();
        }

        /**
         * Builds a menu with a single item whose whole title is tinted with the color from
         * ColorRes.q0.
         */
        private void showActionMenu(View actionView, ContactInfo member) {
            final PopupMenu popup = new PopupMenu(context, actionView);
            // A display mode of 0 uses the default menu title; otherwise it is the title's string id
            String menuTitle = ApplicationDelegate.getStringById(displayMode == 0 ? app.resources.StringRes.Pl : displayMode);
            SpannableString s = new SpannableString(menuTitle);
            s.setSpan(new ForegroundColorSpan(ApplicationDelegate.getColor2(ColorRes.q0)), 0, s.length(), 0);
            popup.getMenu().add(s);
            popup.setGravity(Gravity.END);
            // Any tap on the item lands here. External members in display mode 0 only get the
            // dialog; every other member is removed from the shared list, all rows are redrawn,
            // and the listener is told afterwards. Returning false marks the click as not handled.
            popup.setOnMenuItemClickListener(item -> {
                if (member.isExternal() && displayMode == 0) {
                    showConfirmDialog();
                } else {
                    members.remove(member);
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onMemberRemoved(member);
                    }
                }
                return false;
            });
            popup.show();
        }

        private void onActionClick(ContactInfo member, View view) {
            showActionMenu(view, member);
        }

        /**
         * onBindViewHolder uses this overload, so rows bound by the adapter always hide their
         * divider.
         */
        public void bind(ContactInfo member, int index) {
            bind(member, index, false);
        }

        /**
         * Rows are recycled, so each branch resets the drawables, padding and visibility it sets.
         * Targets that are neither User2 nor UserTeam leave the avatar, name and detail as they
         * were last bound.
         */
        public void bind(ContactInfo member, int index, boolean showDivider) {
            Object target = member.getTarget();
            if (target instanceof User2) {
                User2 item = (User2) target;
                // Copies the contact's sort order onto the user object before it is shown.
                item.setRank(member.getSortOrder());
                CoverViews.showMemberAvatarOrSelf(this.avatar, item, true);
                this.nameView.setText(ActorNames.getNameOrEmpty(item));
                if (MepUiUtil.isExternalRestricted(item)) {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIdsMain.V1, 0, 0, 0);
                    // A 4 dp gap separates the leading icon from the name.
                    this.nameView.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4f));
                } else {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(0);
                }
                // The current user gets a fixed detail string instead of a full name; for anyone
                // else an empty full name hides the detail line.
                if (item.isMyself2()) {
                    this.detailView.setVisibility(View.VISIBLE);
                    this.detailView.setText(app.resources.StringRes.qv);
                } else {
                    String subTitle = MepUiUtil.getFullDisplayName(item);
                    if (TextUtils.isEmpty(subTitle)) {
                        this.detailView.setVisibility(View.GONE);
                    } else {
                        this.detailView.setVisibility(View.VISIBLE);
                        this.detailView.setText(subTitle);
                    }
                }
                // The badge shows only when all four hold: the profile is editable, the user's
                // group id differs from the profile's binder description, the ChatFeature.C flag
                // is on, and the layout has a badge view. A layout without one skips both
                // branches.
                if (MyProfileInteractorImpl.getInstance().isEditable() && !item.getUserGroupId().equals(MyProfileInteractorImpl.getInstance().getBinderDescription()) && FlagManager.getInstance().isEnabled(ChatFeature.C) && this.badgeView != null) {
                    this.badgeView.setVisibility(View.VISIBLE);
                } else if (this.badgeView != null) {
                    this.badgeView.setVisibility(View.GONE);
                }
            } else if (target instanceof UserTeam) {
                UserTeam team = (UserTeam) target;
                CoverViews.showEntityCover(this.avatar, team);
                this.nameView.setText(team.getGroupName());
                if (MepUiUtil.isRestrictedItem(team)) {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIdsMain.V1, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4.0f));
                } else {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(0);
                }
                if (this.badgeView != null) {
                    this.badgeView.setVisibility(View.GONE);
                }
                // Teams always show a member count; type 20 picks PluralRes.g and any other type
                // PluralRes.o. For 3 members this calls getQuantityString(res, 3, 3), so the count
                // both picks the plural form and fills in the number.
                this.detailView.setVisibility(View.VISIBLE);
                int itemCount = team.getMembersCount();
                int res = team.getType() == 20 ? PluralRes.g : PluralRes.o;
                this.detailView.setText(context.getResources().getQuantityString(res, itemCount, new Object[]{Integer.valueOf(itemCount)}));
            }

            // Alpha 255 is fully opaque and 102 is 40 percent, so a disabled row looks dimmed. The
            // click listener is attached again on each bind because a recycled row may now hold a
            // different member.
            if (enabled || selectable) {
                this.actionView.setImageAlpha(255);
                this.actionView.setClickable(true);
                this.actionView.setOnClickListener(v -> onActionClick(member, v));
            } else {
                this.actionView.setClickable(false);
                this.actionView.setImageAlpha(102);
            }
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * New members are sorted together with the old ones, so an external member added later still
     * moves to the top. If the list is null, nothing is added, but the rows are still refreshed.
     */
    public void addMembers(List<ContactInfo> members) {
        if (this.members != null) {
            this.members.addAll(members);
            Collections.sort(this.members, sorter);
        }
        notifyDataSetChanged();
    }

    class SearchHolder extends RecyclerView.ViewHolder {
        private TextInputLayout searchLayout;
        private TextInputEditText searchInput;
        private TextWatcher textWatcher;

        public SearchHolder(View itemView) {
            super(itemView);
            searchLayout = itemView.findViewById(ViewIds.Fd);
            searchInput = itemView.findViewById(ViewIds.pb);
        }
    }

    class ButtonHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView button;

        public ButtonHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(ViewIds.iA);
            // A click hands the listener the adapter's whole list, not only the members added
            // since the last click.
            button.setOnClickListener(v -> onButtonClick(v));
        }

        private void onButtonClick(View v) {
            if (listener != null) {
                listener.onMembersAdded(members);
            }
        }
    }

    public MemberListAdapter(Context context, List<ContactInfo> members) {
        this.context = context;
        this.members = members;
    }

    /**
     * Position 0 is the search row (type 1), position 1 the button row (type 2), and every later
     * position a member row (type 3); onCreateViewHolder relies on the same three numbers.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else if (position != 1) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Runs on each bind of row 1, so the button only picks up a setEnabled change through the
     * rebind that setEnabled starts.
     */
    private void updateButtonState(ButtonHolder buttonHolder) {
        buttonHolder.button.setEnabled(enabled);
        buttonHolder.button.setClickable(enabled);
    }

    /**
     * The saved text is restored before the watcher below is attached, so that watcher does not
     * see the restore. The watcher from the previous bind is removed first.
     */
    private void bindSearchHolder(SearchHolder searchHolder) {
        searchHolder.searchLayout.setHint(ApplicationDelegate.getStringById(MyProfileInteractorImpl.getInstance().getSettings().useAlternateSearchHint() ? app.resources.StringRes.Xr : app.resources.StringRes.ey));
        if (searchHolder.textWatcher != null) {
            searchHolder.searchInput.removeTextChangedListener(searchHolder.textWatcher);
        }
        if (!TextUtils.isEmpty(searchText)) {
            searchHolder.searchInput.setText(searchText);
            // Puts the cursor after the restored text so that typing continues at the end.
            searchHolder.searchInput.setSelection(searchText.length());
        } else {
            searchHolder.searchInput.setText("");
        }
        if (focusRequested) {
            // The flag is cleared right after use so later rebinds, such as those from setEnabled,
            // do not take focus again.
            searchHolder.searchInput.requestFocus();
            focusRequested = false;
        }

        searchHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Storing every edit means a rebind of row 0 restores exactly what was typed. The
                // listener hears true only when the text has a non-space character, so "  "
                // reports false.
                searchText = s.toString();
                if (searchListener != null) {
                    searchListener.onEnabledChanged(s.toString().trim().length() > 0);
                }
            }
        };
        searchHolder.searchInput.addTextChangedListener(searchHolder.textWatcher);
        searchHolder.searchLayout.setEnabled(enabled);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 get their own layouts; every other type gets a member row.
        if (viewType == 1) {
            View searchView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.s0, parent, false);
            return new SearchHolder(searchView);
        } else if (viewType == 2) {
            View buttonView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.q0, parent, false);
            return new ButtonHolder(buttonView);
        } else {
            View memberView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.r0, parent, false);
            return new ItemHolder(memberView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHolder) {
            bindSearchHolder((SearchHolder) holder);
        } else if (holder instanceof ButtonHolder) {
            updateButtonState((ButtonHolder) holder);
        } else if (holder instanceof ItemHolder) {
            // The offset of 2 skips the search and button rows, so position 2 binds
            // members.get(0).
            ContactInfo member = members.get(position - 2);
            ((ItemHolder) holder).bind(member, position - 2);
        }
    }

    public List<ContactInfo> getMembers() {
        return members;
    }

    public void setListener(MemberActionListener listener) {
        this.listener = listener;
    }

    public void setSearchListener(ContactListView.ContactListListener listener) {
        this.searchListener = listener;
    }

    public void setSearchText(String text) {
        // Only row 0 is rebound, so the field shows the new text. The listener then hears true
        // whatever the text is, unlike the watcher, which checks for a non-space character.
        searchText = text;
        notifyItemChanged(0);

        if (searchListener != null) {
            searchListener.onEnabledChanged(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list still gives 2 rows, so the search and button rows always show.
        int size = members == null ? 0 : members.size();
        return size + 2;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Rebinds every row, including the search and button rows, since all of them read the
        // flag.
        notifyItemRangeChanged(0, getItemCount());
    }

    public String getSearchText() {
        return searchText;
    }

    public void setFocusRequested(boolean focusRequested) {
        // Takes effect at the next bind of row 0; setting it does not by itself rebind anything.
        this.focusRequested = focusRequested;
    }

    /**
     * True when any member is a User2 for the current user.
     */
    public boolean hasUserMember() {
        if (members != null) {
            // Stops at the first match; a null or empty list returns false.
            for (ContactInfo m : members) {
                final Object t = m.getTarget();
                if (t instanceof User2 && ((User2) t).isMyself2()) {
                    return true;
                }
            }
        }
        return false;
    }
}
