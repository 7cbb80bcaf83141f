package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.docusign.DocuSignUtil;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed2.AudioPlaybackController;
import app.chatmodel.AsyncResult;
import app.binder.controller.ChatController;
import app.feed.AclManager;
import app.feed.CoreManager;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import app.feature.MeetFeatureConfig;
import app.flags.FlagManager;
import app.pdf.form.DecoratedFeed;
import app.pdf.form.MediaState;
import app.resources.ChatFeature;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui2.TimerDialog;
import app.ui.BaseFragment3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ActionListener,
        View.OnTouchListener,
        AudioPlaybackController.PlaybackListener,
        EmojiGridFragment.OnEmojiSelectedListener,
        EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener,
        ChatStatusPanel.StatusListener {
    private static final String TAG = "ChatFragment";

    private static final String DELETE_FILE_ID = "objectId";
    private static final String DELETE_ITEM_ID = "itemId";

    private static final int MSG_RESET = 3;
    private static final int MSG_RESET_DELAY = 3000;

    /**
     * Define page types.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    private ListView messageList;
    private ChatFeedAdapter messageAdapter;
    private EmojiconAutoMentionedTextView messageInput;

    private ViewGroup contentContainer;
    private MaterialCardView cardView;
    private LinearLayout emojiPanel;
    private LinearLayout actionContainer;
    private LinearLayout attachmentPanel;
    private CheckableImageButton emojiButton;
    private MaterialButton sendButton2;
    private Button sendButton;
    private MaterialButton expandButton;
    private Button acceptButton;
    private View emptyView3;

    private TextView titleText;
    private TextView bannerText;
    private TextView labelText;

    private ChatController chatController;

    private BinderFeed selectedItem = null;
    private String selectedText = null;

    private AlphaAnimation fadeAnimation;

    private UserBinder binder;

    private int unreadCount = 0;
    private boolean attachmentHidden = false;

    private boolean isTapHandled = false;
    private boolean acdVisible = false;

    private TimerDialog acdManager;

    private boolean isRecording;
    private ChatActionReceiver broadcastReceiver;
    private DecoratedFeed audioController;

    private PingUserAlertsManager actionMenu;
    private ChatStatusHolder actionHandler;

    private void dispatchMenuAction(View view, String tag) {
        if (actionHandler != null) {
            actionHandler.startProgress();
        }
        if (presenter != null) {
            presenter.showTooltip(view, tag);
        }
    }

    private void updateInputVisibility(boolean isVisible) {
        if (isVisible) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (contentContainer != null) {
                contentContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (presenter != null) {
                AclManager manager = CoreManager.getInstance().getBinderManager();
                boolean isEditable = manager != null ?
                        CoreManager.getInstance().getBinderManager().canEditMembers() : true;
                if (messageInput != null) {
                    messageInput.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                if (emptyView3 != null) {
                    emptyView3.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                if (contentContainer != null) {
                    contentContainer.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                boolean isInviteAllowed = CoreManager.getInstance()
                        .getBinderManager() != null
                        ?
                        CoreManager.getInstance()
                                .getBinderManager()
                                .canInvite() && MeetFeatureConfig.isFeatureEnabled()
                        : true;
                if (sendButton2 != null) {
                    sendButton2.setVisibility(isInviteAllowed ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void onScrollChanged() {
        updateUnreadIndicator();
    }

    private void onAutoSendToggled(CheckBox checkBox, View view) {
        if (checkBox.isChecked()) {
            setChatFeedMode();
        } else {
            clearChatFeedMode();
        }
    }

    private void setupSendButton(View view, boolean isDefaultStyle) {
        sendButton = view.findViewById(ViewIds.SEND_BUTTON);
        sendButton.setEnabled(false);
        updateRecordButton(isDefaultStyle);

        sendButton.setVisibility(canShowEmptyHint() ? View.VISIBLE : View.GONE);

        if (FlagManager.getInstance().isEnabled(ChatFeature.SHARING_CONTENT) && canSendMessage()) {
            // The stored tips flag is read, but its value is not used.
            ((Boolean) PreferenceUtil.getPreference(ApplicationDelegate.getContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.isInSearchMode()) {
            listener = clickedView -> dispatchViewClick(clickedView);
        } else {
            listener = clickedView -> onAddFileClick(clickedView);
            updateInputPanel();
        }
        sendButton.setOnClickListener(listener);
    }

    private void focusInput() {
        messageInput.requestFocus();
        Context context = messageInput.getContext();
        UiUtils.showKeyboard(context, messageInput);
    }

    private void clearSelection() {
        if (selectedItem == null) {
            return;
        }
        selectedItem = null;
        selectedText = null;

        setRecordingMode(false);
        updateInputVisibility(false);
        if (messageInput != null) {
            messageInput.setText("");
        }
        InputMethodManager imm = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = (getActivity()).findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    private void onDeleteFileConfirmed(Post post, DialogInterface dialog, int which) {
        presenter.showFolder(post);
    }

    private void toggleItemFlag(BinderFeed feed) {
        if (presenter != null) {
            presenter.setItemStarred(feed, !feed.isFavorite());
        }
    }

    private void updateUnreadIndicator() {
        if (presenter != null && !presenter.isLocked()) {
            return;
        }

        if (messageList == null || attachmentPanel == null
                || messageAdapter == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        int position = messageAdapter.findNewMessageLinePosition();
        if ((position < messageList.getFirstVisiblePosition() || position > messageList.getLastVisiblePosition())
                && messageList.getFirstVisiblePosition() != 0) {
            if (unreadCount > 0 && !attachmentHidden) {
                attachmentPanel.setVisibility(View.VISIBLE);
                labelText.setText(getResources().getQuantityString(PluralRes.UNREAD_MESSAGES, unreadCount, unreadCount));
                labelText.setTag(unreadCount);
            } else {
                attachmentPanel.setVisibility(View.GONE);
            }
        } else {
            attachmentPanel.setVisibility(View.GONE);
        }
    }

    private void onConfirmDeleteTodo(BinderFeed feed, DialogInterface dialog, int which) {
        Task todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            Log.w(TAG, "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
            return;
        }

        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
            DocuSignUtil.handleTransaction(null, transaction);
        }
        presenter.setItemLocked(feed, false);
    }

    private void openItemContent(BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        BoardItem flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase base = flow.getBaseObject();
        if (base == null) {
            return;
        }
        if (base instanceof BinderPage) {
            BinderPage page = (BinderPage) base;
            if (page.isDeleted()) {
                return;
            }
            openItemByType(feed, pageType, page);
        } else if (base instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) base;
            if (file.isDeleted()) {
                return;
            }
            BinderEntity entity = feed.getCurrentUser();
            Navigator.navigateToSignFile(getContext(), entity, file, false);
        } else if (base instanceof Document2) {
            openItemByType(feed, pageType, (Document2) base);
        }
    }

    private void openRecording(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openFeedPage(feed, PageType.RECORDING_PAGE);
    }

    private void prepareShareList(BinderFeed feed, Binder2 binder) {
        List<Document2> itemList = new ArrayList<>();
        ArrayList<BinderPage> pageList = new ArrayList<>();
        for (EntityBase entityBase : binder.getReferenceFiles()) {
            if (entityBase instanceof Document2) {
                itemList.add((Document2) entityBase);
            } else if (entityBase instanceof BinderPage) {
                itemList.add(((BinderPage) entityBase).getFile());
            }
        }
        openCopyToBinder(feed, itemList, pageList);
    }

    private void showConfirmDialog(BinderFeed feed, String tag) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.DIALOG_TITLE);
        String message = ApplicationDelegate.getStringById(StringRes.DIALOG_MESSAGE);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.POSITIVE_BUTTON), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.NEGATIVE_BUTTON), this);

        Bundle arguments = new Bundle();
        arguments.putString(DELETE_FILE_ID, feed.getObjectId());
        arguments.putString(DELETE_ITEM_ID, feed.getId());
        builder.setArguments(arguments);

        super.showDialogFragment(builder.build(), tag);
    }

    private void scrollToBottom3() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    private void updateExpandButton() {
        if (messageInput.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    private void openAttachment(BinderFeed feed, Binder2 entity, PageType pageType) {
        if (feed == null) {
            return;
        } else if (entity == null || entity.isDeleted()) {
            return;
        }
        List<EntityBase> refItems = entity.getReferenceFiles();
        if (refItems == null || refItems.isEmpty()) {
            return;
        }

        BinderEntity currentEntity = new BinderEntity();
        currentEntity.setObjectId(binder.getBoardId());

        if (feed.getType() == 606) {
            if (feed.getTodoReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferenceItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToAttachments(getContext(), currentEntity, feed.getTodo(), first);

        } else if (feed.getType() == 1206) {
            if (feed.getSignatureReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferenceItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToSignatureAttachments(getContext(), currentEntity, feed.getFeedOriginalSignatureFile(), first);

        } else if (feed.getType() == 1231) {
            if (feed.getTransactionReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferenceItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToTransactionAttachments(getContext(), currentEntity, feed.getTransaction(), first);
        }
    }

    private void openFirstItem(Binder2 binder) {
        List<Document2> itemList = new ArrayList<>();
        for (EntityBase entityBase : binder.getReferenceFiles()) {
            if (entityBase instanceof Document2) {
                itemList.add((Document2) entityBase);
            } else if (entityBase instanceof BinderPage) {
                itemList.add(((BinderPage) entityBase).getFile());
            }
        }
        openFeedDetail(itemList.get(0));
    }

    private void uploadRecording2() {
        String filePath = VoiceRecorder.getInstance().getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (audioController == null
                || getActivity() == null) {
            return;
        }
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            retriever.setDataSource(inputStream.getFD());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = !TextUtils.isEmpty(value) ? Long.parseLong(value) : 0;
        } catch (Throwable tr) {
            Log.e(TAG, "uploadRecording()", tr);
            return;
        } finally {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    retriever.close();
                } else {
                    retriever.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (duration / 1000L > 0.8) {
            if (presenter != null) {
                presenter.forwardItem(audioController.getFeed(), filePath, duration, getActivity().getString(StringRes.RECORDING_TITLE));
            }
            updateFeedStatus(audioController, MediaState.NORMAL);
        } else {
            // discard the recording
            discardRecording();
        }
    }

    private void onItemUpdated(BinderFeed feed, FileItem fileItem) {
        if (presenter != null) {
            presenter.updateItemStatus(feed, fileItem);
        }
    }

    private void onSpeechStateChanged(SttResult state) {
        switch (state) {
            case STT_IDLE:
                onSttIdle();
                break;
            case STT_LISTENING:
                onSttListening();
                break;
            case STT_RECOGNIZING:
                onSttRecognizing();
                break;
            default:
                Log.d(TAG, "onViewCreated: {} ignored!", state);
                break;
        }
    }

    private void onVoiceButtonClicked(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (sendButton2 != null) {
            if (!isClicked) {
                acdVisible = false;
                if (isDefaultStyle()) {
                    actionContainer.setVisibility(View.VISIBLE);
                    timerHandler.removeMessages(MSG_RESET);
                    updateButtonIcon(101);
                } else {
                    emptyView3.setVisibility(View.VISIBLE);
                    acceptButton.setVisibility(View.INVISIBLE);
                    sendButton2.setIconResource(ResourceIdsMain.MIC_ICON);
                }
            } else {
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isAudioPresenting()) {
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.MEET_IN_PROGRESS), null);
                    isTapHandled = false;
                    return;
                }
                acdVisible = true;
                if (isDefaultStyle()) {
                    actionContainer.setVisibility(View.INVISIBLE);
                    updateButtonIcon(102);
                    if (isTapHandled) {
                        timerHandler.sendEmptyMessageDelayed(MSG_RESET, MSG_RESET_DELAY);
                    }
                } else {
                    emptyView3.setVisibility(View.INVISIBLE);
                    acceptButton.setVisibility(View.VISIBLE);
                    sendButton2.setIconResource(ResourceIdsMain.SEND_ICON);
                }
                if (titleText != null) {
                    titleText.setVisibility(isTapHandled ? View.VISIBLE : View.GONE);
                }
                if (emojiPanel != null && emojiButton != null) {
                    if (emojiButton.isChecked()) {
                        emojiButton.performClick();
                    }
                }
            }
        }
    }

    private void onConfirmDeleteTransaction(BinderFeed feed, BinderTransaction transaction, DialogInterface dialog, int which) {
        BinderTransaction transaction1 = feed.getTransaction();
        if (transaction1 == null || transaction1.isDeleted()) {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
            return;
        }
        if (!transaction.isOpen()) {
            String message2 = ItemStatusText.getTransactionTitle(feed);
            BinderActionUtil.showErrorAlert(requireContext(), message2);
            return;
        }
        presenter.favoriteItem(feed);
    }

    private void onTextRecognized(AsyncResult state) {
        if (state == null) {
            return;
        }
        switch (state.getState()) {
            case COMPLETED:
                if (messageInput != null) {
                    AndroidUtils.clearInputFilters(messageInput);
                    messageInput.setText((CharSequence) state.getData());
                    timerHandler.postDelayed(() -> focusInputAndShowKeyboard(), 100);
                }
                break;
            default:
                Log.w(TAG, "onViewCreated: state ignored!");
                break;
        }
    }

    private void scrollToLastPosition() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    private void onConfirmDeleteSignature(BinderFeed feed, SignatureFile feedSignature, DialogInterface dialog, int which) {
        SignatureFile source = feed.getFeedOriginalSignatureFile();
        if (source == null || source.isDeleted()) {
            Log.d(TAG, "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
            return;
        }
        if (!feedSignature.isInProgress()) {
            String message2 = ItemStatusText.getTransactionTitle(feed);
            BinderActionUtil.showErrorAlert(requireContext(), message2);
            return;
        }
        presenter.copyItem(feed);
    }

    private void showItemPopup(DecoratedFeed decorated, View view) {
        if (decorated == null || isRecording) {
            return;
        }
        if (chatController != null && chatController.getUserListener() != null) {
            BoardUser boardUser = decorated.getFeed().getActor2();
            chatController.getUserListener().onUserClick(view, new UserContactAdapter(boardUser));
        } else {
            if (!decorated.isSharedFeed()) {
                insertMention(decorated.getFeed());
            }
            actionContainer.setVisibility(View.VISIBLE);
            if (!isDefaultStyle() && isInputAllowed()) {
                emptyView3.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.INVISIBLE);
                sendButton2.setIconResource(ResourceIdsMain.MIC_ICON);
            }
        }
    }

    private void onLayoutChanged() {
        updateUnreadIndicator();
    }

    private void removeItems(List items) {
        if (actionMenu != null) {
            User2 contactAdapter = actionMenu.getBackupUser();
            if (contactAdapter != null && BinderUtil.hasMatchingId(items, contactAdapter)) {
                actionMenu.dismiss();
            }
        }
    }

    private void openItem(BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openAttachment(feed, feed.getSignatureReference(), pageType);
    }

    private static boolean disallowParentIntercept(View view, MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    private void openAttachmentFile(BinderFeed feed) {
        if (feed == null || !hasActionableContent(feed)) {
            return;
        }
        int type = feed.getType();
        if (type != 200) {
            return;
        }
        BinderPage sourceItem = findPendingItem(feed);
        if (sourceItem == null) {
            return;
        }
        String localPath = sourceItem.getVectorPath();
        Uri contentUri = null;
        String resourcePath;
        if (TextUtils.isEmpty(localPath)) {
            resourcePath = sourceItem.getVectorUrl();
            contentUri = Uri.parse(resourcePath);
        } else {
            File localFile = new File(localPath);
            if (localFile.exists()) {
                contentUri = FileUris.getProviderUri(ApplicationDelegate.getContext(), localFile);
            }
            resourcePath = localPath;
        }
        if (!TextUtils.isEmpty(resourcePath)) {
            hideBusyState();
            int pageType = sourceItem.getPageType();
            switch (pageType) {
                case 30:
                case 70:
                    UiUtils.playMediaUri(ApplicationDelegate.getContext(), contentUri);
                    break;
                case 40:
                    UiUtils.playVideo(ApplicationDelegate.getContext(), contentUri);
                    break;
                default:
                    break;
            }
        }
    }

    private void openItemByType(BinderFeed feed, PageType pageType, EntityBase entityBase) {
        if (feed == null || pageType == null || entityBase == null) {
            return;
        }
        if (!(entityBase instanceof BinderPage) && !(entityBase instanceof Document2)) {
            return;
        }
        BinderEntity entity = feed.getCurrentUser();
        if (entity == null) {
            return;
        }
        hideBusyState();
        switch (pageType) {
            case NORMAL_PAGE:
                Navigator.navigateToPageViewSimple(getActivity(), entity, entityBase);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToComment(getActivity(), entity, null, entityBase);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageView2(getActivity(), entity, entityBase, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView2(getActivity(), entity, entityBase, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView2(getActivity(), entity, entityBase);
                break;
        }
    }
}
