/*
 * Shows the dashboard screen: one vertical container of sections (team, flows, groups, meetings,
 * quick links, live chat, service requests, feeds, inbox) and an animated ongoing-meet card, all
 * filled in through the DashboardView callbacks. onCreate builds the DashboardPresenter, the list
 * adapters and an activity-scoped BinderListViewModel. onViewCreated binds every view, attaches
 * this view to the presenter and registers flag and LiveData observers. onResume and onPause
 * subscribe and unsubscribe the presenter, and onDestroyView removes what onViewCreated added.
 * Shared state includes the ongoing-meet list with its picker dialog and selected index, and two
 * snackbars that are built on first use and then reused.
 */
package com.belrazo.mepsdk.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.TransactionProcessor;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ApplicationDelegate;
import ui.widgets.PositionBadgeView;
import app.ui.BaseFragment3;
import app.branding.OrgBranding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import listeners.Callback;
import app.livechat.MEPClientDelegate;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.meet.ui.MeetFloatingManager;
import app.push.BinderNotificationManager;
import kotlin.Unit;
import app.settings.AppSettings;
import theme.ThemeColors;

import com.annotation.svg.SvgImageElement;
import com.annotation.svg.SvgTextElement2;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.BinderActionListener;
import com.belrazo.mepsdk.binderlist.BinderListAdapter;
import com.belrazo.mepsdk.binderlist.BinderListFragment;
import com.belrazo.mepsdk.binderlist.BinderListViewModel;
import com.belrazo.mepsdk.binderlist.FlowListAdapter;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.binderlist.MemberSearchFragment;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.binderlist.TransactionGroups;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.binderlist.YourFlowsFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.BrowserHelper;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.List;

/**
 * Works as the view for DashboardPresenter, and the presenter field inherited from BaseFragment3
 * holds that presenter once onCreate has run. It also serves as the click listener for its own
 * buttons, for recent-binder cards, for quick-link items and for general-feed items, so every tap
 * on the dashboard comes back to one of the handlers below.
 */
public class DashboardFragment extends BaseFragment3<BinderActionListener> implements DashboardView, View.OnClickListener, RecentBinderAdapter.OnBinderClickListener, ContactAdapter.ContactClickListener, GeneralFeedsAdapter.OnFeedClickListener {
    public static final String TAG = "d";
    private TextView nameText;
    private View welcomeView;
    private TextView versionText;
    private RecyclerView groupRecycler;
    private RecyclerView flowRecycler;
    private YourFeedLayout feedLayout;
    private QuickLinkLayout quickLinkLayout;
    private ConstraintLayout ongoingMeetCard;
    private TextView ongoingMeetTitle;
    private TextView ongoingMeetSubtitle;
    private ConstraintLayout ongoingMeetLayout;
    private InboxLayout inboxLayout;
    private TextView meetingTitle;
    private ConstraintLayout meetingCard;
    private TextView groupTitle;
    private ConstraintLayout processLayout;
    private TextView processText;
    private TextView processErrorText;
    private ConstraintLayout flowCard;
    private TextView teamTitle;
    private TextView transactionHeader;
    private TextView flowTitle;
    private ImageView meetingArrow;
    private ImageView flowArrow;
    private ImageView groupArrow;
    private LinearLayout sectionContainer;
    private TextView teamCountText;
    private View introCard;
    private TextView introText;
    private View joinButtonArea;
    private View groupSection;
    private TextView groupCountText;
    private View meetingSection;
    private View meetsHeader;
    private View feedEmptyView;
    private View spaceView;
    private View introSpace;
    private ImageView qrView;
    private ImageView qrImageView;
    private View qrContainer;
    private ExUnreadBadgeTextView flowUnreadBadge;
    private ExUnreadBadgeTextView groupUnreadBadge;
    private ExUnreadBadgeTextView teamUnreadBadge;
    private View processErrorRow;
    private View teamSection;
    private ACDLayout acdLayout;
    private SRLayout srLayout;

    private RecyclerView teamRecycler;
    private EmptyRecyclerView feedRecycler;

    private ChatListAdapter teamAdapter;
    private BinderListAdapter groupAdapter;
    private FlowListAdapter flowAdapter;
    private RecentBinderAdapter feedAdapter;

    private ProgressBar networkProgress;
    private ImageView transactionIcon;
    private TextView transactionRetry;
    private TextView transactionText;
    private ProgressLineView transactionProgress;
    private Snackbar networkSnackbar;
    private Snackbar transactionSnackbar;

    private BinderListViewModel viewModel;
    private List<UserBinder> ongoingMeets;

    private AlertDialog dialog;
    /**
     * Index into ongoingMeets of the meet picked in the picker dialog. showMeetPicker sets it back
     * to 0 whenever it opens, which matches the first row being preselected there.
     */
    private int selectedMeetIndex = 0;

    /**
     * Header height last sent to heightListener. It starts at 0, so the first layout with a
     * non-zero height is always reported.
     */
    private int lastHeight = 0;

    private LinearLayout transactionContainer;

    private HeightListener heightListener;

    /**
     * Set to true by showGroups when the team section has a custom label. After that,
     * updateTeamCounts shows a "see all" text in place of a member count.
     */
    private boolean teamIsYours = false;

    /**
     * Chosen in onCreate: true only on phones whose transparentHeader resource is false. It
     * decides whether the header's height is tracked through a global layout listener or the
     * header just gets the primary theme color.
     */
    private boolean useGlobalLayout = false;

    /**
     * Redraws the whole team list when either the meet flag or the invite flag changes. It is
     * added in onViewCreated and removed in onDestroyView, so it never outlives the adapter's
     * views.
     */
    private Observable.OnPropertyChangedCallback transactionListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            if (observable == ClientInternal.observeMeetFlag() || observable == ClientInternal.observeInviteFlag()) {
                teamAdapter.notifyDataSetChanged();
            }
        }
    };

    private View heightView;
    /**
     * Any message sent here closes the transaction snackbar. updateCounts posts message 0 with a
     * 5000 ms delay after a batch ends with failures, and a retry tap removes that pending
     * message.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissTransactionSnackbar();
        }
    };

    /**
     * Watches the view model's visible binders. For a non-empty list it shows the processing card
     * with a plural count, and it shows the error row only when the third entry of countStatuses
     * is above zero. For example, 3 binders and a third entry of 1 give a "3" processing text plus
     * an error line for 1. A null or empty list hides the card.
     */
    private Observer<List<UserBinder>> ongoingObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> ongoingBinders) {
            // A null list is treated the same as an empty one.
            if (ongoingBinders != null && ongoingBinders.size() > 0) {
                processLayout.setVisibility(View.VISIBLE);
                processText.setText(getResources().getQuantityString(PluralRes.processingCount, ongoingBinders.size(), ongoingBinders.size()));

                int errCount = TransactionProcessor.getInstance().countStatuses()[2];
                if (errCount > 0) {
                    processErrorRow.setVisibility(View.VISIBLE);
                    processErrorText.setText(ApplicationDelegate.formatString(StringRes.processErrors, errCount));
                } else {
                    processErrorRow.setVisibility(View.GONE);
                }
            } else {
                processLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Gets the header view's new height in pixels, but only when it differs from the last value
     * sent; see updateHeightIfChanged.
     */
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    public DashboardFragment() {
    }

    /**
     * The "see all" header is shown only when count is above 0. Its label comes from one of three
     * choices: the fixed "see all" text once the section has a custom label, a
     * relationship-manager wording when the org sets the direct-conversation title to "your_rm",
     * or otherwise a plural member count. The unread badge always takes unreadCnt.
     */
    private void updateTeamCounts(int count, int unreadCnt) {
        meetsHeader.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (teamIsYours) {
            teamCountText.setText(getString(StringRes.seeAll));
        } else {
            if ("your_rm".equals(CoreManager.getInstance().getOrgManager().getOrgConfig().getClientPortalDirectConversationSectionTitle())) {
                teamCountText.setText(getString(StringRes.teamCountRm, count));
            } else {
                teamCountText.setText(getResources().getQuantityString(PluralRes.teamMembers, count, count));
            }
        }

        teamUnreadBadge.setUnreadCount(unreadCnt);
    }

    /**
     * Positive button of the meet picker. The dialog is closed first, then the meet at
     * selectedMeetIndex is read. If the host app has registered a join listener, the meet goes to
     * it as a MeetItem and the method returns before resetting the index. Otherwise the normal
     * join path runs and the index goes back to 0.
     */
    private void onJoinMeetClicked(DialogInterface dialog, int id) {
        this.dialog.dismiss();
        UserBinder ongoingMeet = ongoingMeets.get(selectedMeetIndex);
        Callback<Meet> ongoingEventFlowCallback = ((MEPClientDelegate) MepClient.getClient()).getJoinMeetListener();
        if (ongoingEventFlowCallback != null) {
            Log.i(TAG, "Click join button: notify callback");
            ongoingEventFlowCallback.onResult(null, new MeetItem(ongoingMeet));
            return;
        }
        joinOrStartMeet(ongoingMeet);
        selectedMeetIndex = 0;
    }

    /**
     * Cancelling makes the pulse listener set its cancelled flag, so the onAnimationEnd that
     * follows does not restart the loop.
     */
    private void cancelPulseAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    private void onDismissDialog(DialogInterface dialog, int id) {
        // Closes the stored picker dialog, not the DialogInterface passed in.
        this.dialog.dismiss();
    }

    /**
     * The snackbar is built only once and then reused. Its default content child is hidden, its
     * background and padding are cleared, and a custom network layout is inserted at index 0.
     * Because it is indefinite, it stays up until dismissNetworkSnackbar. The progress spinner
     * shows only while isConnecting is true.
     */
    private void showNetworkError(boolean isConnecting) {
        if (networkSnackbar == null) {
            View holder = getSnackbarHolder();
            Log.d(TAG, "showNetworkError: snackbar holder -> {}", holder);
            networkSnackbar = Snackbar.make(holder, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) networkSnackbar.getView();
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);
            snackbarLayout.setBackground(null);
            View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.networkSnackbar, null);
            networkProgress = view.findViewById(ViewIds.networkProgress);
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(view, 0);
        }

        if (!networkSnackbar.isShown()) {
            networkSnackbar.show();
        }
        if (networkProgress != null) {
            // networkProgress comes from the custom layout, so this null check covers a layout
            // without that id.
            networkProgress.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the same "your_rm" org setting as updateTeamCounts, so the title and the count text
     * agree on which wording to use.
     */
    private void updateMyTeamTitle() {
        if ("your_rm".equals(CoreManager.getInstance().getOrgManager().getOrgConfig().getClientPortalDirectConversationSectionTitle())) {
            teamTitle.setText(StringRes.yourRmTitle);
        } else {
            teamTitle.setText(StringRes.myTeamTitle);
        }
    }

    /**
     * Starting or joining a call is refused while the device reports a phone call in use. The
     * alert is shown with the application context and the presenter is never reached.
     */
    private void startOrJoinCall(UserBinder binder) {
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getAppContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(ApplicationDelegate.getAppContext(), ApplicationDelegate.getString(StringRes.callBlockedByPhoneCall), null);
            return;
        }

        presenter.startCall(binder);
    }

    /**
     * If a meet is already live, this never joins a new one. Tapping the live meet expands its
     * floating window to full screen, and tapping any other meet only returns to the live one.
     * Otherwise the binder is passed to MeetUtils.removeBinder and offered to BinderLauncher, and
     * a true result ends here. Binders flagged as calls go through the phone-call check; all
     * others are joined through the presenter when it exists.
     */
    private void joinOrStartMeet(UserBinder binder) {
        if (LiveMeetManager.isInMeet()) {
            if (LiveMeetManager.isCurrentMeet(binder.getMeetId())) {
                MeetFloatingManager.getInstance().switchToFullScreen();
            } else {
                MeetUtils.returnToMeet(true);
            }
            return;
        }

        MeetUtils.removeBinder(binder);
        if (BinderLauncher.openBinder(binder, getActivity())) {
            return;
        }

        if (binder.isCallFlagged()) {
            startOrJoinCall(binder);
        } else if (presenter != null) {
            ((BinderActionListener) presenter).joinMeet(binder);
        }
    }

    /**
     * The card is shown only when the arguments ask for it and the user has not tapped "Got it" in
     * this or a restored instance. The button's listener is attached only in that case.
     */
    private void setupIntroCard(View view) {
        introCard = view.findViewById(ViewIds.introCard);
        introText = view.findViewById(ViewIds.introText);

        if (shouldShowIntroCard()) {
            introCard.setVisibility(View.VISIBLE);
            view.findViewById(ViewIds.introGotIt).setOnClickListener(v -> {
                hideIntroCard(v);
            });
        } else {
            introCard.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the card and records the choice. onSaveInstanceState stores it, so the card stays
     * hidden after the fragment is recreated.
     */
    private void hideIntroCard(View v) {
        introCard.setVisibility(View.GONE);
        introCardGotIt = true;
    }


    /**
     * Opens YourFlowsFragment in the activity class that Navigator returns for 8. The clicked view
     * is not used.
     */
    private void openBinderList(View view) {
        UiUtils.showFragment(getActivity(),
                Navigator.getActivityClass(8),
                YourFlowsFragment.class.getName(),
                null, YourFlowsFragment.TAG);
    }


    /**
     * With one ongoing meet, the tap joins it straight away, or hands it to the host's join
     * listener when one is registered. With two or more, a picker lets the user choose. A null or
     * empty list only logs a warning.
     */
    private void joinOngoingMeet() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            Log.w(TAG, "Ongoing meet is empty");
            return;
        }

        int count = ongoingMeets.size();
        if (count == 1) {
            UserBinder ongoingMeet = ongoingMeets.get(0);
            Callback<Meet> ongoingEventFlowCallback = ((MEPClientDelegate) MepClient.getClient()).getJoinMeetListener();
            if (ongoingEventFlowCallback != null) {
                Log.i(TAG, "Click join button: notify callback");
                ongoingEventFlowCallback.onResult(null, new MeetItem(ongoingMeet));
            } else {
                joinOrStartMeet(ongoingMeet);
            }
        } else {
            showMeetPicker();
        }
    }

    /**
     * Returns the first visible child in container order, or null when every child is hidden. The
     * title and spacing helpers use it to treat the top section differently.
     */
    private View findVisibleSection() {
        for (int i = 0; i < sectionContainer.getChildCount(); i++) {
            if (sectionContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                return sectionContainer.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A Snackbar needs a parent that can hold another child. When the nearest suitable parent is a
     * ScrollView, which can host only one direct child, the activity's content view is used
     * instead.
     */
    private View getSnackbarHolder() {
        View view = AndroidUtils.findSuitableParent(rootView);
        if (view instanceof ScrollView) {
            Log.i(TAG, "getSnackbarHolder: <ScrollView> can host only one direct child, will use #android.R.id.content");
            view = requireActivity().findViewById(android.R.id.content);
        }

        return view;
    }

    /**
     * Get-started mode needs both conditions: the org has not marked get-started as done, and the
     * client has the feature enabled.
     */
    private boolean shouldShowGetStarted() {
        boolean userInteracted = CoreManager.getInstance().getOrgManager().getOrgConfig().isGetStartedDone();
        return !userInteracted && ClientInternal.isGetStartedEnabled();
    }

    /**
     * Runs only while the intro card is visible, and an empty item list hides the card. The first
     * item is taken as the user. The text names one other member, two members, or, for three or
     * more, uses the sync manager's full member list size minus one. For example, items [A, B, C]
     * with a member list of 10 produce the many-members text with A's short name and 9.
     */
    private void updateOngoingMeetText(List<MemberItem> items) {
        if (introCard.getVisibility() != View.VISIBLE) {
            return;
        }

        if (items.isEmpty()) {
            introCard.setVisibility(View.GONE);
            return;
        }

        int count = items.size();
        String text;

        String meName = ActorNames.getShortName(items.get(0).getUser());
        if (count == 1) {
            text = getResources().getString(StringRes.introOneMember, meName);
        } else if (count == 2) {
            String otherName = ActorNames.getShortName(items.get(1).getUser());
            text = getResources().getString(StringRes.introTwoMembers, meName, otherName);
        } else {
            // three or more members in my team
            int memberCount = CoreManager.getInstance().getSyncManager().getMemberList().size();
            text = getResources().getString(StringRes.introManyMembers, meName, memberCount - 1);
        }

        introText.setText(text);
    }


    /**
     * Adjusts the spacer of whichever section is on top. For the team layout, the spacer is hidden
     * when the welcome header is shown and visible otherwise. The service-request, quick-link and
     * feed sections always hide their own spacer when they are on top. Other sections are left as
     * they are.
     */
    private void resetSpaceVisibility() {
        View view = findVisibleSection();
        int visibility;
        if (view == ongoingMeetLayout) {
            visibility = shouldShowWelcome() ? View.GONE : View.VISIBLE;
            spaceView.setVisibility(visibility);
        } else if (view == srLayout) {
            if (srLayout != null) {
                srLayout.setSpaceVisible(false);
            }
        } else if (view == quickLinkLayout && quickLinkLayout != null) {
            quickLinkLayout.setSpaceVisible(false);
        } else if (view == feedLayout && feedLayout != null) {
            feedLayout.setSpaceVisible(false);
        }
    }

    /**
     * Hides the top section's title when the welcome header is shown and shows it otherwise. Two
     * sections are handled differently: the quick-link layout always loses its title, and the
     * inbox layout hides its empty text instead. Neither of those sets titleView, so the welcome
     * check does not apply to them.
     */
    private void updateTitleVisibility() {
        View view = findVisibleSection();
        TextView titleView = null;
        if (view == ongoingMeetLayout) {
            titleView = teamTitle;
        } else if (view == flowCard) {
            titleView = flowTitle;
        } else if (view == groupSection) {
            titleView = groupTitle;
        } else if (view == acdLayout) {
            if (acdLayout != null) {
                titleView = acdLayout.getTitleView();
            }
        } else if (view == meetingSection) {
            titleView = meetingTitle;
        } else if (view == quickLinkLayout) {
            if (quickLinkLayout != null) {
                quickLinkLayout.setShowTitle(false);
            }
        } else if (view == inboxLayout) {
            if (inboxLayout != null) {
                inboxLayout.setEmptyTextVisible(false);
            }
        } else if (view == feedLayout && feedLayout != null) {
            titleView = feedLayout.getTitleView();
        }
        if (titleView != null) {
            int visibility = shouldShowWelcome() ? View.GONE : View.VISIBLE;
            titleView.setVisibility(visibility);
        }
    }

    private void dismissNetworkSnackbar() {
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    private void dismissTransactionSnackbar() {
        if (transactionSnackbar != null) {
            transactionSnackbar.dismiss();
        }
    }


    /**
     * Reads the "embeddable_fragment" argument, defaulting to false when there are no arguments.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    private void onLayoutChanged() {
        updateHeightIfChanged();
    }

    /**
     * Sends the same list through showAll again so the card's Join or Return subtitle matches the
     * current live-meet state.
     */
    private void refreshOngoingMeets() {
        showAll(ongoingMeets);
    }


    /**
     * Tells the listener only about real changes. For example, heights 0 → 240 → 240 produce one
     * callback with 240.
     */
    private void updateHeightIfChanged() {
        int newHeight = heightView.getHeight();
        if (lastHeight != newHeight) {
            lastHeight = newHeight;
            if (heightListener != null) {
                heightListener.onHeightChanged(newHeight);
            }
        }
    }

    /**
     * Kept in a field so the very same instance can be removed in onDestroyView.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> onLayoutChanged();

    /**
     * Takes the feed and inbox sections out, then puts both right after the first visible main
     * section. The inbox is inserted second at the same index, so it ends up above the feed. For
     * example, [team(gone), flow(visible), group] gives index 2 and the result [team, flow, inbox,
     * feed, group]. When no main section is visible, both go to the top. The intro card is not a
     * candidate.
     */
    private void reorderSections() {
        sectionContainer.removeView(feedLayout);
        sectionContainer.removeView(inboxLayout);
        int index = 0;
        for (int i = 0; i < sectionContainer.getChildCount(); i++) {
            View child = sectionContainer.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && (child == ongoingMeetLayout || child == flowCard || child == groupSection || child == acdLayout || child == srLayout || child == meetingSection || child == quickLinkLayout)) {
                index = i + 1;
                break;
            }
        }

        sectionContainer.addView(feedLayout, index);
        sectionContainer.addView(inboxLayout, index);
    }

    /**
     * The positive button asks the presenter to leave, and cancel just closes the dialog.
     */
    private void showLeaveDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(getString(StringRes.leaveTitle))
                .setMessageText(getString(StringRes.leaveMessage))
                .setPositiveButton(StringRes.leave, (dialog, which) -> onLeaveConfirmed(dialog, which))
                .setNegativeButton(StringRes.cancel, (dialog, which) -> onCancelDialog(dialog, which));
        builder.display();
    }

    /**
     * Needs the "show_intro_card" argument and no earlier "Got it" tap.
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("show_intro_card", false) && !introCardGotIt;
    }

    /**
     * An empty or null list closes any picker already open and shows nothing. Otherwise the meet
     * display names become single-choice rows with row 0 checked, matching the reset index. Any
     * picker still showing is dismissed before the new one is created, so only one is ever open.
     * showAll calls this again while a picker is open, which refreshes its rows.
     */
    private void showMeetPicker() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }

        String[] meetNames = new String[ongoingMeets.size()];
        for (int i = 0; i < ongoingMeets.size(); i++) {
            meetNames[i] = ongoingMeets.get(i).getDisplayName();
        }

        selectedMeetIndex = 0;
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(getString(StringRes.selectMeet));
        builder.setChoiceItems(meetNames, 0, (dialog1, which) -> onMeetSelected(dialog1, which));
        builder.setPositiveButton(getString(StringRes.join), (dialog12, which) -> onJoinMeetClicked(dialog12, which));
        builder.setNegativeButton(getString(StringRes.cancel), (dialog13, which) -> onDismissDialog(dialog13, which));

        if (dialog != null && dialog.isShowing()) { // dismiss latest showing dialog
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The intro and welcome flags are stored only when true, and their readers default to false
     * when missing. The embeddable flag is always stored.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean showWelcomeMsg, boolean embeddable) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        if (showIntroCard) {
            args.putBoolean("show_intro_card", true);
        }
        if (showWelcomeMsg) {
            args.putBoolean("show_welcome_msg", true);
        }

        args.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Built once on first use and set to null in onDestroyView, so a recreated view builds a new
     * set aimed at the new pulseView.
     */
    private AnimatorSet pulseAnimator;
    private View pulseView;

    /**
     * Writes the animated pixel height into the card's layout params. requestLayout is needed
     * because changing the params alone does not re-measure the card.
     */
    private void applyAnimatedHeight(ValueAnimator animation) {
        int height = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = ongoingMeetCard.getLayoutParams();
        layoutParams.height = height;
        ongoingMeetCard.requestLayout();
    }

    /**
     * Asks the presenter to leave when there is one, and closes the dialog in both cases.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((BinderActionListener) presenter).leave();
        }
        dialog.dismiss();
    }


    /**
     * Unwraps the meet that the calendar screen returned under "arg_meet_from_calendar". For a
     * join, it follows the same steps as joinOrStartMeet without the live-meet check, because
     * onActivityResult has already done that. Otherwise it opens the meet's details. Nothing
     * happens when there is no presenter or the parcel holds no meet.
     */
    private void handleCalendarMeet(Bundle meetArgs, boolean join) {
        if (presenter != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(meetArgs.getParcelable("arg_meet_from_calendar"));
            if (userBinderVO != null) {
                UserBinder binder = userBinderVO.toUserBinder();
                if (join) {
                    MeetUtils.removeBinder(binder);
                    if (BinderLauncher.openBinder(binder, getContext())) {
                        return;
                    }

                    if (binder.isCallFlagged()) {
                        startOrJoinCall(binder);
                    } else {
                        presenter.joinMeet(binder);
                    }
                } else {
                    presenter.viewMeet(binder);
                }
            }
        }
    }

    /**
     * Called from the team list's details action; the presenter starts the audio call with the
     * binder and the contact.
     */
    private void startAudioCall(UserBinder binder, UserRelation user) {
        Log.d(TAG, "startAudioCall()");
        presenter.startAudioCall(binder, user);
    }

    /**
     * Built once with the same trick as the network snackbar: default child hidden, background and
     * padding cleared, custom layout inserted at index 0. The icon, retry, text and progress views
     * are kept in fields for updateCounts, and retry taps go to onClick.
     */
    private void showTransactionSnackbar() {
        if (transactionSnackbar == null) {
            View holderView = getSnackbarHolder();
            Log.d(TAG, "showTransactionProcess: snackbar holder -> {}", holderView);
            transactionSnackbar = Snackbar.make(holderView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) transactionSnackbar.getView();
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);
            snackbarLayout.setBackground(null);
            View view = LayoutInflater.from(requireContext()).inflate(LayoutRes.transactionSnackbar, null);
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(view, 0);
            transactionIcon = view.findViewById(ViewIds.transactionErrorIcon);
            transactionRetry = view.findViewById(ViewIds.transactionRetry);
            transactionRetry.setOnClickListener(this);
            transactionText = view.findViewById(ViewIds.transactionText);
            transactionProgress = view.findViewById(ViewIds.transactionProgress);
        }
        if (!transactionSnackbar.isShown()) {
            transactionSnackbar.show();
        }
    }


    /**
     * Static because it only closes the dialog it is given.
     */
    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Reads "show_welcome_msg"; when true, the welcome header is shown and the top section's title
     * is hidden.
     */
    private boolean shouldShowWelcome() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("show_welcome_msg", false);
    }

    /**
     * Records the checked row; the join happens only when the positive button is pressed.
     */
    private void onMeetSelected(DialogInterface dialog, int which) {
        selectedMeetIndex = which;
    }

    /**
     * One cycle grows pulseView to 1.55 times its size on both axes while fading it from opaque to
     * clear, over 1500 ms. When a cycle ends on its own, the listener starts it again with a 250
     * ms delay, so it loops until cancelled. A cancel also fires onAnimationEnd; the cancelled
     * flag skips that one restart and then clears itself.
     */
    private void startPulseAnimation() {
        if (pulseAnimator == null) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(pulseView, "scaleX", 1.0f, 1.55f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(pulseView, "scaleY", 1.0f, 1.55f);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(pulseView, "alpha", 1.0f, 0.0f);
            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(animator1).with(animator2).with(animator3);
            pulseAnimator.setDuration(1500);
            pulseAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (cancelled) {
                        cancelled = false;
                        return;
                    }
                    pulseAnimator.setStartDelay(250);
                    pulseAnimator.start();
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }
            });
        }
        pulseAnimator.start();
    }


    /**
     * The service-request section is visible only when the org enables service requests and
     * visible is true.
     */
    @Override
    public void setLoading(boolean visible) {
        if (srLayout != null) {
            srLayout.setVisibility(CoreManager.getInstance().getOrgManager().getOrgConfig().isServiceRequestEnabled() && visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards the feed items to the quick-link layout's removeMembers; nothing happens when that
     * layout is absent.
     */
    @Override
    public void showItems(List<BinderFeed> items) {
        if (quickLinkLayout != null) {
            quickLinkLayout.removeMembers(items);
        }
    }

    @Override
    public void updateRelationData() {
        teamAdapter.notifyDataSetChanged();
    }

    /**
     * A null or empty list hides the feed section. Otherwise the section is shown and given the
     * pages.
     */
    @Override
    public void showContacts(List<Page> generalFeeds) {
        if (feedLayout != null) {
            if (generalFeeds != null && !generalFeeds.isEmpty()) {
                feedLayout.setVisibility(View.VISIBLE);
                feedLayout.setGeneralFeedsData(generalFeeds);
            } else {
                feedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the audio call screen for the binder, with the binder's board item wrapped as the peer
     * user. A null binder does nothing.
     */
    @Override
    public void showBinder(UserBinder binder) {
        if (binder != null) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserContactAdapter(binder.getBoardItem()));
            Navigator.navigateToAudioCall(getContext(),
                    new MeetItem(binder), args);
        }
    }

    /**
     * With nothing to process, or with every item finished, the snackbar closes. While finish plus
     * errors is below the total, the progress bar shows their share: 2 done and 1 failed out of 5
     * gives 0.6. When all items have ended with failures, the error icon and retry show, the text
     * carries the failure count and the total, and the snackbar closes itself after 5 seconds
     * unless retry is tapped.
     */
    @Override
    public void updateCounts(int totalCount, int finishCount, int errCount) {
        Log.d(TAG, "updateProcessView " + totalCount + " - " + finishCount + " - " + errCount);

        if (totalCount > 0) {
            if (totalCount == finishCount) {
                dismissTransactionSnackbar();
                return;
            }

            Log.d(TAG, "updateProcessView VISIBLE");
            showTransactionSnackbar();
            if (finishCount + errCount < totalCount) {
                transactionIcon.setVisibility(View.GONE);
                transactionRetry.setVisibility(View.GONE);
                transactionText.setText(StringRes.processing);
                transactionProgress.setProgress((finishCount + errCount) / (float) totalCount);
            } else {
                if (errCount > 0) {
                    Log.d(TAG, "updateProcessView Error VISIBLE");
                    transactionIcon.setVisibility(View.VISIBLE);
                    transactionRetry.setVisibility(View.VISIBLE);
                    transactionText.setText(getString(StringRes.processFailed, errCount, totalCount));
                    transactionProgress.setProgress(0);
                    messageHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        } else {
            dismissTransactionSnackbar();
        }
    }

    /**
     * Takes out the eight movable sections, then adds back each known id at index 0 in list order,
     * so the last entry ends up at the top. For example, ["team", "flow"] gives [flow, team
     * layout, intro card, ...]. Unknown ids are skipped, and sections not listed stay out of the
     * container. A custom label replaces the section title. After that, reordering and title and
     * spacing updates run even when sections is null.
     */
    @Override
    public void showGroups(List<DashboardPresenter.OrderedItem> sections) {
        if (sections != null) {
            sectionContainer.removeView(ongoingMeetLayout);
            sectionContainer.removeView(introCard);
            sectionContainer.removeView(flowCard);
            sectionContainer.removeView(quickLinkLayout);
            sectionContainer.removeView(acdLayout);
            sectionContainer.removeView(srLayout);
            sectionContainer.removeView(groupSection);
            sectionContainer.removeView(meetingSection);
            for (int i = 0; i < sections.size(); i++) {
                DashboardPresenter.OrderedItem data = sections.get(i);
                if (data != null) {
                    TextView titleView = null;
                    switch (data.id) {
                        case "sr":
                            sectionContainer.addView(srLayout, 0);
                            break;
                        case "flow":
                            sectionContainer.addView(flowCard, 0);
                            titleView = flowTitle;
                            break;
                        case "team":
                            sectionContainer.addView(introCard, 0);
                            sectionContainer.addView(ongoingMeetLayout, 0);
                            titleView = teamTitle;
                            if (data.customized) {
                                teamCountText.setText(getString(StringRes.seeAll));
                                teamIsYours = true;
                            } else {
                                updateMyTeamTitle();
                            }
                            break;
                        case "group":
                            sectionContainer.addView(groupSection, 0);
                            titleView = groupTitle;
                            break;
                        case "meeting":
                            sectionContainer.addView(meetingSection, 0);
                            titleView = meetingTitle;
                            break;
                        case "quicklink":
                            sectionContainer.addView(quickLinkLayout, 0);
                            titleView = quickLinkLayout.getTitleView();
                            break;
                        case "livechat":
                            sectionContainer.addView(acdLayout, 0);
                            titleView = acdLayout.getTitleView();
                            break;
                        default:
                            break;
                    }
                    if (titleView != null && data.customized) {
                        titleView.setText(data.label);
                    }

                }
            }
        }
        reorderSections();
        updateTitleVisibility();
        int visibility = shouldShowWelcome() ? View.GONE : View.VISIBLE;
        teamTitle.setVisibility(visibility);
        resetSpaceVisibility();
    }

    /**
     * Passes the peer and a copied binder to the vendor instant-meet screen. Only "SERVICE_ZOOM"
     * is handled; any other type is just logged. Null peer or binder values are left out of the
     * arguments.
     */
    @Override
    public void showMember(String serviceType, UserBinder binder, BoardUser peerUser) {
        Log.d(TAG, "navigateToVendorCall: ");
        Bundle args = new Bundle();
        if (peerUser != null) {
            args.putParcelable("call_peer_user", new UserContactAdapter(peerUser));
        }
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }
        if ("SERVICE_ZOOM".equals(serviceType)) {
            Navigator.navigateToZoomInstantMeet(requireContext(), args);
        } else {
            Log.w(TAG, "navigateToVendorCall: {} unsupported!", serviceType);
        }
    }

    /**
     * hasOldData is read before the update and decides which animation runs. On first show, the
     * card grows horizontally 0 → 1.05 → 1 while its height goes 0 → 88 dp × 1.05 → 88 dp. At
     * density 2 that is 0 → 184 → 176 px. The set's 550 ms duration overrides the 500 ms on the
     * height animator, and the pulse starts once the set ends. If the card was already shown, only
     * the pulse starts. An empty list shrinks the card on both axes, then hides it and resets its
     * scale so the next grow starts from normal size.
     */
    @Override
    public void showAll(List<UserBinder> events) {
        // After detach there may be no context for resources, so the update is skipped and
        // ongoingMeets keeps its old value.
        if (isDetached()) {
            Log.w(TAG, "setOngoingMeetData: fragment detached, context may be null!");
            return;
        }
        boolean hasOldData = ongoingMeetCard.isShown();
        ongoingMeets = events;

        int count = events.size();
        if (count > 0) {
            String title;
            if (count == 1) {
                title = events.get(0).getDisplayName();
            } else {
                title = getResources().getQuantityString(PluralRes.ongoingMeets, count, count);
            }
            ongoingMeetTitle.setText(title);
            String subtitle;
            if (count == 1) {
                subtitle = LiveMeetManager.isCurrentMeet(events.get(0).getMeetId()) ? getString(StringRes.meetReturn) : getString(StringRes.meetJoin);
            } else {
                subtitle = getString(StringRes.meetsOngoing);
            }
            ongoingMeetSubtitle.setText(subtitle);
            if (getActivity() instanceof DashboardActivity) {
                ((DashboardActivity) getActivity()).onOngoingMeetShown();
            }
            ongoingMeetCard.setVisibility(View.VISIBLE);
            if (!hasOldData) {

                final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleX", 0.0f, 1.05f, 1.0f);
                float endValue = UiUtils.dpToPx(getActivity(), 88.0f);
                ValueAnimator animator = ValueAnimator.ofInt(0, (int) (endValue * 1.05), (int) endValue);
                animator.setDuration(500);
                animator.addUpdateListener(animation -> applyAnimatedHeight(animation));

                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ongoingMeetCard.requestLayout();
                        pulseView.requestLayout();
                        meetingArrow.requestLayout();
                        startPulseAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                animatorSet.play(scaleXAnimator).with(animator);
                animatorSet.setDuration(550);
                animatorSet.start();
            } else {
                startPulseAnimation();
            }
        } else {
            cancelPulseAnimation();
            if (hasOldData) {
                final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleX", 1.0f, 0.0f);
                final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleY", 1.0f, 0.0f);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.setDuration(550);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ongoingMeetCard.setVisibility(View.GONE);
                        ongoingMeetCard.setScaleX(1.0f);
                        ongoingMeetCard.setScaleY(1.0f);
                    }
                });
                animatorSet.start();
            } else {
                ongoingMeetCard.setVisibility(View.GONE);
            }
        }

        // An open picker is rebuilt from the new list, and it closes itself if the list is now
        // empty.
        if (dialog != null && dialog.isShowing()) {
            showMeetPicker();
        }
    }

    /**
     * Appends to the recent-binder adapter.
     */
    @Override
    public void showArchived(List<UserBinder> data) {
        feedAdapter.addBinders(data);
    }

    @Override
    public void showRecent(List<UserBinder> data) {
        if (srLayout != null) {
            srLayout.setSRBinders(data);
        }
    }

    @Override
    public void addToList(Collection<UserBinder> binders) {
        if (feedLayout != null) {
            feedLayout.updateBinders(binders);
        }
    }

    /**
     * Merges into the recent-binder adapter rather than replacing its contents.
     */
    @Override
    public void showPinned(List<UserBinder> binders) {
        feedAdapter.mergeBinders(binders);
    }

    /**
     * Takes these binders out of the recent-binder adapter.
     */
    @Override
    public void showUnread(List<UserBinder> binders) {
        feedAdapter.removeBinders(binders);
    }

    /**
     * Adds templates to the live-chat section, which onViewCreated always binds.
     */
    @Override
    public void appendBinderList(List<BinderTemplate> list) {
        acdLayout.addAcdItems(list);
    }

    @Override
    public void showMore(List<BinderFeed> feedItems) {
        if (feedLayout != null) {
            feedLayout.updateFeeds(feedItems);
        }
    }

    /**
     * A null or empty list hides the quick-link section. Otherwise the section is shown and its
     * data replaced.
     */
    @Override
    public void showMembers(List<WebApp> quickLinks) {
        if (quickLinkLayout != null) {
            if (quickLinks != null && !quickLinks.isEmpty()) {
                quickLinkLayout.setVisibility(View.VISIBLE);
                quickLinkLayout.setQuickLinksData(quickLinks);
            } else {
                quickLinkLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header button shows when member search is enabled or there are unread groups. The badge
     * shows myGroupCount, not unreadCount. The unread arrow and the default arrow swap so only one
     * is visible. A null or empty list hides the whole group section.
     */
    @Override
    public void showPage(List<UserBinder> groups, int unreadCount, int myGroupCount) {
        if (groups != null && !groups.isEmpty()) {
            groupSection.setVisibility(View.VISIBLE);
            groupAdapter.replaceBinders(groups);
            joinButtonArea.setVisibility(ClientInternal.isMemberSearchEnabled() || unreadCount > 0 ? View.VISIBLE : View.GONE);
            groupCountText.setText(ApplicationDelegate.getString(StringRes.seeAll));
            if (unreadCount > 0) {
                groupUnreadBadge.setVisibility(View.VISIBLE);
                groupUnreadBadge.setUnreadCount(myGroupCount);
                groupArrow.setVisibility(View.VISIBLE);
                flowArrow.setVisibility(View.GONE);
            } else {
                groupUnreadBadge.setVisibility(View.GONE);
                groupArrow.setVisibility(View.GONE);
                flowArrow.setVisibility(View.VISIBLE);
            }
        } else {
            groupSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUsers(List<Page> generalFeeds) {
        if (feedLayout != null) {
            feedLayout.showFeeds(generalFeeds);
        }
    }

    /**
     * An empty list hides the flow section. Otherwise the flows are set, and the "see all" row
     * with its badge shows only when hasMyFlow is true.
     */
    @Override
    public void showFiltered(List<UserBinder> flows, boolean hasMyFlow, int myFlowCount) {
        if (flows.isEmpty()) {
            flowCard.setVisibility(View.GONE);
        } else {
            flowCard.setVisibility(View.VISIBLE);
            flowAdapter.setBinders(flows);
            if (hasMyFlow) {
                teamSection.setVisibility(View.VISIBLE);
                flowUnreadBadge.setUnreadCount(myFlowCount);
            } else {
                teamSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showStates(List<WebApp> quicklinks) {
        if (quickLinkLayout != null) {
            quickLinkLayout.addQuickLinks(quicklinks);
        }
    }

    @Override
    public void showGroupList(List<Page> feeds) {
        if (feedLayout != null) {
            feedLayout.setMenuItems(feeds);
        }
    }

    @Override
    public void showGuests(List<WebApp> quickLinks) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateQuickLinks(quickLinks);
        }
    }

    /**
     * Shows the generic error message through ProgressHelper.
     */
    @Override
    public void hideLoading() {
        ProgressHelper.showMessage(getActivity(), ApplicationDelegate.getString(StringRes.errorMessage));
    }

    /**
     * In get-started mode with no team items and a total of 0 or less, the team parts are hidden,
     * the service-request tips are turned on, and the method returns before the broadcast. With
     * items, the team list, the intro card if it is allowed, and the counts are refreshed, and the
     * unread flag stays false. Outside get-started mode the team layout is hidden. The flag is
     * then true when unreadCount is positive or any item's binder has unread messages; items with
     * no binder are skipped.
     */
    @Override
    public void showTabs(List<MemberItem> teamItems, int totalCount, int unreadCount) {
        boolean hasUnreadMessage = false;
        if (shouldShowGetStarted()) {
            if (teamItems.isEmpty() && totalCount <= 0) { // show get started
                ongoingMeetLayout.setVisibility(View.GONE);
                meetsHeader.setVisibility(View.GONE);
                teamRecycler.setVisibility(View.GONE);
                introSpace.setVisibility(View.VISIBLE);
                introCard.setVisibility(View.GONE);
                srLayout.setShowGetStartTips(true);
                return;
            }
            srLayout.setShowGetStartTips(false);
            ongoingMeetLayout.setVisibility(View.VISIBLE);
            teamRecycler.setVisibility(View.VISIBLE);
            introSpace.setVisibility(View.VISIBLE);

            if (introCard.getVisibility() == View.GONE && shouldShowIntroCard()) {
                introCard.setVisibility(View.VISIBLE);
            }
            if (introCard.getVisibility() == View.VISIBLE) {
                updateOngoingMeetText(teamItems);
            }
            teamAdapter.setItems(teamItems);
            updateTeamCounts(totalCount, unreadCount);
        } else {
            ongoingMeetLayout.setVisibility(View.GONE);

            if (unreadCount > 0) {
                hasUnreadMessage = true;
            } else if (teamItems == null || teamItems.isEmpty()) {
                hasUnreadMessage = false;
            } else {
                for (MemberItem item : teamItems) {
                    UserBinder binder = item.getBinder();
                    if (binder == null) {
                        continue;
                    }
                    if (binder.getUnreadCount() > 0) {
                        hasUnreadMessage = true;
                    } else {
                        hasUnreadMessage = false;
                    }
                    if (hasUnreadMessage) {
                        break;
                    }
                }
            }
        }

        // notify user tab unread
        Intent intent = new Intent("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
        // Other screens listening on the local broadcast manager get a boolean flag, not a number.
        intent.putExtra("key_my_team_unread_count", hasUnreadMessage);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }


    @Override
    public void showEmpty() {
        ProgressHelper.showMessage(getActivity(), ApplicationDelegate.getString(StringRes.noticeMessage));
    }

    @Override
    public void dismiss() {
        AndroidUtils.showErrorMessage(getContext());
    }

    /**
     * The QR area shows only when show is true and a bitmap is given; otherwise it is hidden.
     */
    @Override
    public void showAvatar(Bitmap bitmap, boolean show) {
        boolean dropOn = show && bitmap != null;
        if (dropOn) {
            qrImageView.setImageBitmap(bitmap);
            qrContainer.setVisibility(View.VISIBLE);
        } else {
            qrContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSearchResults(List<BinderTemplate> templates) {
        if (acdLayout != null) {
            acdLayout.setACDData(templates);
        }
    }


    /**
     * Ignored until the client is ready. Status 1 closes the network snackbar, 2 shows it without
     * the spinner, and 3 shows it with the spinner. Any other value changes nothing.
     */
    @Override
    public void showCount(int status) {
        if (!MepClient.isReady()) {
            return;
        }
        switch (status) {
            case 1:
                dismissNetworkSnackbar();
                break;
            case 2:
                showNetworkError(false);
                break;
            case 3:
                showNetworkError(true);
                break;
        }
    }


    @Override
    public void replaceAll(Collection<UserBinder> collection) {
        if (srLayout != null) {
            srLayout.updateBinders(collection);
        }
    }


    /**
     * Once the view exists, the root view's context is returned. In embeddable mode that is the
     * themed wrapper, so dialogs and inflation opened from here use the org theme.
     */
    @Override
    public Context getContext() {
        if (rootView != null) {
            return rootView.getContext();
        }
        return super.getContext();
    }

    @Override
    public void setBinderList(List<BinderTemplate> binderList) {
        acdLayout.refreshList(binderList);
    }

    /**
     * Does nothing when groups or its signature list is null. An empty signature list hides the
     * header and container. Otherwise the summary layout is inflated again and replaces the old
     * one on each call. Approval and completed counts become text badges, set INVISIBLE at zero so
     * the row keeps its width. The item titles use the singular form only for a size of exactly 1,
     * so 0 reads as plural.
     */
    @Override
    public void showState(TransactionGroups groups) {
        if (groups != null) {
            if (null != groups.signatureTransactions) {
                if (groups.signatureTransactions.isEmpty()) {
                    transactionHeader.setVisibility(View.GONE);
                    transactionContainer.setVisibility(View.GONE);
                    return;
                } else {
                    transactionHeader.setVisibility(View.VISIBLE);
                    transactionContainer.setVisibility(View.VISIBLE);
                }
            } else {
                return;
            }

            View holder = LayoutInflater.from(requireContext()).inflate(LayoutRes.transactionSummary, null);
            transactionContainer.removeAllViews();
            transactionContainer.addView(holder);

            TextView mySignCount = holder.findViewById(ViewIds.signCount);
            TextView approveCount = holder.findViewById(ViewIds.approveCount);
            TextView mySignTitle = holder.findViewById(ViewIds.signTitle);
            TextView approveTitle = holder.findViewById(ViewIds.approveTitle);

            ExUnreadBadgeTextView signCountBadge = holder.findViewById(ViewIds.signBadge);
            ExUnreadBadgeTextView mySignBadge = holder.findViewById(ViewIds.approveBadge);
            TextView approvalCountBadge = holder.findViewById(ViewIds.approvalCount);
            TextView completedCountBadge = holder.findViewById(ViewIds.completedCount);

            // completed & approve count
            int approvalCount = groups.approvalCount;
            if (approvalCount > 0) {
                approvalCountBadge.setText(getString(StringRes.countBadge, approvalCount));
                approvalCountBadge.setVisibility(View.VISIBLE);
            } else {
                approvalCountBadge.setVisibility(View.INVISIBLE);
            }
            int completedCount = groups.completedCount;
            if (completedCount > 0) {
                completedCountBadge.setText(getString(StringRes.countBadge, completedCount));
                completedCountBadge.setVisibility(View.VISIBLE);
            } else {
                completedCountBadge.setVisibility(View.INVISIBLE);
            }

            signCountBadge.setUnreadCount(groups.signatureCount);
            mySignBadge.setUnreadCount(groups.transactionCount);
            mySignCount.setText(String.valueOf(groups.transactionItems.size()));
            approveCount.setText(String.valueOf(groups.approvalItems.size()));

            mySignTitle.setText(getString(groups.transactionItems.size() == 1 ? StringRes.itemSingular : StringRes.itemPlural));
            approveTitle.setText(getString(groups.approvalItems.size() == 1 ? StringRes.itemSingular : StringRes.itemPlural));
        }
    }

    @Override
    public void showShared(List<UserBinder> binders) {
        // Replaces the inbox section's binders.
        inboxLayout.setInboxBinders(binders);
    }

    /**
     * Opens the audio call screen with the peer and no meet item; a null peer is only logged.
     */
    @Override
    public void showRole(BoardUser peerUser) {
        if (peerUser == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserContactAdapter(peerUser));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    /**
     * Reloads the user's full name and asks the shared view model to refresh, which can fire
     * ongoingObserver.
     */
    @Override
    public void onRefresh() {
        nameText.setText(ActorNames.getFullName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        viewModel.onChanged();
    }

    /**
     * The "more" entry is recognised by identity with the adapter's sentinel object and opens the
     * subscriptions list; any other page opens its own detail screen.
     */
    @Override
    public void onFeedClick(Page generalFeed) {
        if (generalFeed == GeneralFeedsAdapter.moreItem) {
            startActivity(SubscriptionsActivity.createIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), generalFeed));
        }
    }

    /**
     * Writes the theme's accent color into static defaults of three widget classes. These are
     * shared by every instance of those classes in the process, not only the ones on this screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int accentColor = ThemeColors.getColor(requireContext(), ColorIds.accentColor, 0);
        PositionBadgeView.accentColor = accentColor;
        SvgImageElement.defaultColor = accentColor;
        SvgTextElement2.DEFAULT_COLOR = accentColor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 133: result of picking a meet from the calendar
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            // When a meet is already live, the user is sent back to it using the join flag, and
            // the meet picked in the calendar is not opened.
            Bundle meetArgs = data.getExtras();
            boolean join = data.getBooleanExtra("join_meer_flag", false);
            if (LiveMeetManager.isInMeet()) {
                MeetUtils.returnToMeet(join);
            } else {
                handleCalendarMeet(meetArgs, join);
            }
        }
    }

    /**
     * Dispatches by view id. The team and group "see all" buttons and the process card open
     * full-screen list fragments. The ongoing-meet card joins or shows the picker. Retry asks the
     * presenter to run failed transactions again and cancels the pending auto-close of the failure
     * snackbar. The QR button opens the browser.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.teamSeeAll) {
            UiUtils.showFragment(getActivity(),
                    Navigator.getActivityClass(8),
                    YourTeamFragment.class.getName(),
                    null, "YourTeamFragment");
        } else if (id == ViewIds.groupSeeAll) {
            UiUtils.showFragment(getActivity(),
                    Navigator.getActivityClass(8),
                    MemberSearchFragment.class.getName(),
                    null, MemberSearchFragment.TAG);
        } else if (id == ViewIds.ongoingMeetCard) {
            joinOngoingMeet();
        } else if (id == ViewIds.transactionLayout) {
            Intent intent = TransactionListActivity.newIntent(getActivity());
            getActivity().startActivity(intent);
        } else if (id == ViewIds.transactionRetry) {
            if (presenter != null) {
                ((BinderActionListener) presenter).retryTransactions();
                messageHandler.removeMessages(0);
            }
        } else if (id == ViewIds.qrButton) {
            BrowserHelper.openInBrowser(getActivity(), true);
        } else if (id == ViewIds.processCard) {
            UiUtils.showFragment(getActivity(),
                    Navigator.getActivityClass(8),
                    BinderListFragment.class.getName(),
                    null, BinderListFragment.class.getSimpleName()
            );
        } else if (id == ViewIds.leaveButton) {
            showLeaveDialog();
        }
    }

    /**
     * True once the intro card's "Got it" was tapped; saved and restored under
     * "intro_card_got_it".
     */
    private boolean introCardGotIt;

    /**
     * The presenter and adapters are created here, before any view exists, so onViewCreated can
     * hand them to the lists and attach the view. The view model comes from the activity's
     * provider, so it is shared with other fragments in the same activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        if (savedInstanceState != null) {
            introCardGotIt = savedInstanceState.getBoolean("intro_card_got_it");
        }

        presenter = new DashboardPresenter();
        presenter.initialize(null);
        teamAdapter = new ChatListAdapter(getActivity(),
                new ChatListAdapter.ChatItemListener() {
                    // The chat screen is opened from the permission callback. null is returned to
                    // satisfy the Kotlin Unit return type.
                    private Unit openChat(UserRelation contact, Boolean enabled) {
                        Intent intent = OpenChat.ChatActivity.createIntent(getActivity(), contact);
                        startActivity(intent);
                        return null;
                    }

                    @Override
                    public void onDetailsClick(UserBinder userBinder, UserRelation user) {
                        startAudioCall(userBinder, user);
                    }

                    @Override
                    public void onChatClick(UserRelation contact) {
                        MyProfileInteractorImpl.getInstance().checkPermission(enabled -> openChat(contact, enabled));
                    }
                }
                , ChatListAdapter.ListStyle.CARD);
        groupAdapter = new BinderListAdapter(getActivity());
        flowAdapter = new FlowListAdapter(getActivity());
        feedAdapter = new RecentBinderAdapter(getActivity(), this);
        // On tablets useGlobalLayout stays false, so the header just gets the primary theme color.
        if (!AndroidUtils.isTablet(getActivity())) {
            useGlobalLayout = !getResources().getBoolean(ResourceIdsMain.transparentHeader);
        }
        viewModel = new ViewModelProvider(getActivity()).get(BinderListViewModel.class);
    }

    /**
     * In embeddable mode the inflater is cloned with a wrapper carrying the org's theme, so the
     * dashboard keeps its branding inside a host activity with a different theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isEmbeddable()) {
            int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", theme);
            rootView = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), theme)).inflate(LayoutRes.dashboardFragment, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.dashboardFragment, container, false);
        }
        return rootView;
    }

    /**
     * Undoes the registrations from onViewCreated, so the flag callbacks and the observer no
     * longer touch views that are being destroyed. The pulse is cancelled before the reference is
     * dropped so its loop does not restart.
     */
    @Override
    public void onDestroyView() {
        ClientInternal.observeMeetFlag().removeOnPropertyChangedCallback(transactionListener);
        ClientInternal.observeInviteFlag().removeOnPropertyChangedCallback(transactionListener);
        viewModel.getVisibleBinders().removeObserver(ongoingObserver);
        if (useGlobalLayout && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        cancelPulseAnimation();
        pulseAnimator = null;
        super.onDestroyView();
    }

    /**
     * The presenter is told of the pause and then unsubscribed, mirroring the two calls in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (presenter != null) {
            ((BinderActionListener) presenter).onViewPaused();
            presenter.unsubscribe();
        }
    }

    /**
     * The greeting is refreshed on every resume. If ongoing meets are known, their card is redrawn
     * on the next main-loop turn, so the Join or Return subtitle reflects any meet joined or left
     * while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        versionText.setText(CommonUtils.getGreeting());
        if (presenter != null) {
            ((BinderActionListener) presenter).onViewResumed();
            presenter.subscribe();
        }

        BinderNotificationManager.getInstance().onDashboardResumed();

        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                refreshOngoingMeets();
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intro_card_got_it", introCardGotIt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");

        sectionContainer = view.findViewById(ViewIds.sectionContainer);
        versionText = view.findViewById(ViewIds.versionText);
        Context context = requireContext();
        int color = AndroidUtils.getSecondaryThemeColor(context, 0);
        versionText.setTextColor(color);
        // The greeting, name, welcome layout and header background all follow this one welcome
        // flag.
        boolean shouldShow = shouldShowWelcome();
        versionText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        nameText = view.findViewById(ViewIds.nameText);
        nameText.setTextColor(color);
        String name = ActorNames.getFullName(MyProfileInteractorImpl.getInstance().getCurrentUser());
        nameText.setText(name);

        welcomeView = view.findViewById(ViewIds.welcomeLayout);
        welcomeView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        heightView = view.findViewById(ViewIds.headerBackground);
        // In this mode the header's height is tracked and reported through heightListener.
        // Otherwise the header is only colored.
        if (useGlobalLayout) {
            heightView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            heightView.setBackgroundColor(AndroidUtils.getPrimaryThemeColor(requireContext(), 0));
        }

        heightView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        ongoingMeetCard = view.findViewById(ViewIds.ongoingMeetCard);
        ongoingMeetCard.setOnClickListener(this);
        ongoingMeetTitle = view.findViewById(ViewIds.ongoingMeetTitle);
        ongoingMeetSubtitle = view.findViewById(ViewIds.ongoingMeetSubtitle);
        meetingCard = view.findViewById(ViewIds.processCard);
        meetingCard.setOnClickListener(this);

        acdLayout = view.findViewById(ViewIds.acdLayout);
        // The live-chat section starts visible only when the org enables it.
        acdLayout.setVisibility(CoreManager.getInstance().getOrgManager().getOrgConfig().isAcdEnabled() ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);

        srLayout = view.findViewById(ViewIds.srLayout);

        inboxLayout = view.findViewById(ViewIds.inboxLayout);

        teamRecycler = view.findViewById(ViewIds.teamList);
        teamRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamRecycler.setAdapter(teamAdapter);
        // Hidden until showTabs decides whether the team list belongs on screen.
        teamRecycler.setVisibility(View.GONE);

        // Must run before showGroups or showTabs, because both read introCard.
        setupIntroCard(view);

        ongoingMeetLayout = view.findViewById(ViewIds.teamLayout);
        meetsHeader = view.findViewById(ViewIds.teamSeeAll);
        meetsHeader.setOnClickListener(this);
        meetsHeader.setVisibility(View.GONE);
        teamCountText = view.findViewById(ViewIds.teamCount);
        teamUnreadBadge = view.findViewById(ViewIds.teamUnreadBadge);
        spaceView = view.findViewById(ViewIds.teamSpace);
        teamTitle = view.findViewById(ViewIds.teamTitle);
        groupRecycler = view.findViewById(ViewIds.groupList);
        groupRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        groupRecycler.setAdapter(groupAdapter);
        joinButtonArea = view.findViewById(ViewIds.groupSeeAll);
        joinButtonArea.setOnClickListener(this);
        groupCountText = view.findViewById(ViewIds.groupCount);
        groupUnreadBadge = view.findViewById(ViewIds.groupUnreadBadge);
        groupSection = view.findViewById(ViewIds.groupLayout);
        groupTitle = view.findViewById(ViewIds.groupTitle);
        flowArrow = view.findViewById(ViewIds.groupArrowDefault);
        groupArrow = view.findViewById(ViewIds.groupArrowUnread);
        meetingSection = view.findViewById(ViewIds.meetingLayout);
        feedEmptyView = view.findViewById(ViewIds.recentEmpty);
        feedRecycler = view.findViewById(ViewIds.recentList);
        feedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        feedRecycler.setAdapter(feedAdapter);
        feedRecycler.setEmptyView(feedEmptyView);
        meetingTitle = view.findViewById(ViewIds.meetingTitle);
        meetingArrow = view.findViewById(ViewIds.meetingArrow);
        pulseView = view.findViewById(ViewIds.pulseView);

        view.findViewById(ViewIds.leaveButton).setOnClickListener(this);
        transactionContainer = view.findViewById(ViewIds.transactionLayout);
        transactionContainer.setOnClickListener(this);
        transactionHeader = view.findViewById(ViewIds.transactionHeader);

        flowCard = view.findViewById(ViewIds.flowLayout);
        flowRecycler = view.findViewById(ViewIds.flowList);
        flowRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        flowRecycler.setAdapter(flowAdapter);
        flowTitle = view.findViewById(ViewIds.flowTitle);
        teamSection = view.findViewById(ViewIds.flowSeeAll);
        teamSection.setOnClickListener((view1) -> {
            openBinderList(view1);
        });
        flowUnreadBadge = view.findViewById(ViewIds.flowUnreadBadge);

        // The flow and group sections start hidden and appear only when their data arrives.
        flowCard.setVisibility(View.GONE);

        groupSection.setVisibility(View.GONE);
        joinButtonArea.setVisibility(View.GONE);

        qrView = view.findViewById(ViewIds.qrButton);
        BrowserHelper.loadLogo(qrView, ApplicationDelegate.getAppContext());
        qrView.setOnClickListener(this);
        // The QR button is hidden when app settings ask for it.
        qrView.setVisibility(AppSettings.getInstance().isQrEntryHidden() ? View.GONE : View.VISIBLE);

        quickLinkLayout = view.findViewById(ViewIds.quickLinkLayout);
        quickLinkLayout.setOnActionClickListener(this);

        feedLayout = view.findViewById(ViewIds.feedLayout);
        feedLayout.setListener(this);
        introSpace = view.findViewById(ViewIds.introSpace);
        qrImageView = view.findViewById(ViewIds.qrImage);
        qrContainer = view.findViewById(ViewIds.qrContainer);

        // processLayout and meetingCard are bound to the same processCard view.
        processLayout = view.findViewById(ViewIds.processCard);
        processText = view.findViewById(ViewIds.processText);
        processErrorRow = view.findViewById(ViewIds.processErrorRow);
        processErrorText = view.findViewById(ViewIds.processErrorText);

        // Meetings count as enabled when there is no meet config. The section still needs the org
        // to allow scheduling.
        boolean isMeetEnabled = true;
        if (CoreManager.getInstance().getMeetConfig() != null) {
            isMeetEnabled = CoreManager.getInstance().getMeetConfig().isMeetEnabled();
        }

        boolean meetAllowedForOrg = CoreManager.getInstance().getOrgManager().getOrgConfig().canScheduleMeet();

        if (meetingSection != null) {
            meetingSection.setVisibility(isMeetEnabled && meetAllowedForOrg ? View.VISIBLE : View.GONE);
        }

        // Attached only after every field above is bound, so presenter callbacks that arrive right
        // away find their views.
        if (presenter != null) {
            ((BinderActionListener) presenter).attachView(this);
        }

        ClientInternal.observeMeetFlag().addOnPropertyChangedCallback(transactionListener);
        ClientInternal.observeInviteFlag().addOnPropertyChangedCallback(transactionListener);

        // Bound to the view's lifecycle owner, so LiveData also stops delivering when the view is
        // destroyed.
        viewModel.getVisibleBinders().observe(getViewLifecycleOwner(), ongoingObserver);
    }

    /**
     * The "more" entry is matched by identity and opens the full quick-link list. Any other item
     * goes to the client's action handler, and nothing happens when no handler is registered.
     */
    @Override
    public void onContactClick(WebApp webApp) {
        if (webApp == ContactAdapter.moreItem) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.showFragment(getContext(),
                    Navigator.getActivityClass(8),
                    QuickLinkListFragment.class.getName(),
                    null, "QuickLinkListFragment");
        } else {
            Log.d(TAG, "onItemClick: click item -> {}", webApp);
            ClientInternal.ChatActionHandler handler = ClientInternal.getActionHandler();
            if (handler != null) {
                handler.onAction(null, null, webApp, null);
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setHeightListener(HeightListener listener) {
        heightListener = listener;
    }

    @Override
    public void removeFromList(Collection<UserBinder> binders) {
        if (quickLinkLayout != null) {
            quickLinkLayout.removeBinders(binders);
        }
    }

    /**
     * Opens the meet details for a tapped recent binder.
     */
    @Override
    public void onBinderClicked(UserBinder binder) {
        MeetUtils.openMeetDetails(getActivity(), this, binder, false);
    }

    @Override
    public void showFavorites(List<UserBinder> data) {
        // Replaces the recent-binder adapter's contents.
        feedAdapter.setBinders(data);
    }

    @Override
    public void showAdded(Collection<UserBinder> collection) {
        if (srLayout != null) {
            srLayout.removeBinders(collection);
        }
    }

    @Override
    public void refreshBinderList(List<BinderTemplate> list) {
        // Takes templates out of the live-chat section.
        acdLayout.removeAcdItems(list);
    }

    /**
     * msg is not used; the live meet screen is opened with empty arguments.
     */
    @Override
    public void showError(String msg) {
        final Bundle args = new Bundle();
        Navigator.openLiveMeetMode2Default(getContext(), args);
    }
}
