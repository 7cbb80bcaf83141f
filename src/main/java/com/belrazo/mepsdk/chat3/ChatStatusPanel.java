/*
 * Drives the chat routing status banner. bind looks up its views and wires the click handlers,
 * then updateStatus picks one transitTo method from the entity's routing status code. Each
 * transitTo method sets the icon, title, message and which buttons show. Clicks reach the host
 * only through StatusListener, as a routing status request or the bot command, and the host's new
 * state comes back through updateStatus. A main-thread handler refreshes the office-hour status
 * into app state every 5 seconds until unbind, and group updates call refreshRouting.
 */
package com.belrazo.mepsdk.chat3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.chat.OfficeHoursActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.leavemessage.LeaveMessageFragment;
import app.resources.ClientInternal;
import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

public class ChatStatusPanel implements GroupObject.GroupListener {
    /**
     * Package-visible so that StatusCallback can log under the same tag.
     */
    static final String TAG = "a";

    /**
     * The action beside the title. When its acd_action_button tag holds "end_chat", a click opens
     * a confirmation dialog instead of sending a status request.
     */
    private MaterialButton primaryButton;

    /**
     * The same action placed below the title. adjustActionButtons copies the primary's text and
     * tag into it and shows it only when the title is ellipsized; it shares actionClickListener.
     */
    private MaterialButton secondaryButton;

    private TextView titleView;

    private TextView messageView;

    private MaterialButton officeHoursButton;

    private MaterialButton leaveMessageButton;

    private MaterialButton botButton;

    private MaterialButton closeButton;

    private ImageView statusIcon;

    private Activity activity;

    /**
     * The entity from the last updateStatus call, null until then. Every action and bot click does
     * nothing while it is null, and so does refreshRouting.
     */
    private BinderEntity binderEntity;
    /**
     * Set by bind. StatusCallback calls it without a null check, which relies on onAssignClick
     * having seen it non-null.
     */
    StatusListener listener;
    /**
     * Set from outside through setBusy and cleared by most transitions. In transitToCloseTimeout a
     * true value picks the plain closed view over the leave-message prompt.
     */
    private boolean busy;
    /**
     * True for 500 ms after an action click, so a double tap sends a single routing request.
     */
    private boolean clickLocked;

    // Polls the session status every 5 seconds while the panel is bound
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Message 100 is the only one handled. Each run reads the office-hour status
            // asynchronously, stores the result in app state and queues itself again 5000 ms
            // later. One chain runs from bind until unbind empties the queue; errors are only
            // logged.
            if (message.what == 100) {
                CoreManager.getInstance().getUserManager().readOfficeHourStatus(new com.belrazo.binder.model.interactor.Callback<Integer>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(ChatStatusPanel.TAG, "errorCode={},message={}", Integer.valueOf(errorCode), errorMessage);
                    }

                    @Override
                    public void onSuccess(Integer status) {
                        ApplicationDelegate.getInstance().getState().setOfficeHourStatus(status);
                    }
                });
                Handler handler = ChatStatusPanel.this.handler;
                handler.sendEmptyMessageDelayed(100, 5000L);
            }
        }
    };
    /**
     * Status from the previous updateStatus call; it is only read for logging.
     */
    private long lastStatus = 0;
    /**
     * Set when the panel is constructed and never reset by bind. transitToCloseTimeout measures
     * its first-second window from here.
     */
    private long createdTime = System.currentTimeMillis();

    /**
     * True once the bot command succeeded in this binding. It is cleared by bind and by any
     * guarded action click, and while it is set the close-timeout and office-closed states skip
     * the bot offer.
     */
    boolean botStarted = false;
    /**
     * Shared by both action buttons. With the "end_chat" tag it only opens the dialog, without
     * taking the click lock; otherwise it turns the current status into a requested one.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        private void unblockClicks() {
            ChatStatusPanel.this.clickLocked = false;
        }

        @Override
        public void onClick(View view) {
            long status;
            if ("end_chat".equals((String) view.getTag(ViewIds.acd_action_button))) {
                ChatStatusPanel.this.showEndChatDialog();
                return;
            }
            if (ChatStatusPanel.this.listener != null && ChatStatusPanel.this.binderEntity != null && !ChatStatusPanel.this.clickLocked) {
                ChatStatusPanel.this.clickLocked = true;
                // The unlock runs on the same handler, so unbind's removeCallbacksAndMessages can
                // drop it; bind therefore clears clickLocked itself.
                ChatStatusPanel.this.handler.postDelayed(() -> unblockClicks(), 500L);
                ChatStatusPanel.this.botStarted = false;
                // Maps the current routing status to the status requested by the click
                if (ChatStatusPanel.this.binderEntity.getAcdSrStatus() != 10 && ChatStatusPanel.this.binderEntity.getAcdSrStatus() != 20) {
                    // Worked through: status 10 or 20 requests 40, 40 or 50 requests 10, 70
                    // requests 40, and any other code, such as 0 or 12, requests 0.
                    status = (ChatStatusPanel.this.binderEntity.getAcdSrStatus() == 40 || ChatStatusPanel.this.binderEntity.getAcdSrStatus() == 50) ? 10L : ChatStatusPanel.this.binderEntity.getAcdSrStatus() == 70 ? 40L : 0L;
                } else {
                    status = 40;
                }
                ChatStatusPanel.this.listener.setRoutingStatus(status);
            }
        }
    };
    /**
     * Separate 500 ms lock for the bot button, so a bot tap is not blocked by a recent action tap.
     */
    private boolean botClickLocked = false;

    /**
     * setRoutingStatus asks the host to move the session to a status code. executeCommand runs the
     * bot button's command and reports to the given callback.
     */
    interface StatusListener {
        void executeCommand(Callback<Void> callback);

        void setRoutingStatus(long status);
    }

    private void showEndChatDialog() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this.activity);
        SpannableString spannableString = new SpannableString(ApplicationDelegate.getStringById(StringRes.end_chat_confirm));
        // The span covers the whole label, so the positive button text is drawn entirely in the
        // confirm colour; cancel has no listener and only dismisses.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.activity, ColorRes.end_chat_confirm_text)), 0, spannableString.length(), 0);
        alertDialogBuilder.setTitle(StringRes.end_chat_dialog_title).setPositiveButton(spannableString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ChatStatusPanel.this.onEndChatConfirmed(dialogInterface, which);
            }
        }).setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.show();
    }

    private void onEndChatConfirmed(DialogInterface dialogInterface, int which) {
        // Clearing the tag first makes performClick go past the dialog branch to the status
        // request. From status 20 or 70 that asks for 40, unless the click lock is still set.
        this.primaryButton.setTag(ViewIds.acd_action_button, null);
        this.primaryButton.performClick();
    }

    private boolean isChannelClosed() {
        // True only when the entity's routing channel resolves to a template that has a bot.
        // binderEntity must already be set. The closed, close-timeout and office-closed
        // transitions show the bot offer when this is true.
        BinderTemplate template = ChannelUtil.getChannelById(this.binderEntity.getRoutingChannel());
        return template != null && template.hasBot();
    }

    /**
     * Hides the message, both action buttons and both footer buttons and shows only the bot
     * button; busy is left unchanged.
     */
    private void transitToBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");
        Drawable background = this.statusIcon.getBackground();
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_closed);
        // Multiplying by black zeroes the drawable's own colour and the add term leaves a flat
        // fill of the resource colour. Every transition tints the background this way except
        // transitToOpened, and updateStatus then lowers its alpha.
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_closed)));
        this.titleView.setText(StringRes.acd_bot_available);
        this.primaryButton.setVisibility(View.GONE);
        this.secondaryButton.setVisibility(View.GONE);
        this.botButton.setVisibility(View.VISIBLE);
    }

    private void transitToBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable background = this.statusIcon.getBackground();
        this.busy = false;
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_connected);
        this.statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_connected)));
        this.titleView.setText(StringRes.acd_bot_in_progress);
        this.primaryButton.setOnClickListener(this.actionClickListener);
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(StringRes.end_chat);
        // This tag routes the next end-chat click through showEndChatDialog; adjustActionButtons
        // copies it to the lower button when the title is too long.
        this.primaryButton.setTag(ViewIds.acd_action_button, "end_chat");
        this.botButton.setVisibility(View.GONE);
    }

    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        // The close-timeout view appears unless the channel has a bot and no bot was started in
        // this binding; in that case the bot offer is shown instead.
        if (this.botStarted || !isChannelClosed()) {
            long elapsed = System.currentTimeMillis() - this.createdTime;
            Drawable background = this.statusIcon.getBackground();
            // While busy, or within 1000 ms of construction (for example elapsed 400), the plain
            // closed view is shown and busy is cleared. Otherwise the leave-message prompt
            // appears.
            if (this.busy || elapsed < 1000) {
                this.messageView.setVisibility(View.GONE);
                this.leaveMessageButton.setVisibility(View.GONE);
                this.closeButton.setVisibility(View.GONE);
                this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_closed);
                background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_closed)));
                this.titleView.setText(StringRes.acd_closed);
                this.primaryButton.setVisibility(View.GONE);
                this.secondaryButton.setVisibility(View.GONE);
                this.busy = false;
            } else {
                // Assumes a current group exists; its disable flag decides both the leave-message
                // button and the close button's label.
                GroupObject currentGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();
                this.messageView.setVisibility(View.VISIBLE);
                this.leaveMessageButton.setVisibility(currentGroup.isDisableAcdLeaveMessage() ? View.GONE : View.VISIBLE);
                this.closeButton.setVisibility(View.VISIBLE);
                String closeLabel = currentGroup.isDisableAcdLeaveMessage() ? this.closeButton.getResources().getString(StringRes.acd_close_timeout_action_alt).toUpperCase() : this.closeButton.getResources().getString(StringRes.acd_close_timeout_action);
                this.closeButton.setText(closeLabel);
                this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_timeout);
                this.statusIcon.clearColorFilter();
                background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_timeout)));
                this.titleView.setText(StringRes.acd_close_timeout);
                // The group's own prompt is used when it is non-empty; otherwise one of two string
                // resources is chosen by the same disable flag.
                String promptLeaveMessage = currentGroup.getPromptLeaveMessage();
                TextView textView = this.messageView;
                if (TextUtils.isEmpty(promptLeaveMessage)) {
                    promptLeaveMessage = currentGroup.isDisableAcdLeaveMessage() ? this.messageView.getContext().getString(StringRes.acd_leave_message_disabled_prompt) : this.messageView.getContext().getString(StringRes.acd_leave_message_prompt);
                }
                textView.setText(promptLeaveMessage);
                this.primaryButton.setVisibility(View.GONE);
                this.secondaryButton.setVisibility(View.GONE);
                // The retry text is set while the button stays hidden, so it shows only if a later
                // state makes the button visible without setting its own text.
                this.primaryButton.setText(StringRes.acd_retry);
            }
            // Drops any "end_chat" tag left from a connected state, so a later click is not taken
            // as an end-chat request.
            this.primaryButton.setTag(ViewIds.acd_action_button, null);
            this.botButton.setVisibility(View.GONE);
            return;
        }
        transitToBotAvailable();
    }

    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        // A channel with a bot always shows the bot offer here, whatever botStarted says, unlike
        // the timeout and office-closed paths.
        if (isChannelClosed()) {
            transitToBotAvailable();
            return;
        }
        Drawable background = this.statusIcon.getBackground();
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_closed);
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_closed)));
        this.titleView.setText(StringRes.acd_closed);
        this.primaryButton.setVisibility(View.GONE);
        this.secondaryButton.setVisibility(View.GONE);
        this.botButton.setVisibility(View.GONE);
    }

    /**
     * Shows the connected state with an end-chat primary button; its click is confirmed by dialog
     * before status 40 is requested.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable background = this.statusIcon.getBackground();
        this.busy = false;
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_connected);
        this.statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_connected)));
        this.titleView.setText(StringRes.acd_connected);
        this.primaryButton.setOnClickListener(this.actionClickListener);
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(StringRes.end_chat);
        this.primaryButton.setTag(ViewIds.acd_action_button, "end_chat");
        this.botButton.setVisibility(View.GONE);
    }

    /**
     * Replaces the primary listener with onPrimaryClick. It stays until transitToOpened,
     * transitToConnected, transitToBotInProgress or bind puts actionClickListener back.
     */
    private void transitToRetry() {
        Drawable background = this.statusIcon.getBackground();
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_timeout);
        this.statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_timeout)));
        this.titleView.setText(StringRes.acd_retry_title);
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(StringRes.acd_retry);
        this.primaryButton.setTag(ViewIds.acd_action_button, null);
        this.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatStatusPanel.this.onPrimaryClick(view);
            }
        });
        this.botButton.setVisibility(View.GONE);
    }

    /**
     * updateStatus hides the office-hours button before every transition, so this is the only
     * state that shows it. The leave-message button follows the group's disable flag.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (this.botStarted || !isChannelClosed()) {
            Drawable background = this.statusIcon.getBackground();
            this.messageView.setVisibility(View.GONE);
            this.leaveMessageButton.setVisibility(CoreManager.getInstance().getUserManager().getCurrentGroup().isDisableAcdLeaveMessage() ? View.GONE : View.VISIBLE);
            this.closeButton.setVisibility(View.GONE);
            TextView textView = this.officeHoursButton;
            textView.setText(StringRes.office_hours);
            textView.setVisibility(View.VISIBLE);
            this.titleView.setText(StringRes.acd_office_closed);
            this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_office_closed);
            this.statusIcon.clearColorFilter();
            background.setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor("#1f767680")));
            this.primaryButton.setVisibility(View.GONE);
            this.secondaryButton.setVisibility(View.GONE);
            this.botButton.setVisibility(View.GONE);
            return;
        }
        transitToBotAvailable();
    }

    /**
     * Shows the message and the close button, whose click requests status 40. The close button
     * keeps whatever label it had last.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable background = this.statusIcon.getBackground();
        this.busy = false;
        this.messageView.setVisibility(View.VISIBLE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.VISIBLE);
        this.primaryButton.setVisibility(View.GONE);
        this.secondaryButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(ResourceIdsMain.ic_acd_open_timeout);
        this.statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ApplicationDelegate.getColor2(ColorRes.acd_open_timeout)));
        this.titleView.setText(StringRes.acd_open_timeout);
        this.messageView.setText(StringRes.acd_open_timeout_message);
        this.botButton.setVisibility(View.GONE);
    }

    /**
     * Waiting state. The primary becomes a cancel button that goes through actionClickListener, so
     * from status 10 a click requests 40.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable background = this.statusIcon.getBackground();
        this.busy = false;
        this.messageView.setVisibility(View.GONE);
        this.leaveMessageButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        // Glide loads the animated icon asynchronously into statusIcon, replacing any image
        // resource set by earlier states.
        Glide.with(this.activity).asGif().load(ResourceIdsMain.ic_acd_waiting).into(this.statusIcon);
        this.statusIcon.clearColorFilter();
        // Unlike the other states, SRC mode fills the background with the fixed colour directly
        // instead of using a LightingColorFilter.
        background.setColorFilter(Color.parseColor("#F2D9CC"), PorterDuff.Mode.SRC);
        this.titleView.setText(StringRes.acd_waiting);
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(StringRes.acd_cancel_request);
        this.primaryButton.setTag(ViewIds.acd_action_button, null);
        this.primaryButton.setOnClickListener(this.actionClickListener);
        this.botButton.setVisibility(View.GONE);
    }

    // Moves the action button below the title when the title gets ellipsized, and back when it fits
    private void adjustActionButtons() {
        // Runs from a post after updateStatus, so the title has been laid out with its new text
        // before it is measured.
        if (this.primaryButton.getVisibility() == View.VISIBLE) {
            if (!fitsWithoutEllipsis(this.titleView)) {
                this.primaryButton.setVisibility(View.GONE);
                this.secondaryButton.setText(this.primaryButton.getText());
                // The tag moves along with the text, so an end-chat action keeps its confirmation
                // step on the lower button too.
                this.secondaryButton.setTag(ViewIds.acd_action_button, this.primaryButton.getTag(ViewIds.acd_action_button));
                this.secondaryButton.setVisibility(View.VISIBLE);
            } else {
                this.secondaryButton.setTag(ViewIds.acd_action_button, null);
                this.secondaryButton.setVisibility(View.GONE);
            }
        } else if (this.secondaryButton.getVisibility() == View.VISIBLE && fitsWithoutEllipsis(this.titleView)) {
            this.primaryButton.setVisibility(View.VISIBLE);
            this.secondaryButton.setTag(ViewIds.acd_action_button, null);
            this.secondaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static, and uses the listener captured in bind rather than the field. It always requests 40,
     * whether or not an entity is set.
     */
    private static void onEndBotSession(StatusListener statusListener, View view) {
        if (statusListener != null) {
            statusListener.setRoutingStatus(40L);
        }
    }

    /**
     * Attached only by transitToRetry. Status 50 requests 12, and every other status requests 10.
     */
    private void onPrimaryClick(View view) {
        StatusListener statusListener = this.listener;
        if (statusListener != null && this.binderEntity != null) {
            if (statusListener != null && this.binderEntity != null && this.binderEntity.getAcdSrStatus() == 50) {
                this.listener.setRoutingStatus(12L);
                return;
            }
            this.listener.setRoutingStatus(10L);
        }
    }

    /**
     * Opens the leave-message screen for the entity's routing channel; binderEntity must already
     * be set when the button is clicked.
     */
    private void openChannelInfo(View view) {
        Bundle bundle = new Bundle();
        bundle.putLong("channelId", this.binderEntity.getRoutingChannel());
        UiUtils.startStackActivityWithArg(this.activity, Navigator.getActivityClass(8), LeaveMessageFragment.class.getName(), bundle, LeaveMessageFragment.class.getSimpleName());
    }

    private void openOfficeHours(View view) {
        Activity activity = this.activity;
        if (activity != null) {
            Intent newIntent = OfficeHoursActivity.newIntent(activity);
            newIntent.putExtra("channelId", this.binderEntity.getRoutingChannel());
            this.activity.startActivity(newIntent);
        }
    }

    private void onAssignClick(View view) {
        // Runs the bot command through the host. StatusCallback then sets botStarted and requests
        // status 70.
        if (this.listener != null && this.binderEntity != null && !this.botClickLocked) {
            this.botClickLocked = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatStatusPanel.this.unlockBotClick();
                }
            }, 500L);
            this.listener.executeCommand(new StatusCallback(this));
        }
    }

    /**
     * Must run before updateStatus, because the transitions use the views found here inside the
     * given container. It also makes the container visible.
     */
    public void bind(Activity activity, View view, final StatusListener statusListener) {
        this.activity = activity;
        this.listener = statusListener;
        view.setVisibility(View.VISIBLE);
        this.statusIcon = view.findViewById(ViewIds.acd_status_icon);
        this.titleView = view.findViewById(ViewIds.acd_status_title);
        this.primaryButton = view.findViewById(ViewIds.acd_action_button);
        this.secondaryButton = view.findViewById(ViewIds.acd_action_button_below);
        this.messageView = view.findViewById(ViewIds.acd_status_message);
        this.leaveMessageButton = view.findViewById(ViewIds.acd_leave_message_button);
        this.closeButton = view.findViewById(ViewIds.acd_close_button);
        this.leaveMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ChatStatusPanel.this.openChannelInfo(clickedView);
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ChatStatusPanel.onEndBotSession(statusListener, clickedView);
            }
        });
        this.primaryButton.setOnClickListener(this.actionClickListener);
        this.secondaryButton.setOnClickListener(this.actionClickListener);
        this.officeHoursButton = view.findViewById(ViewIds.acd_office_hours_button);
        this.officeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ChatStatusPanel.this.openOfficeHours(clickedView);
            }
        });
        this.botButton = view.findViewById(ViewIds.acd_bot_button);
        this.botButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ChatStatusPanel.this.onAssignClick(clickedView);
            }
        });
        // unbind's removeCallbacksAndMessages may have dropped pending unlock runnables, so both
        // locks are cleared here, and botStarted is reset for the new binding.
        this.botClickLocked = false;
        this.clickLocked = false;
        this.botStarted = false;
        // Starts the 5-second office-hour refresh chain described at the handler.
        this.handler.sendEmptyMessageDelayed(100, 5000L);
        // Group updates then call refreshRouting; registerListener is the call that removes this
        // listener again.
        CoreManager.getInstance().getUserManager().getCurrentGroup().addListener(this);
    }

    public void unbind() {
        // Stops the refresh chain and any pending unlocks. The group listener stays registered.
        this.handler.removeCallbacksAndMessages(null);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Only the last line's ellipsis count is checked. A view with no layout yet, or with zero
     * lines, counts as fitting.
     */
    private boolean fitsWithoutEllipsis(TextView textView) {
        Layout layout = textView.getLayout();
        boolean ellipsized = true;
        if (layout == null) {
            return true;
        }
        int lineCount = layout.getLineCount();
        if (lineCount <= 0 || layout.getEllipsisCount(lineCount - 1) <= 0) {
            ellipsized = false;
        }
        return !ellipsized;
    }

    public void refreshRouting() {
        BinderEntity binderEntity = this.binderEntity;
        // The status code is narrowed to int for ClientInternal. Nothing is redrawn before the
        // first updateStatus, for non-ACD entities, or when ClientInternal says to ignore the
        // status.
        if (binderEntity != null && binderEntity.isAcd() && !ClientInternal.shouldIgnoreOfficeStatus((int) this.binderEntity.getAcdSrStatus())) {
            updateStatus(this.binderEntity, false);
        }
    }

    private void unlockBotClick() {
        this.botClickLocked = false;
    }

    /**
     * binderEntity must be non-null, since the log line reads it before any check. An
     * office-closed entity takes precedence over retry, and retry takes precedence over the status
     * switch.
     */
    public void updateStatus(BinderEntity binderEntity, boolean retry) {
        String tag = TAG;
        Log.d(tag, "routing status == " + binderEntity.getAcdSrStatus() + "  tmpStatus==" + this.lastStatus);
        this.binderEntity = binderEntity;
        this.officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenterImpl.isOfficeClosed(this.binderEntity)) {
            Log.d(tag, "updateACDStatus: office closed");
            transitToOfficeClosed();
        } else if (retry) {
            transitToRetry();
        } else {
            BinderEntity current = this.binderEntity;
            if (current != null) {
                // An unlisted status leaves the previous view in place, except that the
                // office-hours button has already been hidden.
                switch ((int) current.getAcdSrStatus()) {
                    case 0:
                    case 40:
                        transitToClosed();
                        break;
                    case 10:
                        transitToOpened();
                        break;
                    case 12:
                        transitToOpenTimeout();
                        break;
                    case 20:
                        transitToConnected();
                        break;
                    case 50:
                        transitToCloseTimeout();
                        break;
                    case 70:
                        transitToBotInProgress();
                        break;
                    default:
                        break;
                }
            }
        }
        // Posted so that the ellipsis check runs after the title has been laid out with its new
        // text.
        this.titleView.post(new Runnable() {
            @Override
            public void run() {
                ChatStatusPanel.this.adjustActionButtons();
            }
        });
        BinderEntity updated = this.binderEntity;
        if (updated != null) {
            this.lastStatus = updated.getAcdSrStatus();
        }
        Drawable background = this.statusIcon.getBackground();
        // Applied after every transition, so each state's tinted background is drawn at alpha 41
        // of 255.
        background.setAlpha(41);
        this.statusIcon.setBackground(background);
    }

    @Override
    public void onGroupSubscribed() {
    }

    @Override
    public void onGroupUpdated() {
        // Redraws from the stored entity whenever the current group changes.
        refreshRouting();
    }

    public void registerListener() {
        // Unregisters this panel from the current group, undoing the addListener call made in
        // bind.
        CoreManager.getInstance().getUserManager().getCurrentGroup().removeListener(this);
    }

    @Override
    public void onError(int errorCode, String message) {
        // Group errors are only logged; the banner is left as it is.
        Log.e(TAG, "errorCode={},message={}", Integer.valueOf(errorCode), message);
    }
}
