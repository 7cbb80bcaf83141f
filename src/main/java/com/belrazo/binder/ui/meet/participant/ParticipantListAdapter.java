/*
 * Backs a sectioned list of meeting participants. A flat list of SessionRoster entries is kept
 * sorted and split into three groups: pending requests, joined, and invited but not joined. The
 * base adapter's group and child callbacks read those groups to pick layouts and bind rows. Each
 * mutator that notifies the view takes the lock, changes the flat list, calls rebuildSections to
 * re-sort and regroup, cancels queued handler work and then calls notifyDataChanged. Binding reads
 * participant flags to build the info line and the audio status icon. Row and section buttons
 * report back through ParticipantActionListener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.ApprovalStatus;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.contact2.ContactInfo;

import app.ApplicationDelegate;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

import participant.MemberGroup;
import participant.ParticipantViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Group types 1, 2 and 3 (pending, joined, invited) map to child types 4, 5 and 6, and the child
 * type selects the row layout. Header type 1 is the only sticky header.
 */
public class ParticipantListAdapter extends BaseParticipantAdapter {

    /**
     * Shared by all instances and applied by rebuildSections before grouping, so every section
     * keeps this order.
     */
    private static Comparator<SessionRoster> sortComparator = (o1, o2) -> compareParticipantOrder(o1, o2);
    /**
     * Held by the mutators. Java monitors are reentrant, so sortParticipants can take the lock
     * again when rebuildSections runs inside a mutator.
     */
    protected final Object lock = new Object();
    private ParticipantActionListener listener;
    /**
     * Rebuilt from scratch on every rebuildSections. It is empty when the participant list is null
     * or empty, otherwise it always holds three groups, some of which may have no members.
     */
    private List<MemberGroup> sections = new ArrayList<>();
    /**
     * The list the adapter mutates in place. rebuildSections replaces this reference with whatever
     * list it is given.
     */
    private List<SessionRoster> participants = new ArrayList<>();
    /**
     * Keeps the last non-null list passed to updateSelection. The in-session and muted flags
     * derived from it are written onto the participants themselves.
     */
    private List<SessionRoster> selectedParticipants;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter. It runs the delayed icon resets scheduled in onBindChildViewHolder.
     */
    private Handler handler = new Handler();

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    /**
     * Orders by four flags in turn, each placing the entry that has it first: myself, host,
     * presenter, speaker. A host who is also myself therefore sorts before any other host. Only
     * when all four flags match are names compared case-insensitively, for example "bob" before
     * "Carol". If either name is null the pair compares equal and keeps its relative order,
     * because Collections.sort is stable.
     */
    static int comparePriorityAndName(SessionRoster o1, SessionRoster o2) {
        if (o1.isMyself() && !o2.isMyself()) {
            return -1;
        } else if (!o1.isMyself() && o2.isMyself()) {
            return 1;
        } else if (o1.isHost() && !o2.isHost()) {
            return -1;
        } else if (!o1.isHost() && o2.isHost()) {
            return 1;
        } else if (o1.isPresenter() && !o2.isPresenter()) {
            return -1;
        } else if (!o1.isPresenter() && o2.isPresenter()) {
            return 1;
        } else if (isSpeaker(o1) && !isSpeaker(o2)) {
            return -1;
        } else if (!isSpeaker(o1) && isSpeaker(o2)) {
            return 1;
        } else {
            String n1 = o1.getDisplayName();
            String n2 = o2.getDisplayName();
            if (n1 != null && n2 != null)
                return n1.toLowerCase().compareTo(n2.toLowerCase());
            else
                return 0;
        }
    }

    private static int compareParticipantOrder(SessionRoster o1, SessionRoster o2) {
        return comparePriorityAndName(o1, o2);
    }

    /**
     * An entry counts as a speaker when it is in the VoIP channel with audio unmuted, or in a
     * telephony session with the phone unmuted. Either path alone is enough.
     */
    public static boolean isSpeaker(SessionRoster participant) {
        boolean ret;
        if (participant.isInVoipChannel() && !participant.isAudioMuted()) {
            ret = true;
        } else ret = participant.isInTelephonySession() && !participant.isTelephoneMuted();
        return ret;
    }

    /**
     * Invoked by the primary button of a pending row. It hands the single participant to the
     * single-item callback.
     */
    private void onActionClick(SessionRoster participant, View view) {
        if (listener != null) {
            listener.onParticipantAction(participant);
        }
    }

    /**
     * Invoked by the secondary button of a pending row. It wraps the participant in a one-element
     * list, so the same list callback also serves the section-wide action in onSectionActionClick.
     */
    private void onSingleActionClick(SessionRoster participant, View view) {
        if (listener != null) {
            List<SessionRoster> participants = new ArrayList<>(0);
            participants.add(participant);
            listener.onParticipantsAction(participants);
        }
    }

    /**
     * Group type 1 (pending requests) gets the sticky header layout; the joined and invited groups
     * share the normal one.
     */
    @Override
    public int getHeaderLayout(int groupType) {
        if (groupType == 1) {
            return LayoutRes.GROUP_STICKY;
        }
        return LayoutRes.GROUP_NORMAL;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        return sections.get(groupPosition).getType();
    }

    /**
     * Groups without members get no header, so the three fixed groups do not show empty titles.
     */
    @Override
    public boolean hasHeader(int groupPosition) {
        return !sections.get(groupPosition).getMembers().isEmpty();
    }

    /**
     * Returns -1 when the participant is in neither the VoIP channel nor a telephony session, and
     * also when in VoIP with a share status other than Mute or Unmute. VoIP is checked first, so a
     * participant in both gets a VoIP icon. The in-session and muted pair, set by updateSelection,
     * selects the active variant: for example, a phone user in session and flagged VoIP-muted gets
     * ICON_PHONE_ACTIVE.
     */
    protected int getStatusIcon(SessionRoster participant, boolean isAnimatable) {
        int resId = -1;
        if (participant.isInVoipChannel()) {
            if (participant.getShareStatus() == MeetParticipant2.ShareStatus.Mute) {
                resId = ResourceIdsMain.ICON_MUTED;
            } else if (participant.getShareStatus() == MeetParticipant2.ShareStatus.Unmute) {
                if (participant.isInSession() && participant.isVoipMuted()) {
                    resId = ResourceIdsMain.ICON_VOIP_MUTED;
                } else {
                    resId = ResourceIdsMain.ICON_VOIP_UNMUTED;
                }
            }
        } else if (participant.isInTelephonySession()) {
            if (participant.isTelephoneMuted()) {
                resId = ResourceIdsMain.ICON_PHONE_MUTED;
            } else if (participant.isInSession() && participant.isVoipMuted()) {
                resId = ResourceIdsMain.ICON_PHONE_ACTIVE;
            } else {
                resId = ResourceIdsMain.ICON_PHONE;
            }
        }
        return resId;
    }

    /**
     * Linear scan by ssrc that returns the first match or null. Null entries are skipped. It does
     * not take the lock.
     */
    public SessionRoster findParticipantById(long ssrc) {
        SessionRoster participant = null;
        int size = participants.size();
        for (int i = 0; i < size; i++) {
            SessionRoster tmp = participants.get(i);
            if (tmp != null && ssrc == tmp.getSsrc()) {
                participant = tmp;
                break;
            }
        }
        return participant;
    }

    /**
     * Adds the participant to the end of the list.
     *
     * @param participant participant to be added.
     */
    public void addParticipant(SessionRoster participant) {
        // The new entry does not stay at the end: rebuildSections sorts the list in place right
        // after the append.
        synchronized (lock) {
            participants.add(participant);
            rebuildSections(participants);
            // Drops delayed icon resets queued by earlier binds, so they do not run on views about
            // to be rebound for changed data.
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /** The participant with the given participant (roster) id, or null. */
    public SessionRoster findParticipant(String participantId) {
        // Compares ids with TextUtils.equals, so a null participantId matches an entry whose
        // participantId is also null.
        for (SessionRoster participant : participants) {
            if (participant != null && TextUtils.equals(participantId, participant.getParticipantId())) {
                return participant;
            }
        }
        return null;
    }

    /** Replaces the whole list. */
    public void setParticipants(List<SessionRoster> list) {
        synchronized (lock) {
            // Copies the caller's list, so later adds and removes change the adapter's own list
            // and leave the caller's list untouched.
            rebuildSections(new ArrayList<>(list));
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /** Puts each updated participant in place of the one with its id, or adds it. */
    public void updateParticipants(List<SessionRoster> list) {
        synchronized (lock) {
            // For each incoming entry, the first entry with the same participantId is replaced at
            // its index, and entries with an unseen id are appended. Sorting and regrouping happen
            // once after the loop, not per item.
            for (SessionRoster updated : list) {
                SessionRoster old = findParticipant(updated.getParticipantId());
                if (old != null) {
                    participants.set(participants.indexOf(old), updated);
                } else {
                    participants.add(updated);
                }
            }
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Routes a single update through the list version, so it shares the same replace-or-append and
     * rebuild steps.
     */
    public void updateParticipant(SessionRoster participant) {
        updateParticipants(Collections.singletonList(participant));
    }

    /**
     * Sets the listener for the participant actions.
     *
     * @param listener ParticipantActionListener object.
     */
    public void setListener(ParticipantActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the participants based on the comparator provided.
     *
     * @param comparator Comparator to use in sorting the list.
     */
    public void sortParticipants(Comparator comparator) {
        synchronized (lock) {
            // Sorts in place without rebuilding sections or notifying. Callers outside
            // rebuildSections must refresh afterwards for the groups to reflect the new order.
            if (participants != null) Collections.sort(participants, comparator);
        }
    }

    /**
     * Adds the participants to the end of the list.
     *
     * @param list participants to be added.
     */
    public void addParticipants(List<SessionRoster> list) {
        synchronized (lock) {
            participants.addAll(list);
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Static variant of getStatusIcon that ignores mute flags: the unmuted VoIP icon, the plain
     * phone icon, or -1.
     */
    protected int getStatusIconResource(SessionRoster participant) {
        int resId = -1;
        if (participant.isInVoipChannel()) {
            resId = ResourceIdsMain.ICON_VOIP_UNMUTED;
        } else if (participant.isInTelephonySession()) {
            resId = ResourceIdsMain.ICON_PHONE;
        }
        return resId;
    }

    /**
     * Runs from the handler after the animated icon has played. It acts only if the participant is
     * still in session. It clears the VoIP-muted flag and swaps in the static icon, tinted the
     * same way as in onBindChildViewHolder.
     */
    private void resetAnimatedIcon(SessionRoster participant, ImageView icon) {
        if (participant.isInSession()) {
            participant.setVoipMuted(false);
            icon.setImageResource(getStatusIconResource(participant));
            icon.getDrawable().setColorFilter(new LightingColorFilter(0xFF000000, ThemeColors.getColor(icon, ColorIds.ICON_TINT)));
        }
    }

    /**
     * Not synchronized itself; the public mutators call it while holding the lock.
     */
    public void rebuildSections(List<SessionRoster> participants) {
        this.participants = participants;
        // Sorting before the split lets each group inherit the comparator order without sorting
        // again.
        sortParticipants(sortComparator);
        sections.clear();

        List<SessionRoster> request = new ArrayList<>();
        List<SessionRoster> joined = new ArrayList<>();
        List<SessionRoster> notJoined = new ArrayList<>();

        if (participants != null && !participants.isEmpty()) {
            for (SessionRoster participant : participants) {
                // Pending requests form their own group only when the local user is host. For
                // other users, pending entries fall through to the invite-response checks.
                if ((LiveMeetManager.getInstance().isHost()) && (participant.getWaitingUserStatus() == ApprovalStatus.pending)) {
                    request.add(participant);
                } else if ((participant.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE || participant.getInviteResponse() == SessionRoster.InviteResponse.NO_RESPONSE || participant.getInviteResponse() == SessionRoster.InviteResponse.LEFT)) {
                    notJoined.add(participant);
                } else if (participant.getInviteResponse() == SessionRoster.InviteResponse.JOINED && participant.getWaitingUserStatus() == ApprovalStatus.none) {
                    joined.add(participant);
                }
            }
            // The numbers 1, 2 and 3 become each group's header type, which getChildViewType maps
            // to child types 4, 5 and 6.
            sections.add(new MemberGroup(1, ApplicationDelegate.getStringById(StringRes.TITLE_PENDING), request));
            sections.add(new MemberGroup(2, ApplicationDelegate.getStringById(StringRes.TITLE_JOINED), joined));
            sections.add(new MemberGroup(3, ApplicationDelegate.getStringById(StringRes.TITLE_INVITED), notJoined));
        }
    }

    /**
     * Removes the specified participants from the list.
     *
     * @param list participants to be removed.
     */
    public void removeParticipants(List<SessionRoster> list) {
        synchronized (lock) {
            // Matches on getId() from EntityBase, not on participantId as removeParticipant does.
            // Every entry sharing an id is removed, and the iterator's remove keeps the loop valid
            // while deleting.
            for (EntityBase obj : list) {
                java.util.Iterator<SessionRoster> iter = participants.iterator();
                while (iter.hasNext()) {
                    SessionRoster next = iter.next();
                    if (next.getId().equals(obj.getId())) {
                        iter.remove();
                    }
                }
            }
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Removes the specified participant from the list.
     *
     * @param participant participant to be removed.
     */
    public void removeParticipant(SessionRoster participant) {
        // Matches by participant (roster) id, as findParticipant does. All matching entries are
        // removed.
        synchronized (lock) {
            Iterator<SessionRoster> iter = participants.iterator();
            while (iter.hasNext()) {
                SessionRoster next = iter.next();
                if (TextUtils.equals(next.getParticipantId(), participant.getParticipantId())) {
                    iter.remove();
                }
            }
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Updates the current selected participants list to keep the selection.
     *
     * @param list selected participants.
     */
    public void updateSelection(List<SessionRoster> list) {
        synchronized (lock) {
            // A null list leaves both the stored selection and the participant flags unchanged.
            if (list == null) return;
            selectedParticipants = list;
            // Every participant is rewritten, not only the selected ones. An entry whose id
            // appears in the selection gets in-session and VoIP-muted set to true; every other
            // entry gets both set to false. These flags later drive the icon choice and the
            // animation in onBindChildViewHolder.
            for (SessionRoster participant : participants) {
                boolean selected = false;
                Iterator<SessionRoster> iterator = selectedParticipants.iterator();
                while (iterator.hasNext()) {
                    SessionRoster next = iterator.next();
                    if (participant.getId().equals(next.getId())) {
                        selected = true;
                    }
                }
                participant.setInSession(selected);
                participant.setVoipMuted(selected);
            }
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Refreshes the adapter.
     */
    public void refresh() {
        // Regroups and redraws the current list, for example after participant fields have changed
        // in place.
        synchronized (lock) {
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Gets the participant at the specified row.
     *
     * @param position Row to retrieve.
     * @return The participant at the specified row, or null if the row is not a child row.
     */
    public SessionRoster getParticipantAt(int position) {
        int type = getPositionType(position);
        // Position type 2 identifies a child row. Header and other rows return null instead of
        // indexing into a group.
        if (type == 2) {
            int groupPosition = getGroupPosition(position);
            int childPosition = getChildPosition(groupPosition, position);
            return sections.get(groupPosition).getMembers().get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition) {
        // Child position indexes the group's member list, which is already sorted, so rows appear
        // in comparator order inside each section.
        SessionRoster participant = sections.get(groupPosition).getMembers().get(childPosition);
        final int childType = getChildViewType(groupPosition, childPosition);

        if (participant != null) {
            MXRosterAvatarView avatarView = holder.findViewById(ViewIds.AVATAR);
            if (avatarView == null)
                return;

            // Despite its name, this flag tests for an empty user id, not an empty display name.
            // It later decides where the "calling" text appears.
            boolean isNameEmpty = TextUtils.isEmpty(participant.getUserId());

            TextView name = holder.findViewById(ViewIds.NAME_TEXT);
            TextView info = holder.findViewById(ViewIds.INFO_TEXT);

            // Team rows show the team icon and hide the info line, and skip the avatar and
            // indicator logic used for users.
            if (participant.isTeam()) {
                String participantName = participant.getDisplayName();
                name.setText(TextUtils.isEmpty(participantName) ? ApplicationDelegate.getStringById(StringRes.UNKNOWN_NAME) : participantName);
                avatarView.setAvatarPictureResource(ResourceIdsMain.ICON_TEAM);
                info.setVisibility(View.GONE);
            } else {
                String profilePic = null;
                // Entries without a user id get an initials image URI, or null if none is
                // produced; others get an avatar thumbnail.
                if (TextUtils.isEmpty(participant.getUserId())) {
                    Uri uri = AvatarHelper.getInitialsUri(participant);
                    profilePic = uri != null ? uri.toString() : null;
                } else {
                    profilePic = AvatarHelper.getAvatarThumbnail(participant);
                }
                avatarView.setAvatarPictureWithInitials(profilePic, ContactInfo.buildDisplayName(participant));

                String participantName = participant.getDisplayName();
                // Indicator shown for other users when the feature flag is on and the profile is editable.
                ImageView taskGroupIcon = holder.findViewById(ViewIds.INDICATOR);
                if (taskGroupIcon != null) {
                    // Shown only when the flag is on, the profile is editable and the participant's
                    // org differs from the user's own.
                    if (FlagManager.getInstance().isEnabled(ChatFeature.SHOW_INDICATOR) && MyProfileInteractorImpl.getInstance().isEditable() && !participant.getUserGroupId().equals(MyProfileInteractorImpl.getInstance().getBinderDescription())) {
                        taskGroupIcon.setVisibility(View.VISIBLE);
                    } else {
                        taskGroupIcon.setVisibility(View.GONE);
                    }
                }
                if (TextUtils.isEmpty(participantName)) {
                    name.setText(StringRes.UNKNOWN_NAME);
                } else {
                    // Myself gets a marker after the name.
                    if (participant.isMyself()) {
                        name.setText(ApplicationDelegate.getStringWithArgs(StringRes.SELF_NAME_FORMAT, participantName));
                    } else {
                        name.setText(participantName);
                    }
                }
            }

            // Assigned only in the pending branch; the other branches act on the buttons directly
            // or not at all.
            View actBtn1;
            View actBtn2;

            if (childType == 6) {
                // Not joined: faded, shows the calling text when there is no user id.
                avatarView.setAlpha(0.5f);
                name.setAlpha(0.5f);
                info.setAlpha(0.5f);

                if (isNameEmpty) {
                    name.setText(ApplicationDelegate.getStringById(StringRes.CALLING));
                }
                // An audio level of exactly 20 replaces the name details with the
                // audio-unavailable text.
                if (participant.getAudioLevel() == 20) {
                    info.setText(StringRes.AUDIO_UNAVAILABLE);
                } else {
                    info.setText(MepUiUtil.getFullDisplayName(participant));
                }

                holder.findViewById(ViewIds.ACTION_BUTTON_1).setVisibility(View.GONE);
                holder.findViewById(ViewIds.ACTION_BUTTON_2).setVisibility(View.GONE);

            } else if (childType == 4) {
                // Pending: without a user id, show the calling text and the email if any.
                if (!isNameEmpty || participant.isMyself()) {
                    info.setText(MepUiUtil.getFullDisplayName(participant));
                } else if (!TextUtils.isEmpty(participant.getEmail())) {
                    info.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.CALLING), participant.getEmail()));
                } else {
                    info.setText(StringRes.CALLING);
                }

                actBtn1 = (MaterialButton) holder.findViewById(ViewIds.PRIMARY_ACTION);
                actBtn2 = (MaterialButton) holder.findViewById(ViewIds.SECONDARY_ACTION);

                // The lambdas capture this row's participant, so rebinding a recycled holder
                // replaces them with listeners for the new participant.
                actBtn1.setOnClickListener(v -> onActionClick(participant, v));
                actBtn2.setOnClickListener(v -> onSingleActionClick(participant, v));

                // Show last divider for last pending participant.
                // Show normal divider for other pending participants if it's not the last one.
                View divider = holder.findViewById(ViewIds.DIVIDER);
                View lastDivider = holder.findViewById(ViewIds.LAST_DIVIDER);
                // Compares against the group's current size. With three pending entries, only
                // child position 2 gets the last divider.
                int lastIndex = getChildrenCount(groupPosition) - 1;
                if (childPosition == lastIndex) {
                    lastDivider.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                } else {
                    lastDivider.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                // Joined.
                boolean bCallingNoName = false;

                if (!isNameEmpty || participant.isMyself()) {
                    bCallingNoName = false;
                } else {
                    bCallingNoName = true;
                }

                // Host and presenter roles are listed below the name.
                if (participant.isHost()) {
                    info.setVisibility(View.VISIBLE);
                    if (!participant.isPresenter()) {
                        if (bCallingNoName) {
                            info.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.CALLING), ApplicationDelegate.getStringById(StringRes.HOST)));
                        } else {
                            info.setText(String.format("%s", ApplicationDelegate.getStringById(StringRes.HOST)));
                        }
                    } else {
                        if (bCallingNoName) {
                            info.setText(String.format("%s, %s, %s", ApplicationDelegate.getStringById(StringRes.CALLING), ApplicationDelegate.getStringById(StringRes.HOST), ApplicationDelegate.getStringById(StringRes.PRESENTER)));
                        } else {
                            info.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.HOST), ApplicationDelegate.getStringById(StringRes.PRESENTER)));
                        }
                    }
                } else if (participant.isPresenter()) {
                    info.setVisibility(View.VISIBLE);
                    if (bCallingNoName) {
                        info.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.CALLING), ApplicationDelegate.getStringById(StringRes.PRESENTER)));
                    } else {
                        info.setText(String.format("%s", ApplicationDelegate.getStringById(StringRes.PRESENTER)));
                    }
                } else {
                    if (bCallingNoName) {
                        if (!TextUtils.isEmpty(participant.getEmail())) {
                            info.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.CALLING), participant.getEmail()));
                        } else {
                            info.setText(StringRes.CALLING);
                        }
                    } else {
                        info.setText(MepUiUtil.getFullDisplayName(participant));
                    }
                }

                ImageView statusIcon = holder.findViewById(ViewIds.STATUS_ICON);
                statusIcon.setVisibility(View.VISIBLE);

                if (!participant.isInTelephonySession()) {
                    participant.isInVoipChannel();
                }

                // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an
                // icon stay aligned.
                if (getStatusIcon(participant, false) == -1) {
                    ((ImageView) holder.findViewById(ViewIds.STATUS_ICON)).setVisibility(View.INVISIBLE);
                } else {
                    ImageView icon = holder.findViewById(ViewIds.STATUS_ICON);
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(getStatusIcon(participant, false));
                    Drawable drawable = icon.getDrawable();

                    // LightingColorFilter multiplies the RGB channels by the first color and adds
                    // the second. Multiplying by 0xFF000000 zeroes them, so the icon takes the
                    // theme tint while its alpha is kept. VoIP-muted icons are left untinted and
                    // keep their own colors.
                    if (!participant.isVoipMuted())
                        drawable.setColorFilter(new LightingColorFilter(0xFF000000, ThemeColors.getColor(icon, ColorIds.ICON_TINT)));

                    // Only animated drawables are started or stopped. While in session the
                    // animation plays, and a reset is posted 1010 ms later to replace it with the
                    // static icon. Any later mutator cancels that reset through
                    // removeCallbacksAndMessages.
                    if (drawable instanceof AnimationDrawable) {
                        if (participant.isInSession()) {
                            ((AnimationDrawable) drawable).start();
                            handler.postDelayed(() -> resetAnimatedIcon(participant, icon), 1010);
                        } else {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition) {

    }

    @Override
    public int getFooterViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildLayout(int childType) {
        if (childType == 5) {
            return LayoutRes.CHILD_DEFAULT;
        } else if (childType == 4) {
            return LayoutRes.CHILD_ACTIONABLE;
        } else if (childType == 6) {
            return LayoutRes.CHILD_FADED;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition) {
        final MemberGroup group = sections.get(groupPosition);
        // Sticky headers (pending group) carry a show-all button. It is visible only with more
        // than one member, and a click sends the whole group to onParticipantsAction. Other
        // headers just get their title, and only if the layout has a title view.
        if (getHeaderViewType(groupPosition) == 1) {
            TextView tv = holder.findViewById(ViewIds.SECTION_TITLE);
            tv.setText(group.getTitle());

            Button actionButton = holder.findViewById(ViewIds.SECTION_ACTION_BUTTON);
            actionButton.setText(StringRes.SHOW_ALL);
            actionButton.setVisibility(group.getMembers().size() > 1 ? View.VISIBLE : View.GONE);
            actionButton.setOnClickListener(v -> onSectionActionClick(group, v));
        } else if (holder.findViewById(ViewIds.SECTION_TITLE) != null) {
            holder.setText2(ViewIds.SECTION_TITLE, group.getTitle());
        }
    }

    @Override
    public int getGroupCount() {
        // Counts groups, not participants, so it is 0 when rebuildSections found no participants
        // and 3 otherwise.
        return sections == null ? 0 : sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<SessionRoster> members = sections.get(groupPosition).getMembers();
        return members == null ? 0 : members.size();
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        int type = 0;
        switch (getHeaderViewType(groupPosition)) {
            case 1:
                type = 4;
                break;
            case 2:
                type = 5;
                break;
            case 3:
                type = 6;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    /**
     * Passes the group's own member list, not a copy, to the listener.
     */
    private void onSectionActionClick(MemberGroup group, View view) {
        if (listener != null) {
            listener.onParticipantsAction(group.getMembers());
        }
    }

    /**
     * The single-item callback comes from a pending row's primary button. The list callback comes
     * from a pending row's secondary button (one element) and from a sticky header's show-all
     * button (the whole group).
     */
    public interface ParticipantActionListener {
        void onParticipantAction(SessionRoster participant);

        void onParticipantsAction(List<SessionRoster> participant);
    }
}
