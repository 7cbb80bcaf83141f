/*
 * Collects a new contact's name, email or phone on one ViewPager page and turns it into an
 * invitation, then decides where the user goes next. Input lives in the activity-scoped
 * UserProvisionViewModel; property and LiveData observers registered in onCreate rebuild or
 * re-enable the toolbar's Invite and Next items as that input changes. Pressing Invite runs
 * sendInvitation, and the model's send state then drives stateObserver: a progress view while
 * sending, an error dialog with retry on failure, and on success a delayed step that opens a
 * direct conversation, shows a confirm dialog or closes. Closing posts an EventBus result and a
 * local "action_close_activity" broadcast that every running instance, this one included, finishes
 * on. The static factories each set the extras that onCreate reads into the mode flags.
 */
package com.belrazo.mepsdk.provision;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import analytics.AnalyticsTracker;
import app.ApplicationDelegate;
import app.chatmodel.AsyncResult;
import app.feed.model.ActionResult;
import app.ui2.ActionTextView;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.MepClient;
import app.resources.ResourceIdsC;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.DefaultTeamProfile;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import theme.ThemeColors;
import dialog.AlertDialogBuilder;

public class SendInvitationActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private final static String TAG = "SendInvitationActivity";

    /**
     * Intent extra keys; onCreate reads each of them once into the mode flags below or into the
     * view model.
     */
    private final static String ARG_IS_FROM_DIRECT_CONVERSATION = "is_from_direct_conversation";
    private final static String ARG_IS_FROM_GROUP_CONVERSATION = "is_from_group_conversation";
    private final static String ARG_INVITE_INTERNAL_USER = "invite_internal_user";
    private final static String ARG_OPEN_PROFILE = "open_profile";
    private final static String ARG_OPEN_RELATION_CHAT = "open_relation_chat";
    private final static String ARG_INVITE_FROM_SEND_INVITE = "invite_from_send_invite";
    private final static String ARG_EMAIL_OFF = "extra_email_off";


    /**
     * Replaced on each direct-conversation attempt and detached and cleaned up in onDestroy, so at
     * most one presenter holds a view at a time.
     */
    private UserProfileContract.UserProfilePresenter mChatPresenter;


    private boolean mIsFromDirectConversation;
    private boolean mIsFromGroupConversation;
    private boolean mIsInviteInternal;
    private boolean mOpenProfile;
    private boolean mOpenRelationChat;
    private boolean mIsInviteFromSendInvite;

    /**
     * Created on the thread that builds the activity; it runs the 100 ms delayed success step, and
     * onDestroy drops whatever it still has pending.
     */
    private Handler mHandler = new Handler();

    private ViewPager mViewPager;
    private UserProvisionViewModel mModel;

    private InvitationPagerAdapter mPagerAdapter;
    private AlertDialog mDialog;

    /**
     * Both stay null until onCreateOptionsMenu has run, which is why every use checks them first.
     */
    private MenuItem mNextMenu;
    private MenuItem mSendInvitationMenu;

    /**
     * The invite item loses its custom button when onSuccess or a matched member sets its action
     * view to null. In that case invalidateOptionsMenu lets onCreateOptionsMenu attach a fresh
     * button, and that call comes back here with the button present. Otherwise both the button and
     * the Next item follow isSubmittable.
     */
    private void updateMenuState() {
        // check whether the whole menu needs to be rebuilt
        if (mSendInvitationMenu != null && mSendInvitationMenu.isVisible() &&
                mSendInvitationMenu.getActionView() == null) {
            invalidateOptionsMenu();
        } else {
            boolean enabled = isInviteEnabled();
            // update menu state
            if (mSendInvitationMenu != null && mSendInvitationMenu.isVisible() &&
                    mSendInvitationMenu.getActionView() != null) {
                mSendInvitationMenu.getActionView().setEnabled(enabled);
            }

            if (mNextMenu != null && mNextMenu.isVisible()) {
                mNextMenu.setEnabled(enabled);
                // The span covers the whole title, so Next is drawn in the enabled or the disabled
                // theme color to match its enabled flag.
                SpannableString spanString = new SpannableString(ApplicationDelegate.getStringById(StringRes
                        .next));
                spanString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(this,
                        enabled ? ColorIds.color_enabled : ColorIds.color_disabled, 0)), 0, spanString.length(), 0);
                mNextMenu.setTitle(spanString);
            }
        }
    }

    public static Intent createInternalUserIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK; the other factories below repeat this check.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_INVITE_INTERNAL_USER, true);
        return intent;
    }

    /**
     * Handler for the confirm dialog's neutral "close" button.
     */
    private void onCloseDialogPositive(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        closeActivity();
    }

    private void notifyContactAdded() {
        Log.d(TAG, "notifyContactAdded: ");
        String email = mModel.getEmail().get();
        String e164PhoneNumber = mModel.getE164PhoneNumber();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(email)) {
            bundle.putBoolean("extra_arg_is_email", true);
            bundle.putString("extra_arg_contacts_key", email);
        } else {
            bundle.putBoolean("extra_arg_is_email", false);
            bundle.putString("extra_arg_contacts_key", e164PhoneNumber);
        }
        ActionResult taskResult = new ActionResult(205);
        taskResult.setExtras(bundle);
        EventBus.getDefault().post(taskResult);
    }

    /**
     * The email-off extra is written only when hideEmail is true; onCreate reads a missing extra
     * as false.
     */
    public static Intent createOpenProfileIntent(Context context, boolean hideEmail) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_OPEN_PROFILE, true);
        if (hideEmail) {
            intent.putExtra(ARG_EMAIL_OFF, true);
        }
        return intent;
    }

    /**
     * isInvite is stored under the internal-user key, so it decides between the internal and the
     * client invite path. The search text is only attached when it is non-empty.
     */
    public static Intent createFromDirectConversationIntent(Context context, boolean isInvite, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_IS_FROM_DIRECT_CONVERSATION, true);
        intent.putExtra(ARG_INVITE_INTERNAL_USER, isInvite);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * The chat screen is started before closeActivity finishes this one, so the user lands on the
     * new chat.
     */
    private void onCreateChatClicked(DialogInterface dialogInterface, int i) {
        startCreateChatActivity();
        closeActivity();
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * A null contact is logged and ignored. Otherwise a DefaultTeamProfile presenter is created
     * for the contact, given the anonymous view below, and loadRelatedUsers starts its work, whose
     * results come back only through those view callbacks.
     */
    private void createDirectConversation(User2 contact) {
        if (contact == null) {
            Log.w(TAG, "createDirectConversation: invalid peer!");
            return;
        }

        // The previous presenter is cleaned up first so that only one presenter is ever attached
        // to a view.
        if (mChatPresenter != null) {
            mChatPresenter.cleanup();
            mChatPresenter = null;
        }
        mChatPresenter = new DefaultTeamProfile();

        mChatPresenter.initialize(contact);
        mChatPresenter.attachView(new UserProfileContract.UserProfileView() {
            @Override
            public void openChatScreen(String workspaceId) {
                Log.d(TAG, "openWorkspace: workspaceId={}", workspaceId);
                MepClient.openChat(workspaceId, 0L, null);
            }

            @Override
            public void showToast(String errorMsg) {
                Log.e(TAG, "showError: errorMsg={}", errorMsg);
            }

            @Override
            public void showChatError(int errorCode, String reason) {
                // Error code 100 picks the alternate simple dialog; every other code gets the
                // default one.
                if(errorCode == 100) {
                    AndroidUtils.showSimpleDialogAlt(SendInvitationActivity.this);
                } else {
                    AndroidUtils.showSimpleDialog(SendInvitationActivity.this);
                }
            }

            // The end of the presenter's progress also ends this screen, because closeActivity
            // notifies listeners and finishes.
            @Override
            public void hideProgress() {
                SendInvitationActivity.this.hideProgress();
                closeActivity();
            }

            // The callbacks from here to the end of the view are left empty, so those events have
            // no effect on this screen.
            @Override
            public void showProgress() {

            }
            @Override
            public void showLoading() {

            }

            @Override
            public void hideLoading() {

            }

            @Override
            public void refreshUserView(User2 user) {

            }

            @Override
            public void setCallButtonVisible(boolean visible) {

            }

            @Override
            public void onPresenceChanged() {

            }

            @Override
            public void startExternalCall(String videoCallUrl, UserBinder userBinder, User2 user) {

            }

            @Override
            public void showRelatedUsers(List<UserBinder> users) {

            }

            @Override
            public void onMeetCreated(User2 contact) {
            }

            @Override
            public void onRelationRemoved() {

            }
        });
        mChatPresenter.loadRelatedUsers();
    }

    private void onContactChanged(Phonenumber.PhoneNumber phoneNumber) {
        updateMenuState();
    }

    private void onCanInviteChanged(Boolean canInvite) {
        updateMenuState();
    }

    /**
     * Kept in fields so that onDestroy can remove exactly the instances onCreate registered.
     */
    private Observer<Phonenumber.PhoneNumber> peerObserver = phoneNumber -> onContactChanged(phoneNumber);
    private Observer<Boolean> canInviteObserver = canInvite -> onCanInviteChanged(canInvite);
    private Observer<UserBinder> workspaceObserver = userBinder -> openBlankWorkspace(userBinder);

    /**
     * Order matters: the EventBus result goes out first, the internal-success broadcast only for
     * internal invites, and then the close broadcast. mCloseReceiver is still registered, so the
     * close broadcast also reaches this activity and any other running instance, each of which
     * finishes.
     */
    private void closeActivity() {
        Log.d(TAG, "onClose: ");
        // notify that a contact was added
        notifyContactAdded();
        Log.d(TAG, "onClose: mIsFromDirectConversation={}, mIsFromGroupConversation={}, mIsInviteInternal={}",
                mIsFromDirectConversation, mIsFromGroupConversation, mIsInviteInternal);
        if (mIsInviteInternal) {
            Intent broadIntent = new Intent("action_invite_internal_user_success");
            LocalBroadcastManager.getInstance(SendInvitationActivity.this).sendBroadcast(broadIntent);
        }
        Intent closeIntent = new Intent("action_close_activity");
        LocalBroadcastManager.getInstance(SendInvitationActivity.this)
                .sendBroadcast(closeIntent);
        finish();
    }

    public static Intent createInviteFromSendInviteIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_INVITE_INTERNAL_USER, true);
        intent.putExtra(ARG_INVITE_FROM_SEND_INVITE, true);
        return intent;
    }

    /**
     * Holds exactly one page, the InputUserInfoFragment built in the constructor; the list is
     * never changed afterwards.
     */
    public class InvitationPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public InvitationPagerAdapter(FragmentManager fm, UserRelation userRelation, String initText) {
            super(fm);
            // The first argument is true only when no existing relation was passed in the intent.
            fragments.add(InputUserInfoFragment.newInstance(
                    userRelation == null, mIsInviteInternal, mIsInviteFromSendInvite,initText));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

    private void parseSearchText(String text) {
        Log.d(TAG, "parseSearchText: searchText={}", text);
        if (text.indexOf('@') != -1) {
            mModel.getEmail().set(text.trim());
        } else {
            mModel.getName().set(text.trim());
        }
    }

    /**
     * Called whenever createdUserBinder emits; a null binder is ignored.
     */
    private void openBlankWorkspace(UserBinder binder) {
        if (binder != null) {
            Log.d(TAG, "onChanged: opening blank workspace...");
            (new OpenChat(SendInvitationActivity.this, null)).openChat(binder);
        }
    }

    // create direct conversation with external contact
    private void createDirectConversationWithClient() {
        Log.d(TAG, "createDirectConversationWithClient: ");
        // Uses the relation the view model recorded as created by the successful invite.
        User2 contact = mModel.getCreatedRelation();
        createDirectConversation(contact);
    }

    // send invitation
    private void sendInvitation(boolean isInvite) {
        UiUtils.hideActivityKeyboard(SendInvitationActivity.this);
        String name = mModel.getName().get();
        // A name longer than the max_name_length resource posts a FAILED result with code 4096 to
        // channelResult and stops before anything is submitted.
        if (name != null && name.length() > getResources().getInteger(ResourceIdsC.max_name_length)) {
            mModel.channelResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED,
                    4096, null));
            return;
        }
        // Analytics is recorded only when isInvite is true, so retries from the error dialog and
        // automatic submits from contactsObserver send no event; the label depends on whether a
        // group conversation launched this screen.
        if (mIsInviteInternal) {
            if (isInvite) {
                AnalyticsTracker.getInstance().trackEvent("invite_internal_modal",
                        mIsFromGroupConversation ? "add_internal" : "send_invitation");
            }
            mModel.submitInternalInvite();
        } else {
            if (isInvite) {
                AnalyticsTracker.getInstance().trackEvent("invite_client_modal",
                        mIsFromGroupConversation ? "add_client" : "send_invitation");
            }
            mModel.submitInvite();
        }
    }

    // create direct conversation with internal user
    private void createDirectConversationWithInternal() {
        // The email lookup takes precedence over the phone lookup. When both are empty, nothing
        // happens: no progress is shown and the activity stays open.
        Log.d(TAG, "createDirectConversationWithInternal: ");
        String email = mModel.getEmail().get();
        String e164PhoneNumber = mModel.getE164PhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            showProgress();
            // The member found goes on to createDirectConversation, which closes the screen once
            // the presenter hides its progress; a failed lookup hides the progress and closes
            // right away.
            mModel.findByEmailAddress2(email, new Callback<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    createDirectConversation(bizGroupMember);
                }

                @Override
                public void onError3(int errorCode, String message) {
                    hideProgress();
                    closeActivity();
                }
            });
        } else if(!TextUtils.isEmpty(e164PhoneNumber)){
            showProgress();
            mModel.findByPhoneNumber2(e164PhoneNumber, new Callback<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    createDirectConversation(bizGroupMember);
                }

                @Override
                public void onError3(int errorCode, String message) {
                    hideProgress();
                    closeActivity();
                }
            });
        }

    }

    public static Intent createRelationChatIntent(Context context, boolean hideEmail) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The email-off extra is written only when hideEmail is true.
        intent.putExtra(ARG_OPEN_RELATION_CHAT, true);
        if (hideEmail) {
            intent.putExtra(ARG_EMAIL_OFF, true);
        }
        return intent;
    }

    private void startCreateChatActivity() {
        // Wraps the single created relation in a list, which is the form
        // CreateChatActivity.createIntent takes.
        UserRelation relation = mModel.getCreatedRelation();

        List<ContactInfo> contactInfoList = new ArrayList<>();
        contactInfoList.add(new ContactInfo(relation));

        startActivity(CreateChatActivity.createIntent(this, contactInfoList));
    }

    public static Intent createFromGroupConversationIntent(Context context, boolean isInvite, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Marks the group-conversation mode, which makes the toolbar button read "Add", turns off
        // the blank workflow, and makes success notify listeners and finish.
        intent.putExtra(ARG_IS_FROM_GROUP_CONVERSATION, true);
        intent.putExtra(ARG_INVITE_INTERNAL_USER, isInvite);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * Exactly one of the relation-chat and open-profile extras is written, alongside the
     * from-send-invite flag. The internal-user extra is not written, so onCreate reads it as
     * false.
     */
    public static Intent createSendInviteIntent(Context context, boolean openRelationChat) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (openRelationChat) {
            intent.putExtra(ARG_OPEN_RELATION_CHAT, true);
        } else {
            intent.putExtra(ARG_OPEN_PROFILE, true);
        }
        intent.putExtra(ARG_INVITE_FROM_SEND_INVITE, true);
        return intent;
    }

    /**
     * The pager has only one page, so these page callbacks are left empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The progress action view is dropped first, then the success routing runs 100 ms later.
     * onDestroy clears that pending runnable, and onSuccessDelayed also returns early if the
     * activity is finishing.
     */
    private void onSuccess() {
        mSendInvitationMenu.setActionView(null);
        mHandler.postDelayed(() -> onSuccessDelayed(), 100);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * When the contact changed since it was last checked, this only rechecks it, and the user has
     * to press Next again. Otherwise the name length is validated as in sendInvitation, the full
     * name is split with ActorNames, and CreateSocialChannelActivity receives either the phone
     * numbers with a null email, or the email with null phone numbers, depending on
     * getUsePhoneNumber.
     */
    private void onNextMenuClicked() {
        if (mModel.isContactChanged()) {
            mModel.recheckContact();
        } else {
            UiUtils.hideActivityKeyboard(SendInvitationActivity.this);
            String name = mModel.getName().get();
            if (name != null && name.length() > getResources()
                    .getInteger(ResourceIdsC.max_name_length)) {
                mModel.channelResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED,
                        4096, null));
                return;
            }

            String firstName = ActorNames.getFirstName(mModel.getName().get());
            String lastName = ActorNames.getLastName(mModel.getName().get());
            if (mModel.getUsePhoneNumber().getValue()) {
                startActivity(
                        CreateSocialChannelActivity.createIntent(SendInvitationActivity.this,
                                name, firstName, lastName, null, mModel.getE164PhoneNumber(), mModel.getFormattedPhoneNumber(), mOpenProfile));
            } else {
                startActivity(
                        CreateSocialChannelActivity.createIntent(SendInvitationActivity.this,
                                name, firstName, lastName, mModel.getEmail().get(), null, null, mOpenProfile));
            }
        }
    }

    /**
     * Scoped to this activity, so the same model survives configuration changes and is the
     * instance stateObserver looks up again.
     */
    private UserProvisionViewModel obtainViewModel() {
        return new ViewModelProvider(this)
                .get(UserProvisionViewModel.class);
    }

    /**
     * The dialog's negative button opens a direct conversation with the relation created by the
     * invite.
     */
    private void onCreateDirectConversationNegative(DialogInterface dialogInterface, int i) {
        User2 contact = mModel.getCreatedRelation();
        createDirectConversation(contact);
    }

    /**
     * Registered on name, email, forward text, matched member and invite-enabled. A matched-member
     * change with a member present drops the button and grays out and disables the invite item.
     * With no member it submits straight away via sendInvitation(false), so no analytics event is
     * sent. Any other property rebuilds the menu so its enabled state is computed again.
     */
    private Observable.OnPropertyChangedCallback contactsObserver = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observer, int i) {
            if (observer == mModel.getMatchedMember()) {
                if(mModel.getMatchedMember().get() != null) {
                    Log.i(TAG, "email or phone name user exist");
                    if(mSendInvitationMenu != null && mSendInvitationMenu.isVisible()) {
                        mSendInvitationMenu.setActionView(null);
                        mSendInvitationMenu.setEnabled(false);
                        SpannableString spanString = new SpannableString(mSendInvitationMenu.getTitle());
                        spanString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(
                                SendInvitationActivity.this, ColorIds.color_disabled, 0)), 0, spanString.length(), 0);
                        mSendInvitationMenu.setTitle(spanString);
                    }
                } else {
                    sendInvitation(false);
                }
            } else {
                invalidateOptionsMenu();
            }
        }
    };

    private Observable.OnPropertyChangedCallback stateObserver = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observer, int i) {
            // The ViewModelProvider returns the same activity-scoped instance as mModel.
            UserProvisionViewModel.InviteState state = (UserProvisionViewModel.InviteState)
                    new ViewModelProvider(SendInvitationActivity.this)
                    .get(UserProvisionViewModel.class)
                    .getSendState().get();
            // SENDING swaps the invite button for a progress view, and any state other than the
            // three handled here is ignored.
            if(state == UserProvisionViewModel.InviteState.SENDING) {
                mSendInvitationMenu.setActionView(LayoutRes.menu_action_progress);
            } else if(state == UserProvisionViewModel.InviteState.SUCCESS) {
                onSuccess();
            } else if(state == UserProvisionViewModel.InviteState.FAILED) {
                showErrorDialog();
            }
        }
    };

    private void showErrorDialog() {
        // The menu is rebuilt first so the Invite button replaces the progress view left from
        // SENDING.
        invalidateOptionsMenu();
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        // Error code 3000 gets its own title and message; every other code shares the generic
        // pair.
        if (mModel.getErrorCode() == 3000) {
            builder.setTitle(StringRes.invite_failed_3000_title).setMessage(StringRes.invite_failed_3000_message);
        } else {
            builder.setTitle(StringRes.invite_failed_title).setMessage(StringRes.invite_failed_message);
        }
        // Retry comes back through onDialogResult, which matches on the "dialog_error"
        // tag.
        builder.setPositiveButton(StringRes.retry, this)
                .setNegativeButton(StringRes.cancel);
        showDialog(builder.create(), "dialog_error");
    }

    /**
     * The custom action view does not trigger the menu callback by itself, so its click is
     * forwarded to share the menu item's path.
     */
    private void onInviteMenuClicked(View v) {
        onOptionsItemSelected(mSendInvitationMenu);
    }

    private boolean isInviteEnabled() {
        return mModel.isSubmittable();
    }

    /**
     * Any local "action_close_activity" broadcast, including the one closeActivity sends, finishes
     * this instance.
     */
    private BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_send_invitation);

        IntentFilter filter = new IntentFilter("action_close_activity");
        // Registered before anything else so that a close broadcast from another instance is
        // honored from the start; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, filter);

        // set up view model
        mModel = obtainViewModel();
        // The callbacks go on before the intent is parsed, so the name and email set from it below
        // already trigger contactsObserver.
        mModel.getName().addOnPropertyChangedCallback(contactsObserver);
        mModel.getEmail().addOnPropertyChangedCallback(contactsObserver);
        mModel.getForwardText().addOnPropertyChangedCallback(contactsObserver);
        mModel.getSendState().addOnPropertyChangedCallback(stateObserver);
        mModel.getMatchedMember().addOnPropertyChangedCallback(contactsObserver);
        // These LiveData observers are bound to this lifecycle, whereas the Observable callbacks
        // above must be removed by hand in onDestroy.
        mModel.getPhoneNumber().observe(this, peerObserver);
        mModel.getUsePhoneNumber().observe(this, canInviteObserver);
        mModel.getInviteEnabled().addOnPropertyChangedCallback(contactsObserver);
        mModel.createdUserBinder.observe(this, workspaceObserver);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((View v) -> onNavigationClick(v));

        // set up view pager
        mViewPager = super.findViewById(ViewIds.view_pager);
        mViewPager.addOnPageChangeListener(this);

        UserRelation userRelation = null;
        String initSearchText = null;
        Intent intent = getIntent();
        if(intent != null) {
            initSearchText = getIntent().getStringExtra("search_text");
            // An extra that unwraps to a UserRelationVO prefills the name and email, and the
            // search text is then not parsed; only when no such relation is present does a
            // non-empty search text fill a field.
            Object obj = org.parceler.Parcels.unwrap(getIntent().getParcelableExtra("relation"));
            if (obj instanceof UserRelationVO) {
                userRelation = ((UserRelationVO) obj).toUserRelation();

                String name = userRelation.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    mModel.getName().set(name);
                }
                String email = userRelation.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    mModel.getEmail().set(email);
                }
            } else if (!TextUtils.isEmpty(initSearchText)) {
                parseSearchText(initSearchText);
            }
            // When both extras are present, only the relation-chat one is read and mOpenProfile
            // stays false.
            if(getIntent().hasExtra(ARG_OPEN_RELATION_CHAT)) {
                mOpenRelationChat = getIntent().getBooleanExtra(ARG_OPEN_RELATION_CHAT, false);
            } else if(getIntent().hasExtra(ARG_OPEN_PROFILE)) {
                mOpenProfile = getIntent().getBooleanExtra(ARG_OPEN_PROFILE, false);
            }
            mIsInviteInternal = getIntent().getBooleanExtra(ARG_INVITE_INTERNAL_USER, false);
            mIsInviteFromSendInvite = getIntent().getBooleanExtra(ARG_INVITE_FROM_SEND_INVITE, false);
            mIsFromDirectConversation = getIntent().getBooleanExtra(ARG_IS_FROM_DIRECT_CONVERSATION, false);
            mIsFromGroupConversation = getIntent().getBooleanExtra(ARG_IS_FROM_GROUP_CONVERSATION, false);
            // The blank workflow is on only for a group client that launched neither a group
            // conversation nor an internal invite; with it on, success simply finishes the
            // activity.
            mModel.setCreateBlankWorkflowEnabled(!mIsFromGroupConversation && !mIsInviteInternal &&
                    ClientInternal.isGroupClient());
            boolean hideEmail = getIntent().getBooleanExtra(ARG_EMAIL_OFF, false);
            mModel.setEmailOff(hideEmail);
            mModel.setInviteContactOnly(getIntent().getBooleanExtra("invite_contact_only", false));
            Log.d(TAG, "onCreate: mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                    mIsFromDirectConversation, mIsFromGroupConversation);
        }

        // Called even with null, so the model always learns whether an existing relation applies.
        mModel.setExistingRelation(userRelation);

        // The send-invite flag wins over the internal flag. For example, send-invite false with
        // internal true gives the internal-invite title.
        String title = mIsInviteFromSendInvite
                ? getString(StringRes.send_invite_title)
                : getString(mIsInviteInternal ? StringRes.invite_internal_title : StringRes.invite_client_title);
        getSupportActionBar().setTitle(title);

        // Built after the flags are read, because the page's fragment is created with
        // mIsInviteInternal and mIsInviteFromSendInvite.
        mPagerAdapter = new InvitationPagerAdapter(getSupportFragmentManager(), userRelation, initSearchText);
        mViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_send_invitation, menu);
        mSendInvitationMenu = menu.findItem(ViewIds.menu_send_invitation);
        mNextMenu = menu.findItem(ViewIds.menu_next);

        // The invite item is always shown with a fresh ActionTextView. Because that action view is
        // present, updateMenuState takes its enable branch and does not invalidate the menu again.
        mSendInvitationMenu.setVisible(true);
        ActionTextView createButton = new ActionTextView(this);
        if (mIsFromGroupConversation) {
            createButton.setText(getString(StringRes.add));
        } else {
            createButton.setText(getString(StringRes.invite));
        }
        createButton.setOnClickListener(this::onInviteMenuClicked);
        mSendInvitationMenu.setActionView(createButton);
        updateMenuState();
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Pending callbacks are dropped first so that onSuccessDelayed cannot run against a
        // torn-down activity.
        mHandler.removeCallbacksAndMessages(null);
        // Removes the same callback and observer instances that onCreate registered, including the
        // lifecycle-bound ones.
        mModel.getName().removeOnPropertyChangedCallback(contactsObserver);
        mModel.getEmail().removeOnPropertyChangedCallback(contactsObserver);
        mModel.getForwardText().removeOnPropertyChangedCallback(contactsObserver);
        mModel.getSendState().removeOnPropertyChangedCallback(stateObserver);
        mModel.getMatchedMember().removeOnPropertyChangedCallback(contactsObserver);
        mModel.getInviteEnabled().removeOnPropertyChangedCallback(contactsObserver);
        mModel.getUsePhoneNumber().removeObserver(canInviteObserver);
        mModel.getPhoneNumber().removeObserver(peerObserver);
        mModel.createdUserBinder.removeObserver(workspaceObserver);
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        LocalBroadcastManager.getInstance(SendInvitationActivity.this)
                .unregisterReceiver(mCloseReceiver);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The view is detached before cleanup so the presenter cannot call back into this finished
        // activity.
        if (mChatPresenter != null) {
            mChatPresenter.detachView();
            mChatPresenter.cleanup();
            mChatPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        if(viewId == ViewIds.menu_send_invitation) {
            sendInvitation(true);
        } else if(viewId == ViewIds.menu_next) {
            onNextMenuClicked();
        }
        // Every item, including the toolbar's up button, still goes on to the base handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        if ("dialog_error".equals(tag)) {
            // Retry resubmits with isInvite false, so the retry sends no second analytics event.
            sendInvitation(false);
        }
    }

    private void showConfirmDialog() {
        User2 contact = mModel.getCreatedRelation();
        AlertDialogBuilder builder = new AlertDialogBuilder(SendInvitationActivity.this);
        // The dialog cannot be cancelled, so the user has to choose between creating a chat, a
        // direct conversation or closing; a missing contact shows an empty name in the message.
        mDialog = builder.setTitle(
                StringRes.create_conversation_title)
                .setMessage(getString(
                        StringRes.create_conversation_message, contact != null ?
                                contact.getDisplayName() : ""))
                .setPositiveButton(StringRes.create_chat, this::onCreateChatClicked)
                .setNegativeButton(StringRes.direct_conversation, this::onCreateDirectConversationNegative)
                .setNeutralButton(StringRes.close, this::onCloseDialogPositive)
                .setCancelable(false).create();
        mDialog.show();
    }

    /**
     * The checks run in this order. The blank workflow only finishes, with no EventBus post or
     * close broadcast. A direct-conversation launch closes when isMeetAvailable is false and
     * otherwise opens an internal or client conversation. A group launch notifies listeners and
     * finishes. An internal invite closes. Otherwise the confirm dialog shows if isMeetAvailable
     * is true, else the activity closes.
     */
    private void onSuccessDelayed() {
        if (isFinishing()) {
            return;
        }
        Log.d(TAG, "onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                mIsInviteInternal, mIsFromDirectConversation, mIsFromGroupConversation);

        if(mModel.isCreateBlankWorkflowEnabled()) {
            Log.d(TAG, "onSuccess: create blank workspace");
            finish();
            return;
        }

        if (mIsFromDirectConversation) {
            if(!ClientInternal.isMeetAvailable()) {
                closeActivity();
                return;
            }
            if (mIsInviteInternal) {
                createDirectConversationWithInternal();
            } else {
                createDirectConversationWithClient();
            }
        } else if (mIsFromGroupConversation) {
            // This path posts the EventBus result but sends no close broadcast, so other instances
            // stay open.
            notifyContactAdded();
            finish();
        } else if(mIsInviteInternal) {
            closeActivity();
        } else if (ClientInternal.isMeetAvailable()) {
            // show dialog to confirm whether to create a direct conversation
            showConfirmDialog();
        } else {
            closeActivity();
        }
    }
}
