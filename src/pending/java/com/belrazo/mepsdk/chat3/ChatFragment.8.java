package com.belrazo.mepsdk.chat3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.meetflow.RadioListAdapter;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;
import app.BroadcastActions;
import app.ApplicationDelegate;
import app.binder.BinderActions;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.callback.ResultCallback;
import app.chat.settings.ChatConfig;
import app.chatmodel.AsyncResult;
import dialog.AlertDialogBuilder;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.feed2.AudioPlaybackController;
import app.files.FileActionHost;
import app.flags.FlagManager;
import app.mention.MentionSuggestionAdapter;
import app.pdf.form.DecoratedFeed;
import app.pdf.form.MediaState;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.resources.ChatFeature;
import app.ui.BaseFragment3;
import app.ui2.TimerDialog;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import events.EventDispatcher;
import java.util.List;
import org.parceler.Parcels;

public class ChatFragment extends BaseFragment3<ChatView>
        implements ChatListView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {
    private int viewMode = 2;
    private BinderInviteViewModel feedViewModel;
    private ChatController chatController;
    private ChatFeedAdapter messageAdapter;
    private ChatConfig binderPermission;
    private EmojiconAutoMentionedTextView messageInput;
    private ListView messageList;
    private View emptyView;
    private View emptyView3;
    private View anchorView;
    private AudioPlaybackController feedMenuHelper;
    private RadioListAdapter sessionHelper;
    private ChatStatusHolder actionHandler;

    private TimerDialog acdManager;
    private STTViewHelper sttHelper;
    private ImageView avatarView;
    private boolean isRecording;
    private boolean isRecordingHold;
    private boolean autoScroll = false;
    private TextView titleText;
    private RelativeLayout inputLayout;
    private Button acceptButton;
    private AlphaAnimation fadeAnimation;
    private EmojiPagerFragment attachmentBar;
    private Button sendButton;
    private View placeholderView;
    private MentionSuggestionAdapter autoCompleteAdapter;
    private BinderActions delegate;
    private UserBinder binder;
    private MaterialCardView cardView;
    private long lastClickTime = 0L;
    DecoratedFeed forwardFeed = null;
    Document2 binderInfo = null;
    BinderPage forwardPage = null;
    private BinderFeed selectedItem = null;
    private String editDraft = null;
    private boolean inputEnabled = true;
    private LinkPreviewUtil.LinkPreview parsedMessage;

    /**
     * Sends the composer text, or the given text when it is not empty. With forwarding true,
     * selectedItem must be set, since its type picks the action. Once text passes the blank check,
     * the input is cleared, viewMode goes back to 2 and the list scrolls, even when presenter is
     * null.
     */
    private void sendText(String text, boolean forwarding) {
        if (messageInput == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            text = messageInput.getText().toString();
        }
        // Whitespace-only text returns before anything is cleared, so the composer keeps its
        // content.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // Formatting happens before mention ids are filtered, so the ids come from the formatted
        // text.
        if (chatController != null && chatController.getPageSource() != null) {
            text = chatController.getPageSource().format(text);
        }

        if (presenter != null) {
            if (forwarding) {
                int type = selectedItem.getType();
                // Type 260 reports the item and 605 adds tags. Any other type shares the item with
                // a payload built from its board comment.
                if (type == 260) {
                    presenter.reportItem(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                } else if (type == 605) {
                    presenter.addTags(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                } else {
                    String payload = prepareMessageJson(text, selectedItem.getBoardComment());
                    presenter.shareItem(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder), true, payload);
                    parsedMessage = null;
                }
            } else {
                // Modes 1 and 2 both send a message and mode 0 invites members. Any other value
                // sends nothing but still reaches the reset below.
                switch (viewMode) {
                    case 0:
                        presenter.onMembersInvited(text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                        break;
                    case 1:
                    case 2:
                        String payload = prepareMessageJson(text, null);
                        presenter.sendFileMessage(text, null, 0L, null, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder), payload);
                        // Cleared once the payload is built so the next send starts without this
                        // preview.
                        parsedMessage = null;
                        break;
                    default:
                        break;
                }
                setLoadingState(false);
            }
        }

        if (messageInput != null) {
            messageInput.setText("");
        }
        // Mode 2 is the field's starting value. Resetting it after every send makes the next plain
        // send use the message path.
        viewMode = 2;
        updateHintAndIcon();
        lastClickTime = 0L;
        // Posted so the scroll runs on a later pass of the UI thread, after the list has taken the
        // cleared input and new items.
        messageList.post(this::scrollToBottom2);
    }

    private void postChatEvent() {
        ActionResult event = new ActionResult(215);
        EventDispatcher.getDefault().post(event);
    }

    /**
     * Maps the selected label to 10, 20 or 30 by comparing against localized strings. No helper or
     * an unmatched label gives 10.
     */
    private int getStatusCode() {
        int status = 10;
        if (sessionHelper != null) {
            String label = sessionHelper.getSelectedItem();
            if (TextUtils.equals(label, getString(StringRes.status_option_one))) {
                status = 10;
            } else if (TextUtils.equals(label, getString(StringRes.status_option_two))) {
                status = 20;
            } else if (TextUtils.equals(label, getString(StringRes.status_option_three))) {
                status = 30;
            }
        }
        return status;
    }

    /**
     * autoScroll follows the loading flag.
     */
    private void setLoadingState(boolean loading) {
        autoScroll = loading;
        if (presenter != null) {
            presenter.setRefreshing(loading);
        }
    }

    /**
     * The view model is scoped to the activity, so the dialog shown below reaches the same
     * instance and its callbacks. They must be set before show().
     */
    private void openMentionPicker(View trigger) {
        SttViewModel model = new ViewModelProvider(requireActivity()).get(SttViewModel.class);
        model.setRecognizer(autoCompleteAdapter);
        model.setPendingText(messageInput.getText().toString());
        model.setTextChangedCallback(sequence -> setInputText(sequence));
        model.setDismissCallback(sequence -> restoreSelection(sequence));
        model.setSubmitCallback(value -> triggerSend(value));
        // Selection.getSelectionStart gives -1 when the text has no selection.
        int cursor = Selection.getSelectionStart(messageInput.getText());
        SttEditingDialog.Companion.show(getParentFragmentManager(), null, cursor);
    }

    /**
     * A null config permits sending. A present, editable presenter and inputEnabled are always
     * required.
     */
    private boolean canSendMessage() {
        boolean permit = binderPermission == null || binderPermission.isAddFileEnabled();
        return presenter != null && presenter.canEdit() && permit && inputEnabled;
    }

    private boolean canShowEmptyHint() {
        // A null input counts as empty.
        return canSendMessage() && selectedItem == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    /**
     * The draft is loaded only when feed, input and post are all non-null. Even without them, the
     * selection and recording mode still change.
     */
    private void applyEditDraft(DecoratedFeed item, Post post) {
        clearSelection();
        selectedItem = item.getFeed();
        BinderFeed feed = selectedItem;
        if (viewMode == 0) {
            resetFeed();
        }
        if (sttHelper != null) {
            sttHelper.reset();
        }
        setRecordingMode(true);
        if (feed != null && messageInput != null && post != null) {
            editDraft = BinderCommentUtil.getDisplayName(post);
            updateInputVisibility(true);
            messageInput.setText(editDraft);
            messageInput.setSelection(editDraft.length());
            // Delayed 200 ms so focusing comes after the visibility change above.
            messageInput.postDelayed(this::focusInput, 200L);
        }
    }

    private void setChatFeedMode() {
        if (messageAdapter != null) {
            messageAdapter.setMode(ChatListViewAdapter.ItemMode.CHAT);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only feed codes 200, 201 and 606 count. These need verification before their context menu is
     * shown.
     */
    private boolean isSpecialMessageType(DecoratedFeed feedItem) {
        int type = feedItem.getFeedCode();
        return type == 200 || type == 201 || type == 606;
    }

    /**
     * Looks up the controller shared under this binder id. Verification runs only when that
     * controller has a listener and the feed code is one of the special ones. Otherwise the menu
     * opens at once. An error or a false result opens no menu.
     */
    private void checkTwoFactorBeforeShowContextMenu(DecoratedFeed feed, View view) {
        Log.i("ChatFragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
        if (feed == null) {
            Log.w("ChatFragment", "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        String binderId = feed.getFeed().getBinderId();
        ChatController controller = (ChatController) SharedCache.getInstance().get(binderId, "ChatController");
        if (controller != null && controller.getBoolListener() != null && isSpecialMessageType(feed)) {
            controller.getBoolListener().verify(view, new ResultCallback<Boolean>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("ChatFragment",
                            "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}",
                            Integer.valueOf(errorCode), errorMsg);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i("ChatFragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
                    if (result) {
                        ChatFragment.this.buildContextMenu(view, feed);
                    }
                }
            });
        } else {
            Log.i("ChatFragment", "check2FABeforeShowContextMenu: No 2FA required");
            buildContextMenu(view, feed);
        }
    }

    /**
     * Nothing happens when the item or its cached info is null.
     */
    private void updateFeedStatus(DecoratedFeed feedItem, MediaState state) {
        if (feedItem != null && feedItem.getCachedInfo() != null) {
            feedItem.getCachedInfo().setMediaState(state);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshFeedAdapter() {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog's click handler is this fragment and reads objectId and itemId from the
     * arguments. Comment deletion uses the same tag and keys.
     */
    private void confirmDeleteMessage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.delete_message_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_confirm_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.create(), "delete_chat_message_dlg");
    }

    private void clearChatFeedMode() {
        if (messageAdapter != null) {
            messageAdapter.setMode(ChatListViewAdapter.ItemMode.NONE);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The view's tag must be a ViewHolder or the cast throws. The Glide clear uses the application
     * context, not the fragment.
     */
    private static void cancelImageLoad(View view) {
        ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
        if (holder != null && holder.iconView != null) {
            Glide.with(ApplicationDelegate.getContext()).clear(holder.iconView);
        }
    }


    private void onSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }


    /**
     * Idle clears the input filters that listening installs. The two states must alternate or the
     * input stays filtered.
     */
    private void onSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        updateInputVisibility(false);
        AndroidUtils.clearInputFilters(messageInput);
    }


    private void onSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");
        if (emptyView3 != null) {
            emptyView3.setVisibility(View.GONE);
        }
        AndroidUtils.applyEmptyInputFilter(messageInput);
    }


    /**
     * Only a failed request goes past loading state and shows the logout alert. Other states are
     * ignored.
     */
    private void onSttStateChanged(AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showLoading();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            stopLoading();
        } else if (state == AsyncResult.RequestState.FAILED) {
            stopLoading();
            AndroidUtils.showLogoutAlert(getActivity(), null);
        }
    }


    private void onPanelClick(View v) {
        onSttIconClick(v);
    }


    /**
     * Raw action codes: 0 is ACTION_DOWN, 1 is ACTION_UP, 3 is ACTION_CANCEL. A press starts
     * recording only when nothing is already recording and permission is granted. Release or
     * cancel always resets the button and dismisses the dialog, even if no recording started.
     * Returning false leaves the event unconsumed.
     */
    private boolean onSttTouch(View v, MotionEvent e) {
        int action = e.getAction();
        if (action == 0 && !isRecording) {
            if (checkRecordPermission(null)) {
                acdManager.show();
                acceptButton.setText(StringRes.release_to_send);
                acceptButton.setBackgroundResource(ResourceIdsMain.bg_record_button_pressed);
                acceptButton.setTextColor(getResources().getColor(ColorRes.record_button_text_pressed));
                isRecordingHold = true;
                startVoiceRecording();
            }
        } else if (action == 1 || action == 3) {
            acdManager.dismiss();
            acceptButton.setText(StringRes.hold_to_talk);
            acceptButton.setBackgroundResource(ResourceIdsMain.bg_record_button);
            acceptButton.setTextColor(getResources().getColor(ColorRes.record_button_text));
            if (isRecording) {
                isRecordingHold = false;
                // Released above the button: the recording is thrown away
                if (e.getY() < 0.0F) {
                    discardRecording();
                } else {
                    stopRecording();
                }
            }
        }
        return false;
    }

    /**
     * A null file path is logged but the recording view still opens, and the toast gets the null
     * path.
     */
    private void startVoiceRecording() {
        Log.d("ChatFragment", "preStartRecording");
        VoiceRecorder.getInstance().prepareFile();
        String filepath = VoiceRecorder.getInstance().getFilePath();
        if (filepath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }
        setRecordingViewVisible(true);
        if (presenter != null) {
            presenter.showToast(filepath);
        }
    }

    private boolean isLongClickToRecording = false;

    private boolean onInputLongClick(View v) {
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        return false;
    }

    /**
     * Title and input layout always show opposite visibility.
     */
    private void setRecordingViewVisible(boolean isRecording) {
        if (titleText != null) {
            titleText.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        }
        if (inputLayout != null) {
            inputLayout.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isDefaultStyle() {
        return ChatConfig.InputLayoutStyle.STYLE_DEFAULT == getChatStyle();
    }

    private void resetSttView() {
        sttHelper.show();
    }

    /**
     * Invites only while adding files.size() users stays within the board limit.
     */
    private void checkFileCountLimit(final List files, final User2 user) {
        if (!UserCapUtil.isBoardUsersLimitReached(getContext(), files.size())) {
            feedViewModel.inviteBackupUser2(user.getUserId());
        }
    }

    private void openPageByType(BinderFeed feedItem, PageType pageType) {
        if (feedItem == null) {
            return;
        }
        Binder2 binderRef = feedItem.getTodoReference();
        openAttachment(feedItem, binderRef, pageType);
    }

    private void dispatchViewClick(View anchor) {
        if (chatController != null && chatController.getCloseListener() != null) {
            chatController.getCloseListener().onClick(anchor, null);
        }
    }

    private void openReplyPage(BinderFeed feedItem, PageType replyType) {
        if (feedItem == null) {
            return;
        }
        Binder2 replyRef = feedItem.getTransactionReference();
        openAttachment(feedItem, replyRef, replyType);
    }

    /**
     * The feed travels as a parcel-wrapped value object under "BinderFeedVO". The cancel button
     * here has no listener.
     */
    private void confirmDeleteFeed(BinderFeed feedItem) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(getResources().getString(StringRes.delete_position_comment_title));
        builder.setMessage(getResources().getString(StringRes.delete_confirm_message));
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        Bundle args = new Bundle();
        BinderFeedVO feedVo = new BinderFeedVO();
        feedVo.copyFrom(feedItem);
        args.putParcelable("BinderFeedVO", Parcels.wrap(feedVo));
        builder.setArguments(args);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    private void confirmDeleteComment(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.delete_comment_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_comment_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.delete), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feedItem.getObjectId());
        args.putString("itemId", feedItem.getId());
        builder.setArguments(args);
        super.showDialog(builder.create(), "delete_chat_message_dlg");
    }

    private static void runSafely(Runnable task, int delay) {
        if (task != null) {
            task.run();
        }
    }

    /**
     * A missing binder manager counts as connected. Voice must be permitted, the link up, and the
     * feature enabled.
     */
    private boolean isInputAllowed() {
        boolean connected = CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().getBinderManager().isConnected() : true;
        boolean permitted = binderPermission == null || binderPermission.isVoiceMessageEnabled();
        return permitted && connected && MeetFeatureConfig.isFeatureEnabled();
    }

    /**
     * Returns null for a null feed, a negative index or one past the end. With 2 files, index 2
     * gives null.
     */
    private FileItem getFeedAttachment(BinderFeed feed, int index) {
        if (feed != null && index >= 0) {
            List<FileItem> files = feed.getEmailAttachmentFiles();
            if (index < files.size()) {
                return files.get(index);
            }
            return null;
        }
        return null;
    }

    /**
     * Only type 200 feeds are searched. The result is the first non-null page whose
     * isSpecialPageType is true, or null.
     */
    private BinderPage findPendingItem(BinderFeed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isSpecialPageType()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideSoftInputView(getActivity(), messageInput);
    }

    private void focusInputAndShowKeyboard() {
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        UiUtils.showKeyboard(requireContext(), messageInput);
    }

    /**
     * A new emoji fragment is added only on a fresh start with none held. On restore the
     * FragmentManager has already re-added it, so it is looked up by container to avoid stacking a
     * second one.
     */
    private void initMentionFragment(Bundle savedState) {
        if (savedState == null && attachmentBar == null) {
            attachmentBar = EmojiPagerFragment.newInstance();
            FragmentDialogHelper.add(getChildFragmentManager(), attachmentBar, null, ViewIds.emoji_container);
        } else {
            attachmentBar = (EmojiPagerFragment) FragmentDialogHelper.find(getChildFragmentManager(), ViewIds.emoji_container);
        }
    }

    /**
     * Header rows shift the position. Position 3 with one header selects row 4.
     */
    private void scrollListToPosition(int position, int offset) {
        messageList.setSelectionFromTop(position + messageList.getHeaderViewsCount(), offset);
    }

    private void openFeedDetail(Document2 feed) {
        if (presenter != null) {
            presenter.showAttachments(feed, null);
        }
    }

    private void openMemberSearch() {
        UiUtils.startFragmentActivity(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class, super.getArguments());
    }

    /**
     * Verification runs only when the button is not yet selected. Deselecting toggles straight
     * away without a check.
     */
    private void onAddFileClick(View view) {
        if (chatController != null && chatController.getBoolListener() != null && !sendButton.isSelected()) {
            chatController.getBoolListener().verify(sendButton, new TwoFactorCallback(this));
        } else {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleSendEnabled();
            updateInputPanel();
        }
    }

    private void openFeedItem(DecoratedFeed feedItem, boolean scrollToFeed) {
        if (feedItem != null && !feedItem.isDeleted()) {
            BinderFeed feed = feedItem.getFeed();
            Navigator.openFeed(getActivity(), feed, scrollToFeed);
        }
    }

    /**
     * When more than one forward target is set, forwardFeed wins, then binderInfo, then
     * forwardPage. The presenter must implement FileActionHost for the cast to hold.
     */
    private void onForwardOptionSelected(int which) {
        if (forwardFeed != null) {
            FileActions.forwardFeed(getActivity(), (FileActionHost) presenter, forwardFeed.getFeed(), new ForwardFeedCallback(this));
        } else if (binderInfo != null) {
            FileActions.forwardDocument(getActivity(), (FileActionHost) presenter, binderInfo, new ForwardDocumentCallback(this));
        } else if (forwardPage != null) {
            FileActions.forwardPage(getActivity(), (FileActionHost) presenter, forwardPage, new ForwardPageCallback(this));
        }
    }

    private void onCloseClick2(View view) {
        closeInputPanel();
    }


    /**
     * Created lazily. It is checked again because creation can leave it null.
     */
    private void showFeedMenu(DecoratedFeed feedItem) {
        if (feedMenuHelper == null) {
            ensureRecorder();
        }
        if (feedMenuHelper != null) {
            feedMenuHelper.togglePlayback(feedItem);
        }
    }

    /**
     * Inbox binders get their own title and message.
     */
    private void showClearHistoryDialog() {
        String title = ApplicationDelegate.getStringById(binder.isInbox() ? StringRes.clear_history_title_inbox : StringRes.clear_history_title);
        String message = ApplicationDelegate.getStringById(binder.isInbox() ? StringRes.clear_history_message_inbox : StringRes.clear_history_message);
        new AlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    private void onClearConfirmed(boolean silent, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.setLoading(silent);
        }
    }

    /**
     * Fades 1 to 0 over 500 ms, then reverses, so one full blink takes 1 s. It repeats until
     * cleared.
     */
    private void startBlinkAnimation() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500L);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    private void onDeleteOrSaveConfirmed(boolean isDelete, String hint, DialogInterface dialog, int which) {
        if (isDelete) {
            presenter.attachView(actionHandler.actionButton);
        } else {
            presenter.showTooltip(actionHandler.actionButton, hint);
        }
    }

    private void onSendClick(View view) {
        sendText(null, false);
    }


    private void notifyItemSelected(Object item) {
        if (delegate != null) {
            delegate.onEntityChanged((BaseTask) item, true);
        }
    }

    /**
     * Disabled, deleted or guest actors are logged and skipped. So are external actors in a
     * channel binder and internal ones in an ACD binder. A disabled feature flag returns silently.
     */
    private void openMemberProfile(DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardUser actor = item.getFeed().getActor2();
        if (actor != null && !actor.isDisabled() && !actor.isBoardUserDeleted()
                && !actor.isGuest()
                && !(actor.isExternal() && BinderUtil.hasChannelType(binder))
                && !(actor.isInternal() && binder.isAcd())) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.member_profile)) {
                return;
            }
            // A true result ends here, so no profile broadcast is sent.
            if (presenter != null && presenter.canHandleItem(actor)) {
                return;
            }
            Intent intent = new Intent(BroadcastActions.ACTION_SHOW_MEMBER_PROFILE);
            BinderMemberVO memberVO = new BinderMemberVO();
            memberVO.copyFrom(actor);
            intent.putExtra("BinderMemberVO", Parcels.wrap(memberVO));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return;
        }
        Log.w("ChatFragment", "openMemberProfile: invalid member!");
    }

    private enum PageType {NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE}
}
