package com.belrazo.mepsdk.chat3;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.ui.BaseFragment3;
import app.binder.list.SelectFolderFragment;
import app.binder.list2.SelectBinderFragment;
import app.chat.settings.ChatConfig;
import app.dialog.PermissionHelper;
import app.feed.CoreManager;
import app.feed2.AudioPlaybackController;
import app.flags.FlagManager;
import app.pdf.form.DecoratedFeed;
import app.resources.ChatFeature;
import app.resources.DimenRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;

import kotlin.Unit;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ItemActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener
{
    private View placeholderView;
    private View bottomPanel;
    private View bannerView;
    private View bannerContainer;
    private ListView messageList;
    private View emptyView;
    private MaterialCardView cardView;
    private FileImportFragment attachFragment;
    private ChatFeedAdapter messageAdapter;
    private Button sendButton;
    private MaterialButton sendButton2;
    private CheckableImageButton emojiButton;
    private FlexibleRichTextView bodyText;
    private ProgressBar progressBar2;
    private Button actionButton2;
    private LinearLayout actionContainer;
    private RelativeLayout bannerLayout2;
    private UserBinder binder;
    private DecoratedFeed audioController;
    private LinearLayout inputBar;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout emojiPanel;
    private boolean isRecording;
    private View footerView;
    private LinearLayout bannerLayout;
    private LinearLayout attachmentPanel;
    private MXActionBanner actionBanner;
    DecoratedFeed forwardFeed = null;
    Document2 binderInfo = null;
    BinderPage forwardPage = null;
    private BinderFeed selectedItem = null;
    private AudioPlaybackController feedMenuHelper;
    private int unreadCount = 0;
    private AlertDialogFragment dialogFragment;
    private boolean attachmentHidden = false;
    private boolean isRecordingHold;
    private boolean isLocked = false;
    private boolean isTapHandled = false;
    private AlphaAnimation fadeAnimation;
    private boolean acdVisible = false;
    private boolean pendingScroll = false;
    private boolean closeRequested = false;
    private int accentColor = 0;
  private void openResource(BinderFeed feed, Integer attachmentIndex) {
    FileItem resourceObject = getFeedAttachment(feed, attachmentIndex);
    // Nothing opens when the feed has no attachment at that index, and nothing opens when the
    // attachment has no resource file.
    if (resourceObject == null) {
      Log.e("ChatFragment", "No resource");
      return;
    }
    final Document2 sourceDocument = resourceObject.getResourceFile();
    if (sourceDocument != null) {
      Navigator.navigateToPageViewSimple(getActivity(), feed.getCurrentUser(), sourceDocument);
    }
  }

    private boolean checkRecordPermission(Runnable callback) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // The callback is registered under request code 20190 before the check, so a later grant
        // still reaches it.
        PermissionHelper.PermissionCallback cb = grantedCode -> runSafely(callback, grantedCode);
        PermissionCallbacks.register(activity, 20190, cb);
        // Returns the current permission state. False from the null-activity branch means no
        // request was possible.
        return PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    private void updateRecordButton(boolean isRecording) {
        if (this.sendButton != null) {
            this.sendButton.setSelected(isRecording);
            // The content description follows the selected state so accessibility services
            // announce it.
            if(isRecording) {
               this.sendButton.setContentDescription(getResources().getString(StringRes.button_selected_description));
            }else{
                this.sendButton.setContentDescription(getResources().getString(StringRes.button_unselected_description));
            }
        }
    }

    final void updateInputPanel() {
        if (this.inputBar == null || this.sendButton == null) return;
        // The soft keyboard is hidden before either branch switches panels.
        UiUtils.hideSoftInputView(messageInput.getContext(), messageInput);
        if (this.sendButton.isSelected()) {
            messageInput.requestFocus();
            this.inputBar.setVisibility(View.VISIBLE);
            // The emoji panel is closed when the input bar opens so the two are not shown
            // together.
            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
        } else {
            this.inputBar.setVisibility(View.GONE);
            if (attachFragment != null) {
                attachFragment.scrollToTop();
            }
        }
    }

    private Unit triggerSend(String message) {
        // The message argument is ignored; sending is delegated to the action button's click, and
        // the result is always null.
        actionButton2.performClick();
        return null;
    }
  private void showActionDialog(BinderFeed feed, String type) {
    if (feed == null) {
      return;
    }
    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
    String title = ApplicationDelegate.getString(StringRes.confirm_dialog_title);
    String msg = ApplicationDelegate.getString(StringRes.confirm_dialog_message);
    builder.setTitle(title);
    builder.setMessage(msg);

    // This fragment handles both buttons. The extras carry objectId and itemId so the click
    // handler can find the feed, and the type serves as the dialog tag.
    builder.setPositiveButton(ApplicationDelegate.getString(StringRes.confirm_dialog_positive), this);
    builder.setNegativeButton(ApplicationDelegate.getString(StringRes.confirm_dialog_negative), this);
    Bundle args = new Bundle();
    args.putString("objectId", feed.getObjectId());
    args.putString("itemId", feed.getId());
    builder.setExtras(args);
    super.showDialogFragment(builder.create(), type);
  }



    private void updateListLayout(View target) {
        // The offset starts at 16dp and adds the height of each visible banner and the footer. At
        // density 2 with one 100px banner shown, it is 32 + 100 = 132px.
        int offset = UiUtils.dpToPx(getActivity(), 16.0F);
        if (bannerView.isShown()) {
            offset += bannerView.getHeight();
        }
        if (bannerContainer.isShown()) {
            offset += bannerContainer.getHeight();
        }
        if (actionBanner.isShown()) {
            offset += actionBanner.getHeight();
        }
        if (bannerLayout.isShown()) {
            offset += bannerLayout.getHeight();
        }
        if (footerView.isShown()) {
            offset += footerView.getHeight();
        }

        if (messageAdapter != null) {
            int newLinePosition = messageAdapter.findNewMessageLinePosition();
            if (newLinePosition != -1) {
                // Copied into a local because the lambda below can only capture an effectively
                // final value.
                int finalOffset = offset;
                // Posted so the scroll runs after the list has laid out.
                messageList.post(() -> scrollListToPosition(newLinePosition, finalOffset));
            } else {
                pendingScroll = true;
                // A negative difference means the list holds more items than the unread count.
                if (unreadCount - getListItemCount() < 0) {
                    messageList.post(this::scrollToTop);
                } else if (presenter != null) {
                    ((ChatView) presenter).setToolbarState(true,
                            null, false);
                }
            }
        }
        attachmentPanel.setVisibility(View.GONE);
        attachmentHidden = true;
    }

    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        VoiceRecorder.getInstance().stop2(true);
        // Orientation is unlocked only when no playback is running, so an active player keeps the
        // lock.
        if (feedMenuHelper != null && !feedMenuHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        audioController = null;
        isRecordingHold = false;
        isLocked = false;
        isTapHandled = false;
        onVoiceButtonClicked(false);
        setRecordingViewVisible(false);
        if (this.fadeAnimation != null) {
            this.fadeAnimation.cancel();
        }
    }

    private void openCopyToBinder(BinderFeed feed, List<Document2> resources, List<BinderPage> pages) {
        if (feed == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putInt("action_module", 2);

        // The copy action and its id are set only when there are resources to copy. The presenter
        // keeps them until a target is chosen.
        if (resources != null && !resources.isEmpty()) {
            bundle.putString("action_type", "action_copy_feed_resource");
            bundle.putInt("action_id", 124);
            if (presenter != null) {
                ((ChatView) presenter).setPendingCopyResources(resources);
            }
        }

        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.create_binder));
        bundle.putBoolean("show_current_binder", isPresenterReady());
        bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        // Without a presenter, or when binder selection is not allowed, the flow jumps straight to
        // the folder picker.
        if (presenter != null && ((ChatView) presenter).canSelectBinder()) {
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
        }
    }

    private void ensureRecorder() {
        // Created lazily, at most once per fragment instance.
        if (feedMenuHelper == null) {
            feedMenuHelper = new AudioPlaybackController(this);
        }
    }

    private void postRefresh() {
        // Refresh is queued on the timer handler as message 2 rather than run inline.
        timerHandler.sendEmptyMessage(2);
    }

    // Drafts are stored per binder under the key "C_<binderId>".
    private void restoreDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            String key = String.format("C_%s", binderId);
            String draft = ConfigPrefs.getString(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                Editable editable = messageInput.getText();
                editable.replace(0, editable.length(), draft);
            }
            // The key is removed even when the input is missing or the stored draft is empty, so a
            // saved draft is restored at most once.
            ConfigPrefs.remove(key);
        }
    }

    private void handleBinderItems(Binder2 binder) {
        List<Document2> documents = new ArrayList<Document2>();
        List<BinderPage> pages = new ArrayList<BinderPage>();
        for (EntityBase item : binder.getReferenceFiles()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof BinderPage) {
                pages.add((BinderPage) item);
            }
        }
        // Only the first document is kept, and only when there are no documents is the first page
        // used. Other entity types are ignored.
        if (!documents.isEmpty()) {
            binderInfo = documents.get(0);
        } else if (!pages.isEmpty()) {
            forwardPage = pages.get(0);
        }
        // The forward feed is cleared so the picker acts on the reference file, not on an earlier
        // feed.
        forwardFeed = null;
        openFilePicker();
    }

    private void insertMention(BinderFeed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(ItemStatusText.getDisplayName(feed))) {
            return;
        }
        clearSelection();

        // In an inbox binder, when the actor is shown as self, the mention uses the current user's
        // name instead of the feed's display name.
        String userName = String.format("@%s", !(feed.getActor2() != null && binder.isInbox() && feed.getActor2().isShownAsSelf())
                ? ItemStatusText.getDisplayName(feed).trim() :
                CoreManager.getInstance().getUserManager().getCurrentUser().getName());
        int cursorPosition = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when text may sit before the cursor. With the cursor at 5
        // this inserts " @Name "; at 0 it inserts "@Name ".
        if (cursorPosition > 0) {
            String s = String.format(" %s ", userName);
            editable.insert(cursorPosition, s);
        } else {
            String s = String.format("%s ", userName);
            editable.insert(cursorPosition, s);
        }
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }

        // Focus is requested 200 ms later rather than at once.
        messageInput.postDelayed(this::focusInput2, 200);
    }

    private void onCloseClick(View view) {
        // Marked before the presenter calls so later handlers can see that closing is in progress.
        closeRequested = true;
        if (presenter != null) {
            ((ChatView) presenter).updateTimestamp(null, null);
            presenter.showKeyboard();
        }
        setMode(false, 0);
    }

    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        // Returns null when there are no arguments or no wrapped UserBinderVO.
        UserBinderVO binder = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binder != null) {
            return binder.toUserBinder().getBoardId();
        }
        return null;
    }

    private void forwardRemindDate(Task remindFeed, long remindDate) {
        if (presenter != null) {
            ((ChatView) presenter).showPageAt(remindFeed, remindDate);
        }
    }

    private void onRemindDatePicked(Task feed, String tag, View v) {
        // Only the remind-date picker tag is handled, and it passes 0 as the date.
        if ("REMIND_DATE_PICKER".equals(tag) && presenter != null) {
            ((ChatView) presenter).showPageAt(feed, 0);
        }
    }

    private void onDialogDismiss(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatView) presenter).clearSelection();
        }
    }

    private void saveDraft() {
        String boardId = getBinderId();
        // Saving is skipped while an item is selected. Empty input writes nothing, and any older
        // draft for this binder was already consumed by restoreDraft.
        if (!TextUtils.isEmpty(boardId) && messageInput != null && !TextUtils.isEmpty(messageInput.getText())
                && selectedItem == null) {
            ConfigPrefs.putString(String.format("C_%s", boardId), messageInput.getText().toString());
        }
    }

    private int getListItemCount() {
        // Header views are counted so the result matches list positions. It is 0 while the adapter
        // or list is absent.
        return messageAdapter == null || messageList == null ? 0 : messageAdapter.getCount() + messageList.getHeaderViewsCount();
    }

    private void forwardTransaction(BinderTransaction checkedTransaction, long remindDate) {
        if (presenter != null) {
            ((ChatView) presenter).onTransactionUpdated(checkedTransaction, remindDate);
        }
    }

    private void restoreAttachFragment(Bundle savedInstanceState) {
        // After recreation the restored fragment is replaced with a new one, so its listener is
        // the current parent fragment.
        if (savedInstanceState != null) {
            attachFragment = (FileImportFragment) FragmentDialogHelper.findFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
            if (attachFragment != null) {
                FragmentDialogHelper.removeFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
            }

            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", "CHAT");
            // The parent fragment must implement FileImportListener, or this cast throws.
            attachFragment = FileImportFragment.newInstance((FileImportFragment.FileImportListener) getParentFragment(), getBinderId(), false, extras);
            FragmentDialogHelper.addFragment(getChildFragmentManager(), attachFragment, null, ViewIds.attach_fragment_container);
            return;
        }

        if (attachFragment == null) {
            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", "CHAT");
            attachFragment = FileImportFragment.newInstance((FileImportFragment.FileImportListener) getParentFragment(), getBinderId(), false, extras);
            FragmentDialogHelper.addFragment(getChildFragmentManager(), attachFragment, null, ViewIds.attach_fragment_container);
            return;
        }

        // The fragment already exists here, so only its listener is re-pointed at the current
        // parent.
        attachFragment = (FileImportFragment) FragmentDialogHelper.findFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
        if (attachFragment != null) {
            attachFragment.setListener((FileImportFragment.FileImportListener) getParentFragment());
        }
    }

    private void setRecordingMode(boolean isRecording) {
        // INVISIBLE rather than GONE keeps the input controls' space, so the row does not shift
        // while recording.
        if (isRecording) {
            onVoiceButtonClicked(false);
            placeholderView.setVisibility(View.VISIBLE);
            actionButton2.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            if (bannerLayout2 != null) {
                bannerLayout2.setVisibility(View.INVISIBLE);
            }
            sendButton2.setVisibility(View.INVISIBLE);
        } else {
            placeholderView.setVisibility(View.GONE);
            sendButton.setVisibility(hasCallFlagOrEmpty() ? View.VISIBLE : View.INVISIBLE);
            if (bannerLayout2 != null) {
                bannerLayout2.setVisibility(View.VISIBLE);
            }
            sendButton2.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
            // The default style puts the margin on the right of the action container; any other
            // style puts it on the left.
            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_DEFAULT) {
                params.setMargins(0, 0, getResources().getDimensionPixelSize(DimenRes.input_action_margin), 0);
            } else {
                params.setMargins(getResources().getDimensionPixelSize(DimenRes.input_action_margin), 0, 0, 0);
            }
            actionContainer.setLayoutParams(params);
        }
    }

    private void onRemindTransactionPicked(BinderTransaction feed, String tag, View v) {
        // Only the remind-date picker tag is handled, and it passes 0 as the date.
        if ("REMIND_DATE_PICKER".equals(tag) && presenter != null) {
            ((ChatView) presenter).onTransactionUpdated(feed, 0);
        }
    }

}
