package com.belrazo.mepsdk.chat3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.ui.BaseFragment3;
import app.chat.settings.ChatConfig;
import app.feed.CoreManager;
import app.feed2.AudioPlaybackController;
import app.mention.MentionSuggestionAdapter;
import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui2.TimerDialog;

import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ItemActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    private static final String TAG = "ChatFragment";

    private static final int VIEW_MODE_RECORD = 0;
    private static final int VIEW_MODE_SEND = 1;
    private static final int VIEW_MODE_INPUT = 2;

    private static final String KEY_TOOLBAR_STATE = "ToolbarState";

    private UserBinder binder;

    private int viewMode = VIEW_MODE_INPUT;

    private Button sendButton;
    private MaterialButton sendButton2;
    private Button actionButton2;

    private Button attachButton;
    private Button cancelButton;
    private TextView newMessageText;

    private MentionSuggestionAdapter autoCompleteAdapter;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment attachFragment;

    private long lastClickTime = 0;

    private LinearLayout actionContainer;
    private ChatFeedAdapter messageAdapter;

    private MaterialCardView cardView;

    private FlexibleRichTextView bodyText;

    private View bottomPanel;

    private ViewGroup contentContainer;

    private ToTextViewModel helper;

    private TimerDialog timerDialog;

    private boolean toolbarShown = false;

    private BinderFeed selectedItem = null;

    private boolean mentionPrompted = false;

    private void setupControlBar(View view, Bundle savedInstanceState) {
        contentContainer = view.findViewById(ViewIds.container_in_topic_page);
        messageInput = view.findViewById(ViewIds.ed_content);
        messageInput.setOnTouchListener((v, event) -> disallowParentIntercept(v, event));

        // Mention callbacks are still installed without the adapter, and their null checks make
        // them no-ops.
        if (!Util.isAutoMentionDisabled()) {
            messageInput.setAdapter(autoCompleteAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMentionStart() {
                if (autoCompleteAdapter != null) {
                    BinderMemberListHelper.queryBinderMembers(autoCompleteAdapter);
                }
            }

            @Override
            public void onMentionQuery(CharSequence query) {
                if (autoCompleteAdapter != null) {
                    autoCompleteAdapter.setQuery(query.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (helper != null) {
                    helper.updateText(s.toString());
                }
                boolean isInputEmpty = TextUtils.isEmpty(s);

                if (actionButton2 != null) {
                    boolean synced;
                    if (CoreManager.getInstance().getSyncState() != null) {
                        synced = CoreManager.getInstance().getSyncState().isSyncFinished();
                    } else {
                        synced = true;
                    }
                    // && binds tighter than ||, so this requires no selected item plus one of:
                    // non-empty text, input not allowed outside the classic style, or input not
                    // allowed in the classic style while sending is impossible.
                    boolean isSend = selectedItem == null &&
                            (!isInputEmpty || !isInputAllowed() && getChatStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                                    || !isInputAllowed() && getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC &&
                                    !canSendMessage());
                    // A missing sync state counts as synced, so the button is hidden only while a
                    // known sync is still running.
                    actionButton2.setVisibility(isSend && synced ? View.VISIBLE
                            : View.GONE);
                    // Enabling ignores isSend and needs only sync plus non-empty text, so a
                    // visible button with empty input stays disabled.
                    actionButton2.setEnabled(synced && !TextUtils.isEmpty(s));

                    // The cast assumes actionContainer sits in a RelativeLayout and fails
                    // otherwise.
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
                    // Spacing is added only for empty, allowed input with no selection, on the
                    // left in the classic style and on the right otherwise.
                    if (!isInputEmpty || selectedItem != null || !isInputAllowed()) {
                        layoutParams.setMargins(0, 0, 0, 0);
                    } else {
                        if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                            layoutParams.setMargins(getResources().getDimensionPixelSize(DimenRes.chat_input_btn_spacing), 0, 0, 0);
                        } else {
                            layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(DimenRes.chat_input_btn_spacing), 0);
                        }
                    }
                    actionContainer.setLayoutParams(layoutParams);
                }

                // Clearing the input re-arms the mention prompt, so the next "@" triggers it
                // again.
                if (isInputEmpty) {
                    mentionPrompted = false;
                }

                if (sendButton2 != null && isInputAllowed()) {
                    sendButton2.setVisibility(isInputEmpty ? View.VISIBLE : View.GONE);
                }

                if (sendButton != null) {
                    sendButton.setVisibility(canShowEmptyHint() ? View.VISIBLE : View.GONE);
                }

                if (attachButton != null) {
                    int showAttach = isInputEmpty && BinderUtil.isFileAttachEnabled() ?
                            View.VISIBLE : View.GONE;
                    attachButton.setVisibility(showAttach);
                }

                // Typing is reported at most once every 4000 ms. Since lastClickTime starts at 0,
                // the first keystroke always reports; with a report at t=10000, a keystroke at
                // 13000 is skipped and one at 14001 reports again.
                long now = System.currentTimeMillis();
                // start the entering status event per 4s
                if (now - 4000 > lastClickTime) {
                    lastClickTime = now;
                    if (presenter != null) {
                        ((ChatView) presenter).notifyTyping();
                    }
                }

                // Fires once per stretch of non-empty input, not once per "@" typed.
                if (!mentionPrompted && s.toString().contains("@") && presenter != null) {
                    mentionPrompted = true;
                    ((ChatView) presenter).onMentionTyped();
                }

                if (cancelButton != null) {
                    // Trimmed here, unlike the other checks, so whitespace-only text keeps cancel
                    // disabled.
                    boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
                    cancelButton.setEnabled(!isEmpty);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the expand button is updated on a later message-loop pass rather than
                // inside the watcher callback.
                messageInput.post(() -> updateExpandButton());
                // message 5 stops the typing status after a second without input
                if (CoreManager.getInstance().getUserModel().getSettings().isTypingStatusEnabled()) {
                    // Removing before re-posting restarts the 1 s delay on every edit, so message
                    // 5 fires only after input pauses.
                    timerHandler.removeMessages(5);
                    timerHandler.sendEmptyMessageDelayed(5, 1000);
                } else if (timerHandler.hasMessages(5)) {
                    timerHandler.removeMessages(5);
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(v -> onInputLongClick(v));
        messageInput.setDelKeyEventListener(this::restoreHintIfEmpty);

        // anchor the dropdown only when the anchor view exists in the root view
        boolean anchorExist = true;
        View outerView = view.getRootView();
        // A null root view leaves anchorExist true, so the anchor is still set.
        if (outerView != null && outerView.findViewById(ViewIds.input_dropdown_anchor) == null) {
            anchorExist = false;
            Log.w(TAG, "setControlBar: id <input_dropdown_anchor> not existing");
        }
        Log.d(TAG, "setControlBar: anchorViewExists={}", anchorExist);
        if (anchorExist) {
            messageInput.setDropDownAnchor(ViewIds.input_dropdown_anchor);
        }

        // The toolbar state is restored after recreation and defaults to hidden on first creation.
        if (savedInstanceState != null) {
            setupSendButton(view, savedInstanceState.getBoolean(KEY_TOOLBAR_STATE));
        } else {
            setupSendButton(view, false);
        }
    }

    /**
     * Confirm dialog click event
     */
    private void onConfirmDialogClick(DialogInterface confirmDialog, int i) {
        if (presenter != null) {
            ((ChatView) presenter).setLoading(true);
        }
    }

    private void updateHintAndIcon() {
        // Any mode other than the three constants leaves hint and icon unchanged.
        switch (viewMode) {
            case VIEW_MODE_RECORD:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_record);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(
                            ApplicationDelegate.getDrawable(DrawableRes.chat_audio_ic), null, null, null);
                    // Padding is set here and reset in input mode, while send mode keeps whatever
                    // padding was set before.
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case VIEW_MODE_SEND:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_send);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(
                            ApplicationDelegate.getDrawable(DrawableRes.write_message_ic), null, null, null);
                }
                break;
            case VIEW_MODE_INPUT:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_input);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

}
