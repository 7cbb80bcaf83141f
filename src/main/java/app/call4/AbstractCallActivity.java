package app.call4;

import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.push.BinderNotificationManager;
import app.resources.MepClient;
import app.resources.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.call.presenter.CallPresenter;
import app.call.presenter.CallView;
import app.call.presenter.CallViewRegistry;
import kotlin.Unit;
import app.ui.BaseActivity;
import app.ui.Presenter;
import core.ResourceUtil;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiConfig;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.call.CallUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActivityStack;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;
import com.bumptech.glide.Glide;
import com.skyfishjy.library.RippleBackground;

import mehdi.sakout.fancybuttons.FancyButton;

@SuppressWarnings("deprecation")
public abstract class AbstractCallActivity extends BaseActivity implements CallView, View.OnClickListener {
    private static final String TAG = "a";
    private Vibrator vibrator;
    private ImageView mLogoView;
    private Space mDetailSpace;
    protected View mRootView;
    private Button mQuickReplyButton;
    protected TextView mBrandNameView;
    protected Space mBrandNameSpace;
    private MXAvatarImageView mAvatarView;
    private TextView mNameView;
    private TextView mDetailView;
    private MediaPlayer player;
    protected CallPresenter callSession;
    private TextView mMeetLabelView;
    private TextView mDeclineLabelView;
    private FancyButton mDeclineButton;
    private FancyButton mAcceptButton;
    private RippleBackground rippleBackground;
    private boolean mActive = true;
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                AbstractCallActivity.this.close();
            }
        }
    };

    private void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        manager.cancel(4112);
        try {
            // The meet id doubles as the notification id
            manager.cancel(Integer.parseInt(getMeetId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private boolean onQuickReplyClick(MenuItem item) {
        int itemId = item.getItemId();
        showNotice(itemId == R.id.quick_reply_one ? getString(R.string.quick_reply_one_text)
                : itemId == R.id.quick_reply_two ? getString(R.string.quick_reply_two_text)
                : itemId == R.id.quick_reply_three ? getString(R.string.quick_reply_three_text) : "",
                itemId == R.id.quick_reply_custom);
        return false;
    }

    private void updateCallerDetail(User2 caller) {
        String detail = CallUtil.buildCallerDetail(caller, isDetailEnabled(), callSession.getCallerDetail(caller),
                callSession.getCallerExtraDetail(caller));
        if (TextUtils.isEmpty(detail)) {
            if (mDetailView != null) {
                mDetailView.setVisibility(View.GONE);
            }
            if (mDetailSpace != null) {
                mDetailSpace.setVisibility(View.GONE);
            }
        } else {
            if (mDetailView != null) {
                mDetailView.setVisibility(View.VISIBLE);
                mDetailView.setText(detail);
            }
            if (mDetailSpace != null) {
                mDetailSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showQuickReplyMenu(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenuInflater().inflate(R.menu.menu_quick_reply, menu.getMenu());
        menu.setOnMenuItemClickListener(item -> onQuickReplyClick(item));
        menu.show();
    }

    private boolean hasCallerDetail() {
        User2 caller = getBinder();
        boolean hasDetail = false;
        if (caller != null && !isPrivacyPushEnabled()) {
            User2 currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (currentUser.isInternalUser() && CallUtil.isDetailHiddenForInternal(caller)
                    || currentUser.isClientUser() && CallUtil.isDetailHiddenForClient(caller)) {
                return false;
            }
            if (!TextUtils.isEmpty(caller.getSubtitle())) {
                return false;
            }
            if (CallUtil.isTitleVisible() && !TextUtils.isEmpty(caller.getTitle()) || !TextUtils.isEmpty(caller.getCompany())
                    || !TextUtils.isEmpty(PhoneNumberFormatter.formatPhoneNumber(caller.getPhone())) || !TextUtils.isEmpty(caller.getEmail())
                    || !TextUtils.isEmpty(PhoneNumberFormatter.formatPhoneNumber(caller.getWorkPhone()))) {
                hasDetail = true;
            }
        }
        return hasDetail;
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(128);
    }

    public static Intent createIntent(Context context, String userId, String meetId) {
        Intent intent = new Intent(context, Navigator.getActivityClass(TextUtils.isEmpty(meetId) ? 5 : 22));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(userId)) {
            intent.putExtra("user_id", userId);
        }
        return intent;
    }

    private boolean shouldShowQuickReply(boolean hasOneOnOneChat) {
        if (!CoreManager.getInstance().getUserManager().getOrgConfig().isQuickReplyAllowed()) {
            return false;
        }
        if (isBusy()) {
            return false;
        }
        if (isMeeting()) {
            return false;
        }
        if (hasOneOnOneChat) {
            return true;
        }
        if (MeetFeatureConfig.isQuickReplyEnabled()) {
            if (!canReplyToCaller()) {
                return false;
            }
            UserRole role = MyProfileInteractorImpl.getInstance().getBinderStatus();
            return role != null && role.canStartChat();
        }
        return false;
    }

    private Unit openChat(UserRelation chat, Boolean granted) {
        startActivity(OpenChat.ChatActivity.createIntent(this, chat));
        return null;
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void enableButtons() {
        if (mDeclineButton != null) {
            mDeclineButton.setBackgroundColor(ResourceUtil.getColor(R.color.decline_button));
            mDeclineButton.setIconResource(R.drawable.ic_decline);
            mDeclineButton.setEnabled(true);
        }
        if (mDeclineLabelView != null) {
            if (!isMeeting() && !isGroupCall()) {
                mDeclineLabelView.setText(R.string.decline_call);
            } else {
                mDeclineLabelView.setText(R.string.decline_invite);
            }
        }
        if (mAcceptButton != null) {
            mAcceptButton.setEnabled(true);
        }
    }

    private void updateQuickReplyButton() {
        checkOneOneChat(new Callback<Boolean>() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "hasOneOneChat errorCode={}, message={}", Integer.valueOf(code), message);
            }

            @Override
            public void onCompleted(Boolean result) {
                boolean hasChat = result;
                mQuickReplyButton.setVisibility(shouldShowQuickReply(hasChat) ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static void navigateToMeet(Context context) {
        Log.d(TAG, "navigateToMeet: ");
        Navigator.openLiveMeetMode2Default(context, null);
        ActivityStack.getInstance().finishActivity(WaitingRoomActivity.class);
    }

    private void handleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // keep screen on, allow lock while screen on
            getWindow().addFlags(129);
        }
        // fullscreen, show when locked, turn screen on, dismiss keyguard
        getWindow().addFlags(6816768);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_incoming_call);
        mRootView = findViewById(R.id.call_root);
        mActive = true;
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenOffReceiver, filter);
        MediaPlayer ringtone = MediaPlayer.create(this, R.raw.ringtone);
        player = ringtone;
        if (ringtone != null) {
            ringtone.setLooping(true);
        }
        vibrator = (Vibrator) getSystemService("vibrator");
        rippleBackground = findViewById(R.id.ripple_background);
        mLogoView = findViewById(R.id.iv_logo);
        mNameView = findViewById(R.id.tv_caller_name);
        mDetailView = findViewById(R.id.tv_caller_detail);
        mDetailSpace = findViewById(R.id.space_caller_detail);
        mMeetLabelView = findViewById(R.id.tv_meet_invite);
        mQuickReplyButton = findViewById(R.id.btn_quick_reply);
        mQuickReplyButton.setVisibility(View.GONE);
        mQuickReplyButton.setOnClickListener(this);
        mDeclineButton = findViewById(R.id.btn_decline);
        mDeclineButton.setOnClickListener(this);
        mDeclineButton.setEnabled(false);
        Drawable drawable = ResourceUtil.getDrawable(R.drawable.ic_decline_initial);
        drawable.setColorFilter(new LightingColorFilter(-16777216, -1));
        mDeclineButton.setIconResource(drawable);
        mAcceptButton = findViewById(R.id.btn_accept);
        mAcceptButton.setBackgroundColor(ResourceUtil.getColor(R.color.accept_button));
        mAcceptButton.setOnClickListener(this);
        mAcceptButton.setEnabled(false);
        mAvatarView = findViewById(R.id.iv_avatar);
        mDeclineLabelView = findViewById(R.id.tv_decline);
        mBrandNameView = findViewById(R.id.tv_brand_name);
        mBrandNameView.setVisibility(View.VISIBLE);
        mBrandNameSpace = findViewById(R.id.space_brand_name);
        if (isMeeting()) {
            enableButtons();
            mMeetLabelView.setVisibility(View.VISIBLE);
            mAvatarView.setVisibility(View.GONE);
            mLogoView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(getMeetTopic())) {
                mNameView.setText(R.string.meet_default_title);
            } else if (isPrivacyPushEnabled()) {
                Log.i(TAG, "onNewIntent: privacy push enabled");
                mNameView.setText(R.string.private_notification_title);
            } else {
                mNameView.setText(getMeetTopic());
            }
        } else {
            enableButtons();
            mMeetLabelView.setVisibility(View.GONE);
            User2 caller = getBinder();
            if (UiConfig.isLogoMode(this)) {
                mLogoView.setVisibility(View.VISIBLE);
                mAvatarView.setVisibility(View.GONE);
            } else {
                mLogoView.setVisibility(View.GONE);
                mAvatarView.setVisibility(View.VISIBLE);
                mAvatarView.setBorderWidth(2);
                if (caller == null) {
                    mAvatarView.setAvatarPictureResource(R.drawable.ic_avatar_default);
                } else {
                    String avatarPath = AvatarHelper.getAvatar(caller);
                    mAvatarView.setAvatarPictureWithInitials(avatarPath, ActorNames.buildInitials(caller.getFirstName(), caller.getLastName()));
                }
            }
            if (caller != null && !TextUtils.isEmpty(caller.getDisplayName())) {
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    mNameView.setText(R.string.private_notification_title);
                } else {
                    mNameView.setText(caller.getDisplayName());
                }
                mNameView.setVisibility(View.VISIBLE);
            } else {
                mNameView.setVisibility(View.GONE);
            }
            if (caller != null && !isPrivacyPushEnabled()) {
                updateCallerDetail(caller);
            }
        }
        if (intent != null && intent.getBooleanExtra("auto_accept", false)) {
            joinMeet(mAcceptButton);
        }
        updateQuickReplyButton();
    }

    @Override
    public void onLeaveMessage() {
        finish();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.belrazo.action.call_leave_message"));
    }

    @Override
    public void setBrandName(String name) {
        Log.d(TAG, "setBrandName: name={}", name);
        if (!TextUtils.isEmpty(name) && UiConfig.isLogoMode(this) && !hasCallerDetail()) {
            mBrandNameView.setText(name);
            mBrandNameView.setVisibility(View.VISIBLE);
            mBrandNameSpace.setVisibility(View.VISIBLE);
        } else {
            mBrandNameView.setVisibility(View.GONE);
            mBrandNameSpace.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallCanceled() {
        close();
    }

    public void close() {
        super.finish();
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void openBinder(UserBinder binder) {
        MepClient.openChat(binder.getBinderId(), 0L, null);
    }

    @Override
    public void navigateToChat(UserRelation chat) {
        MyProfileInteractorImpl.getInstance().checkPermission(granted -> openChat(chat, granted));
    }

    @Override
    public void finish() {
        mActive = false;
        ((NotificationManager) getSystemService("notification")).cancel(4112);
        super.finish();
    }

    @Override
    public void joinMeet() {
        navigateToMeet(this);
        close();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_accept) {
            joinMeet(view);
            BinderNotificationManager.getInstance().cancelBinderNotifications(getMeetId());
        } else if (id == R.id.btn_decline) {
            startCall(view);
            BinderNotificationManager.getInstance().cancelBinderNotifications(getMeetId());
        } else if (id == R.id.btn_quick_reply) {
            showQuickReplyMenu(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallViewRegistry.getInstance().setView(null);
        unregisterReceiver(mScreenOffReceiver);
        cancelNotifications();
        if (player != null) {
            player.release();
            player = null;
        }
        Presenter presenter = callSession;
        if (presenter != null) {
            presenter.cleanup();
            callSession = null;
        }
        Glide.with(getApplicationContext()).clear(mAvatarView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CallPresenter presenter = callSession;
        if (presenter != null) {
            presenter.onViewDetached();
        }
    }

    // Back and home keys are swallowed while the call screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseScreenOn();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (UiConfig.isVibrationEnabled(this) && vibrator.hasVibrator()) {
            long[] pattern = {0L, 1000L, 1000L};
            vibrator.vibrate(pattern, 0);
        }
        if (UiConfig.isRingtoneEnabled(this) && !LiveMeetManager.isMeetInProgress()) {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        }
    }

    protected void showSessionExpired(Activity activity, String userId) {
        Log.d(TAG, "showSessionExpired: activity={}, userId={}", activity, userId);
        if (activity == null) {
            Log.w(TAG, "showSessionExpired: invalid context!");
            return;
        }
        Intent intent = new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET");
        intent.setClass(this, Navigator.getActivityClass(24));
        intent.putExtra("meetId", getMeetId());
        intent.putExtra("userId", userId);
        CallUtil.launch(intent);
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        close();
    }

    protected boolean isDetailEnabled() {
        CallPresenter presenter = callSession;
        return presenter != null && presenter.isDetailEnabled();
    }

    protected abstract void joinMeet(View view);

    protected abstract void checkOneOneChat(Callback<Boolean> callback);

    protected abstract String getMeetTopic();

    @Override
    public void updateTopic(String topic) {}

    protected abstract void showNotice(String message, boolean custom);

    protected abstract String getMeetId();

    protected boolean isPrivacyPushEnabled() {
        return false;
    }

    @Override
    public void showProgress() {}

    @Override
    public void hideProgress() {}

    protected abstract void startCall(View view);

    protected abstract User2 getBinder();

    protected abstract boolean isBusy();

    protected boolean isGroupCall() {
        return false;
    }

    protected abstract boolean isMeeting();

    @Override
    public void onCallUpdated(CallRecord call) {}

    protected abstract boolean canReplyToCaller();
}
