/*
 * Lists who has and has not read a feed item, as a sectioned list with a "read" and an "unread"
 * group. setMembers stores the members and rebuilds the sections, splitting them on whether their
 * read timestamp is positive. The section-based overrides then report counts, headers and layouts
 * per group. updateMember changes one member's timestamp in place and rebuilds. setBinder supplies
 * the context used for display names, and should be called before rows are bound.
 */
package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor.ItemUpdate;
import com.belrazo.binder.ui.meet.participant.TransactionListFragment;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.AvatarHelper;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import theme.ThemeColors;

import participant.ParticipantViewHolder;

public class ReadReceiptsAdapter extends TransactionListFragment {

    /**
     * Empty until setMembers runs; after any rebuild it holds exactly two sections, index 0 read
     * and index 1 unread, which the view-type and colour code depend on.
     */
    private List<ReceiptSection> sections = new ArrayList<>();
    private List<ItemUpdate> members;
    private BinderEntity binder;

    public ReadReceiptsAdapter(Context context) {
        super(context);

    }

    /**
     * A member counts as read only when its timestamp is above zero. For example, timestamps 5000
     * and 0 put one member in each section. Both sections are always added, even when empty, and
     * they hold the same ItemUpdate objects as members.
     */
    private void buildSections() {
        sections.clear();
        List<BinderInteractor.ItemUpdate> readList = new ArrayList<>();
        List<BinderInteractor.ItemUpdate> unreadList = new ArrayList<>();

        if (members != null && members.size() > 0) {

            for (BinderInteractor.ItemUpdate member : members) {
                if (member.timestamp > 0) {
                    readList.add(member);
                } else {
                    unreadList.add(member);
                }
            }
        }

        ReceiptSection readSection = new ReceiptSection(ApplicationDelegate.getString(StringRes.read), readList);
        ReceiptSection unreadSection = new ReceiptSection(ApplicationDelegate.getString(StringRes.unread), unreadList);

        sections.add(readSection);
        sections.add(unreadSection);
    }

    @Override
    public boolean hasFooter(int section) {
        return false;
    }

    @Override
    public int getChildViewType(int section, int row) {
        // View type 1 marks read rows and 2 marks unread rows; onBindChildViewHolder uses it to
        // decide whether to show a time.
        if (section == 0) { //read
            return 1;
        } else if (section == 1) { //unread
            return 2;
        }
        return super.getChildViewType(section, row);
    }

    @Override
    public int getFooterLayout(int section) {
        return 0;
    }

    @Override
    public int getHeaderLayout(int section) {
        return LayoutRes.read_receipts_header;
    }

    @Override
    public int getChildLayout(int section) {
        return LayoutRes.read_receipts_item;
    }

    @Override
    public boolean hasHeader(int section) {
        // Hides the header of an empty group, so an all-unread list shows no "read" title.
        return sections.get(section).getItems().size()==0?false:true;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int section) {
        List<ItemUpdate> list = sections.get(section).getItems();

        return (list == null) ? 0 : list.size();
    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder, int section) {
        ReceiptSection s = sections.get(section);

        ImageView iconView = holder.findViewById(ViewIds.read_receipt_header_icon);
        TextView headerTV = holder.findViewById(ViewIds.read_receipt_header_title);
        if (headerTV != null) {
            headerTV.setText(s.getTitle());
        }
        if (iconView != null) {
            iconView.setImageResource(ResourceIdsMain.ic_read_receipt);
            int color = ThemeColors.resolveColor(iconView,
                    section==0? ColorIds.read_receipt_read_color : ColorIds.read_receipt_unread_color);
            // LightingColorFilter ignores the alpha of its arguments; multiplying by zero clears
            // the icon's RGB, and adding the colour makes the shape solid read or unread colour
            // while keeping its transparency.
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
            iconView.setColorFilter(filter);
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int section) {

    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int section, int row) {

        ItemUpdate member = sections.get(section).getItems().get(row);
        BoardUser user = member.user;

        MXAvatarImageView avatarIV = holder.findViewById(ViewIds.read_receipt_avatar);
        avatarIV.setAvatarPictureOrInitials(AvatarHelper.getAvatarThumbnail(user),
                ActorNames.buildInitials(user.getFirstName(),
                        user.getLastName()));

        String name = ActorNames.getNameForContextual(user, binder);
        TextView nameTV = holder.findViewById(ViewIds.read_receipt_name);
        nameTV.setText(name);

        TextView tsTV = holder.findViewById(ViewIds.read_receipt_time);
        int type = getChildViewType(section, row);
        // Only read rows show a time: either an absolute date-time or one measured against the
        // current clock, depending on isExactTime.
        if (type == 1) {
            tsTV.setVisibility(View.VISIBLE);
            if (member.isExactTime) {
                tsTV.setText(CountFormatter.formatDateTime(member.timestamp, false));
            } else {
                tsTV.setText(CountFormatter.formatElapsedTime(System.currentTimeMillis(), member.timestamp));
            }
        } else {
            tsTV.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the sections but does not call notifyDataChanged, so the caller must refresh the
     * list.
     */
    public void setMembers(List<ItemUpdate> members) {
        this.members = members;
        buildSections();
    }

    public void setBinder(BinderEntity binder) {
        this.binder = binder;
    }


    /**
     * Matches by user id. If the timestamp changed, it is copied into the shared object and the
     * sections are rebuilt, which can move the member from unread to read. If the timestamp is
     * unchanged, it returns without a refresh. With no match or no members, it still rebuilds and
     * notifies.
     */
    public void updateMember(ItemUpdate member) {
        if (members != null && members.size() > 0) {
            for (ItemUpdate u : members) {
                if (u.user.getId().equals(member.user.getId())) {
                    if (u.timestamp != member.timestamp) {
                        u.timestamp = member.timestamp;
                        break;
                    }
                    return;
                }
            }

        }

        buildSections();
        notifyDataChanged();
    }

    /**
     * Pairs a section title with its member list; the list is held by reference, not copied.
     */
    static class ReceiptSection {
        private String title;
        private List<ItemUpdate> items;

        public ReceiptSection(String title, List<ItemUpdate> items) {
            this.title = title;
            this.items = items;
        }

        public List<ItemUpdate> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }

    }
}
