/*
 * Shows a chat-style message list for one user binder, with a compose bar for new messages, an
 * edit bar for changing an existing message, speech-to-text input and file attachment. onCreate
 * unwraps the binder from the fragment arguments, copies its status into mode, and builds the
 * presenter, the share-file helper and a ChatController in that order. onViewCreated then builds
 * the list and adapter, wires the views through initViews and only then attaches itself to the
 * presenter. The presenter reports back through the FileUploadView callbacks, which refresh the
 * adapter and the mode-driven UI. The mode field is the shared state: 10 and 20 enable the context
 * menu and one menu label, 30 and 40 dim the list, and 40 hides the menu action.
 */
package app.servicerequest;

import app.ui.BaseFragment3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.DisplayConstants;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.chat3.SttEditingDialog;
import com.belrazo.mepsdk.chat3.SttState;
import com.belrazo.mepsdk.chat3.SttViewModel;
import com.belrazo.mepsdk.chat3.ToTextViewModel;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;

import java.util.List;

import dialog.AlertDialogBuilder;

import kotlin.Unit;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.chat.settings.ChatConfig;
import app.chatmodel.AsyncResult;
import app.contact.vcard.AsyncMessageTask;
import app.dialog.PermissionHelper;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui2.ActionTextView;

import org.parceler.Parcels;

public class BinderChatFragment extends BaseFragment3<BinderFileView> implements FileUploadView, TextWatcher, View.OnClickListener, SrShareFileHelper.ShareFileCallback, SrShareFileHelper.FileSelectorListener, UserBinderAdapter.ItemClickListener {
    public static final String TAG = "k";

    private View rootView;
    private RecyclerView messageList;
    private UserBinderAdapter adapter;
    /**
     * Created in onCreate around a ChatImpl of the binder; onDestroy releases it and sets it back
     * to null.
     */
    private ChatController subscription;
    private LinearLayout composeBar;
    private EmojiconAutoMentionedTextView inputField;
    private MaterialButton sendButton;
    private View inputDivider;
    private MaterialButton micButton;
    /**
     * Set in onCreate from the "UserBinderVO" argument; onCreate reads it straight away, so that
     * argument must unwrap to a non-null value.
     */
    private UserBinder binder;
    private STTViewHelper sttHelper;
    private ToTextViewModel sttViewModel;
    private LinearLayout editBar;
    private EmojiconAutoMentionedTextView editField;
    /**
     * Non-null only while a message is being edited; canShowMic hides the mic while it is set, and
     * resetComposer clears it.
     */
    private BinderFeed editingItem;
    private MaterialButton expandButton;

    private RelativeLayout bannerLayout;
    private LinearLayout progressBar;

    private Button speakButton;

    private TextView statusText;
    /**
     * Starts as the binder's status from getAcdSrStatus and is replaced by onCountChanged or
     * onRequestSolved (which sets 40); every later check compares it against 10, 20, 30 or 40.
     */
    private long mode;
    private SrShareFileHelper shareFileHelper;
    private AppCompatTextView sendText;
    private AppCompatTextView closeText;
    private View emptyView;

    /**
     * Ignores requestCode and just runs the runnable when there is one.
     */
    private static void runIfPresent(Runnable runnable, int requestCode) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Leaves edit mode: the edited item is dropped, the edit bar is swapped back for the compose
     * bar, and the keyboard is hidden using the edit field's window token; getActivity() is used
     * without a check, so the fragment must be attached.
     */
    private void resetComposer() {
        editingItem = null;
        if (editBar != null) {
            editBar.setVisibility(View.GONE);
        }
        if (composeBar != null) {
            composeBar.setVisibility(View.VISIBLE);
        }
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editField.getWindowToken(), 0);
    }

    /**
     * Dismiss callback for the STT editing dialog: it copies the cursor position from the dialog
     * text into inputField. The Unit return type lets the method reference fit the Kotlin
     * callback.
     */
    private Unit restoreSelection(CharSequence data) {
        int cursor = Selection.getSelectionStart(data);
        Selection.setSelection(inputField.getText(), cursor);
        return null;
    }

    /**
     * Observer of the STT state LiveData: it sends each known state to its handler and only logs
     * any other state.
     */
    private void handleSttState(SttState state) {
        switch (state) {
            case STT_IDLE:
                handleSttIdle();
                break;
            case STT_LISTENING:
                handleSttListening();
                break;
            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;
            default:
                Log.d(TAG, "onViewCreated: {} ignored!", state);
                break;
        }
    }

    /**
     * Asks the permission helper under request code 20190 and runs the callback when the helper
     * reports back. The return value only says whether RECORD_AUDIO was already granted at the
     * time of the call. When the fragment is detached, it returns false and makes no request.
     */
    private boolean requestAudioPermission(Runnable callback) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        PermissionHelper.PermissionCallback permissionCallback = requestCode -> runIfPresent(callback, requestCode);
        permissionHelper.requestPermissionsForCode(activity, 20190, permissionCallback);
        return PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    // Statuses 30 and 40 dim the list and hide the input area.
    private void updateModeUi() {
        // For example, mode 40 gives alpha 0.5, hides the banner, shows the empty view and shows
        // the status text; mode 10 does the reverse.
        boolean disabled = mode == 40L || mode == 30L;
        if (messageList != null) {
            messageList.setAlpha(disabled ? 0.5f : 1.0f);
        }
        if (bannerLayout != null) {
            bannerLayout.setVisibility(disabled ? View.GONE : View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(disabled ? View.VISIBLE : View.GONE);
        }
        setStatusVisible(disabled);
    }

    /**
     * First step of the owner lookup in onItemInfoClick: the page of the item's page comment, or
     * null when there is no comment.
     */
    private Page findOwnerOf(BinderFeed item) {
        return item.getPageComment() != null ? item.getPageComment().getPage() : null;
    }

    private void setStatusVisible(boolean visible) {
        if (statusText != null) {
            if (visible) {
                statusText.setVisibility(View.VISIBLE);
                // Only disabled modes reach this line, so 40 gets one message and 30 gets the
                // other.
                int resId = mode == 40 ? StringRes.Sd : StringRes.cm;
                statusText.setText(resId);
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Second step of the owner lookup: the page of the flow's base object when that object is a
     * Position, otherwise null.
     */
    private Page resolveSenderOf(BinderFeed item) {
        return item.getFlow() != null && item.getFlow().getBaseObject() != null &&
                item.getFlow().getBaseObject() instanceof Position
                ? ((Position) item.getFlow().getBaseObject()).getPage()
                : null;
    }

    /**
     * The negative button only closes the dialog; the positive button calls deleteItem, which
     * hands the item to presenter.showItem.
     */
    private void confirmRemove(BinderFeed item) {
        if (item == null) return;
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.r6)
                .setMessage(StringRes.u6)
                .setNegativeButton(StringRes.X3, null)
                .setPositiveButton(StringRes.l6, (dialog, which) -> deleteItem(item, dialog, which));
        builder.show();
    }

    /**
     * Finds and wires the input views. It must run after sttViewModel is assigned, because
     * STTViewHelper takes it. It replaces rootView with the child found by id, which later serves
     * as the snackbar anchor. The last three calls set the starting states from the current mode
     * and the empty input.
     */
    private void initViews(View root) {
        rootView = root.findViewById(ViewIds.ot);
        sttHelper = new STTViewHelper(requireContext(), root, sttViewModel, getViewLifecycleOwner());
        speakButton = root.findViewById(ViewIds.x4);
        speakButton.setOnClickListener(this::onSttClick);
        // onTextChanged also hides this button whenever the input has text.
        speakButton.setVisibility(BinderUtil.isFeatureEnabled() ? View.VISIBLE : View.GONE);

        root.findViewById(ViewIds.Xh).setVisibility(View.GONE);
        progressBar = root.findViewById(ViewIds.Ii);

        composeBar = root.findViewById(ViewIds.Cj);
        inputField = root.findViewById(ViewIds.Sa);
        // When chat use is not allowed, only the field's visibility changes; the watcher below is
        // still attached.
        if (!CoreManager.getInstance().getBinderManager().canUseChat()) {
            inputField.setVisibility(View.GONE);
        }
        inputField.addTextChangedListener(this);
        sendButton = root.findViewById(ViewIds.q4);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(this);
        inputDivider = root.findViewById(ViewIds.Ck);
        micButton = root.findViewById(ViewIds.bf);
        micButton.setOnClickListener(this);

        editBar = root.findViewById(ViewIds.ej);
        editField = root.findViewById(ViewIds.db);
        // Enables the save text only when the trimmed edit is non-empty, so a whitespace-only edit
        // cannot be submitted; the null check covers changes made before sendText is looked up
        // further down.
        editField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sendText != null) {
                    sendText.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
            }
        });
        expandButton = root.findViewById(ViewIds.o3);
        expandButton.setOnClickListener(this::showSttDialog);
        closeText = root.findViewById(ViewIds.TA);
        sendText = root.findViewById(ViewIds.ZE);
        sendText.setOnClickListener(this);
        closeText.setOnClickListener(this);

        statusText = root.findViewById(ViewIds.r0);
        bannerLayout = root.findViewById(ViewIds.Bd);
        emptyView = root.findViewById(ViewIds.s0);
        updateModeUi();

        updateMicVisibility();
        updateSendEnabled();
    }

    private void onSttClick(View view) {
        performSttClick(view);
    }

    /**
     * Shares an activity-scoped SttViewModel with the dialog. It passes the current input, and the
     * callbacks copy text changes back into inputField, restore the cursor on dismiss and press
     * send on submit. The dialog opens at the current cursor position.
     */
    private void showSttDialog(View view) {
        SttViewModel editingViewModel = new ViewModelProvider(requireActivity()).get(SttViewModel.class);
        editingViewModel.setPendingText(inputField.getText().toString());
        editingViewModel.setTextChangedCallback(this::setInputText);
        editingViewModel.setDismissCallback(this::restoreSelection);
        editingViewModel.setSubmitCallback(this::onSendSpeech);

        SttEditingDialog.Companion.show(getParentFragmentManager(), getString(StringRes.hv),
                Selection.getSelectionStart(inputField.getText()));
    }

    /**
     * Only the idle state starts recognition: permission is requested and startStt runs from the
     * permission callback. Taps while listening or recognizing are logged and dropped, so a
     * running session is not restarted.
     */
    private void performSttClick(View view) {
        Log.d(TAG, "performSttIconClick: ");
        SttState state = sttViewModel.getCurrentState();
        switch (state) {
            case STT_IDLE:
                requestAudioPermission(this::startStt);
                break;
            case STT_LISTENING:
            case STT_RECOGNIZING:
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }
    }

    private void updateMicVisibility() {
        if (micButton != null) {
            micButton.setVisibility(canShowMic() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateExpandVisibility() {
        // The expand button appears once the input wraps to four lines: three lines hide it, four
        // or more show it.
        if (inputField.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    private void updateSendEnabled() {
        // Any non-empty text, including only spaces, enables the button; onClick then rejects text
        // that is empty after trimming.
        boolean enabled = !TextUtils.isEmpty(inputField.getText());
        if (sendButton != null) {
            sendButton.setEnabled(enabled);
        }
    }

    /**
     * Falls back to the first palette color when the argument is missing.
     */
    private String getBadgeColor() {
        return getArguments().getString("type_badge_color", DisplayConstants.colorHexPalette[0]);
    }

    /**
     * Ignores the text argument and presses send, which reads inputField; this relies on the
     * dialog's text-changed callback having already filled that field.
     */
    private Unit onSendSpeech(String text) {
        sendButton.performClick();
        return null;
    }

    /**
     * Passed to the adapter as its user id; defaults to 0 when the argument is missing.
     */
    private long getChannelSequence() {
        return getArguments().getLong("type_channel_sequence", 0);
    }

    /**
     * On return to idle, the composer is reset (which also ends any edit) and the input filters
     * applied while listening are removed.
     */
    private void handleSttIdle() {
        Log.d(TAG, "handleSttIdle: ");
        resetComposer();
        AndroidUtils.clearInputFilters(inputField);
    }

    /**
     * While listening, the compose bar is hidden and inputField gets an empty input filter;
     * handleSttIdle and onSttResult undo that filter.
     */
    private void handleSttListening() {
        Log.d(TAG, "handleSttListening: ");
        if (composeBar != null) {
            composeBar.setVisibility(View.GONE);
        }
        AndroidUtils.applyEmptyInputFilter(inputField);
    }

    private void handleSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    /**
     * True only when the feature allows adding files, no edit is open, and the input is empty or
     * not yet created; typing "a" hides the mic and clearing the text shows it again.
     */
    private boolean canShowMic() {
        return MeetFeatureConfig.canAddFile() && editingItem == null
                && (inputField == null || TextUtils.isEmpty(inputField.getText()));
    }

    private void onLineCountChanged() {
        updateExpandVisibility();
    }

    /**
     * Needs more than one item and scrolls to the last adapter index; with 5 items it scrolls to
     * position 4, and with 0 or 1 item it does nothing.
     */
    private void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 1 && messageList != null) {
            RecyclerView recyclerView = messageList;
            int bottom = adapter.getItemCount() - 1;
            recyclerView.scrollToPosition(bottom);
        }
    }

    private void focusEditField() {
        editField.requestFocus();
        UiUtils.showKeyboard(editField.getContext(), editField);
    }

    private void focusInputField() {
        inputField.setSelection(inputField.getText().length());
        inputField.requestFocus();
        UiUtils.showKeyboard(requireActivity(), inputField);
    }

    private void startStt() {
        sttHelper.show();
    }

    /**
     * Posts on the current thread's looper with a 20 ms delay, so the scroll runs after the
     * adapter refresh that both callers perform first.
     */
    private void scheduleScrollToBottom() {
        new Handler().postDelayed(this::scrollToBottom, 20);
    }

    /**
     * Hands a default ChatConfig to the controller; onCreate calls it only after subscription has
     * been built.
     */
    private void requestInitialLoad() {
        ChatConfig config = new ChatConfig();
        if (subscription != null) {
            subscription.setConfig(config);
        }
    }

    /**
     * Setting the text fires this fragment's TextWatcher, so the mic, send and speak states follow
     * the dialog's text.
     */
    private Unit setInputText(CharSequence text) {
        inputField.setText(text);
        return null;
    }

    /**
     * Positive button of the confirmation dialog from onOptionsItemSelected: it closes the
     * keyboard and any open file selector, then reports code 40 to the presenter.
     */
    private void onSwitchToMode(DialogInterface dialog, int which) {
        UiUtils.hideActivityKeyboard(getActivity());
        shareFileHelper.dismissFileSelector();

        presenter.showErrorCode(40);
    }

    /**
     * A custom action view takes over the menu item's clicks, so the click is routed back into
     * onOptionsItemSelected by hand.
     */
    private void onMenuAction(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    private void deleteItem(BinderFeed item, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.showItem(item);
        }
    }

    /**
     * Cancels any running STT session before editing starts. The edit bar opens only when a post
     * is given: it is prefilled with the post's display name, the cursor goes to the end and focus
     * follows after 200 ms. With a null post, only editingItem changes.
     */
    private void startEdit(BinderFeed item, Post post) {
        if (item == null || inputField == null) return;
        if (sttHelper != null) {
            sttHelper.performCancel();
        }
        editingItem = item;
        if (post != null) {
            String displayName = BinderCommentUtil.getDisplayName(post);
            if (composeBar != null) {
                composeBar.setVisibility(View.GONE);
            }
            editBar.setVisibility(View.VISIBLE);
            editField.setText(displayName);
            editField.setSelection(displayName.length());
            editField.postDelayed(this::focusEditField, 200);
        }
    }

    /**
     * Only a Page or a Document2 opens the page viewer; any other entity type or a null argument
     * does nothing.
     */
    private void openEntity(BinderFeed item, EntityBase entity) {
        if (item == null || entity == null) return;
        if (entity instanceof Page || entity instanceof Document2) {
            Navigator.navigateToPageViewSimple(getActivity(), item.getCurrentUser(), entity);
        }
    }

    /**
     * Observer of the recognized-text LiveData. On COMPLETED, it removes the listening filter,
     * puts the text (which must be a CharSequence) into the input and focuses it after 100 ms with
     * the cursor at the end. Other states are only logged.
     */
    private void onSttResult(AsyncResult data) {
        if (data != null) {
            switch (data.getState()) {
                case COMPLETED:
                    if (inputField != null) {
                        AndroidUtils.clearInputFilters(inputField);
                        inputField.setText((CharSequence) data.getData());
                        inputField.postDelayed(this::focusInputField, 100);
                    }
                    break;
                default:
                    Log.w(TAG, "onViewCreated: state ignored!");
                    break;
            }
        }
    }

    @Override
    public void onBinderFilesSelected(Folder parentFolder, List<String> resourceUuids) {
        if (presenter != null) {
            presenter.addAttachments(parentFolder, resourceUuids);
        }
    }

    /**
     * Redraws the whole list without reading the items argument.
     */
    @Override
    public void onItemsAdded(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemsRemoved(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.removeItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the changed items, redraws, then schedules the scroll.
     */
    @Override
    public void onItemsChanged(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
        scheduleScrollToBottom();
    }

    /**
     * Marks the request as solved: mode becomes 40, the rebuilt options menu hides its action, the
     * list is dimmed and a snackbar confirms on rootView.
     */
    @Override
    public void onRequestSolved() {
        mode = 40L;
        getActivity().invalidateOptionsMenu();
        updateModeUi();
        if (rootView != null) {
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.X4, 0);
        }
    }

    /**
     * Replaces the adapter's contents instead of appending to them.
     */
    @Override
    public void onItemsLoaded(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        scheduleScrollToBottom();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Posted because getLineCount reflects the new text only after the next layout pass.
        inputField.post(this::onLineCountChanged);
    }

    @Override
    public void onDocScanned(Folder folder, List<String> images, boolean deleteImages) {
        if (presenter != null) {
            presenter.addAttachments(folder, images);
        }
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * The presenter calls this when an attachment's content type is refused.
     */
    @Override
    public void onLoadStarted() {
        new AlertDialogBuilder(requireActivity())
                .setMessage(StringRes.Dz)
                .setPositiveButton(StringRes.pj, null)
                .show();
    }

    @Override
    public void showError(int code, String message) {
        AndroidUtils.showUploadError(getContext(), code, message);
    }

    @Override
    public void onVideoReady(AsyncMessageTask.VideoInfo videoItem) {
        if (presenter != null) {
            presenter.addMessage(videoItem, null);
        }
    }

    /**
     * Exactly one image goes to sendMessage; any other count goes to addItems, so a list of 3 (and
     * an empty list) takes the second branch. Nothing happens without a presenter.
     */
    @Override
    public void onPhotosReady(List<AsyncMessageTask.ImageInfo> list) {
        if (list.size() == 1) {
            AsyncMessageTask.ImageInfo item = list.get(0);
            if (presenter != null) {
                presenter.sendMessage(item, null);
            }
        } else if (presenter != null) {
            presenter.addItems(list, null);
        }
    }

    /**
     * With nothing to show, the host activity is closed.
     */
    @Override
    public void onNoData() {
        getActivity().finish();
    }

    /**
     * The document count becomes the adapter's unread count; null counts as 0.
     */
    @Override
    public void onFilesLoaded(List<Document2> files) {
        if (adapter != null) {
            adapter.setUnreadCount(files == null ? 0 : files.size());
        }
    }

    @Override
    public void onFilesReady(Folder parentFolder, List<Uri> list, boolean deleteFiles) {
        if (presenter != null) {
            presenter.uploadFiles(parentFolder, list);
        }
    }

    @Override
    public void onFinished() {
    }

    /**
     * Puts the configured maximum file size, formatted for display, into the message.
     */
    @Override
    public void showNotSupportedError() {
        String size = FileUtils.formatSize(MeetFeatureConfig.getPresenceStore().getMaxFileSize());
        new AlertDialogBuilder(requireActivity())
                .setMessage(getString(StringRes.Cz, size))
                .setPositiveButton(StringRes.pj, null)
                .show();
    }

    /**
     * Dispatches by view id. Send posts the input text, the mic opens the file selector for this
     * binder's board, close cancels an edit, and save submits the edit. Save checks editingItem so
     * that a tap after a reset does nothing.
     */
    @Override
    public void onClick(View item) {
        if (item.getId() == ViewIds.q4) {
            String text = inputField.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // The presenter gets the untrimmed text; the field is cleared afterwards, which also
            // re-enables the mic through onTextChanged.
            presenter.showMessage(text);
            if (inputField != null) {
                inputField.setText("");
            }
        } else if (item.getId() == ViewIds.bf) {
            UiUtils.hideActivityKeyboard(getActivity());
            shareFileHelper.showFileSelector(getChildFragmentManager(), binder.getBoardId(), "SR");
        } else if (item.getId() == ViewIds.TA) {
            resetComposer();
        } else if (item.getId() == ViewIds.ZE && editingItem != null) {
            // An update is sent only when the trimmed edit differs from the current display name.
            // With "Hi" and an edit of "Hi ", nothing is sent, but the bar still closes; when
            // something is sent, it is the untrimmed text.
            if (!BinderCommentUtil.getDisplayName(editingItem.getBoardComment()).equals(editField.getText().toString().trim())) {
                presenter.updateItem(editingItem, editField.getText().toString());
            }
            resetComposer();
        }
    }

    @Override
    public void onSelectorShown() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectorDismissed() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the adapter's selected item, because the menu is built for the whole list rather
        // than one row.
        BinderFeed feed = adapter.getSelectedItem();
        if (feed == null) {
            return super.onContextItemSelected(item);
        }
        // 101 edits the message, 102 removes it
        switch (item.getItemId()) {
            case 101:
                startEdit(feed, feed.getBoardComment());
                return true;
            case 102:
                confirmRemove(feed);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedData) {
        // Order matters: the binder must exist before mode, the presenter, the helper and the
        // controller are built from it, and the initial load comes last.
        super.onCreate(savedData);
        Parcelable binderArg = getArguments().getParcelable("UserBinderVO");
        UserBinderVO binderVo = (UserBinderVO) Parcels.unwrap(binderArg);
        if (binderVo != null) {
            binder = binderVo.toUserBinder();
        }
        mode = binder.getAcdSrStatus();
        presenter = new BinderPresenter();
        presenter.initialize(binder);

        shareFileHelper = new SrShareFileHelper(this, permissionHelper, this, this);
        shareFileHelper.setPendingBinderId(binder.getBoardId());

        subscription = new ChatController(new ChatImpl(binder));
        requestInitialLoad();
    }

    /**
     * Returns an empty menu unless chat use is allowed and mode is 10 or 20.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);
        if (!CoreManager.getInstance().getBinderManager().canUseChat()) {
            return;
        }
        if (mode != 20 && mode != 10) {
            return;
        }
        BinderFeed item = adapter.getSelectedItem();
        if (item == null) return;
        ChatPermissions permissions = new ChatPermissions(item.getCurrentUser(), false);
        boolean withinRetention = ItemStatusText.isWithinTimeWindow(item, BinderUtil.getEarliestRetention(null));
        boolean withinDelete = ItemStatusText.isWithinTimeWindow(item, BinderUtil.getEarliestDeleteTime(null));
        // Item 101 needs the retention window, ItemStatusText.isCurrentUserTurn and canOpen. Item
        // 102 needs the delete window, isAwaitingAction and canSign.
        boolean canEdit = withinRetention && ItemStatusText.isCurrentUserTurn(item) && permissions.canOpen();
        boolean canReassign = withinDelete && ItemStatusText.isAwaitingAction(item) && permissions.canSign();
        if (canEdit) {
            menu.add(1, 101, 0, getString(StringRes.M8));
        }
        if (canReassign) {
            menu.add(1, 102, 0, getString(StringRes.l6));
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu: modes 10 and 20 get one label and every other mode
     * gets the other. The item is hidden only at mode 40.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.t, menu);

        MenuItem item = menu.findItem(ViewIds.an);
        ActionTextView actionTextView = new ActionTextView(requireContext());
        if (mode == 20 || mode == 10) {
            actionTextView.setText(getString(StringRes.V4));
        } else {
            actionTextView.setText(getString(StringRes.Yl));
        }
        actionTextView.setOnClickListener(v -> onMenuAction(item, v));
        item.setActionView(actionTextView);
        item.setVisible(mode != 40L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.g3, container, false);
        return rootView;
    }

    /**
     * Releases the controller, the presenter and the file helper before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.releaseAll();
            subscription = null;
        }
        if (presenter != null) {
            presenter.cleanup();
        }
        if (shareFileHelper != null) {
            shareFileHelper.release();
        }
        super.onDestroy();
    }

    /**
     * Home closes the activity. The action item at mode 30 reports code 10 directly; at any other
     * mode it asks for confirmation first, and onSwitchToMode then reports code 40. Every path
     * still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == ViewIds.an && presenter != null) {
            if (mode == 30L) {
                presenter.showErrorCode(10);
            } else {
                new AlertDialogBuilder(getContext())
                        .setTitle(ApplicationDelegate.getStringById(StringRes.Sf))
                        .setMessage(ApplicationDelegate.getStringById(StringRes.Cv))
                        .setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3), null)
                        .setPositiveButton(ApplicationDelegate.getStringById(StringRes.V4), this::onSwitchToMode)
                        .show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit is forwarded to the STT view model as its audio path.
        if (sttViewModel != null) {
            sttViewModel.setAudioPath(s.toString());
        }
        updateMicVisibility();
        updateSendEnabled();
        if (speakButton != null) {
            // Typing "ok" hides the speak button and the mic and enables send; clearing the text
            // reverses this when the feature is enabled.
            int visibility = !TextUtils.isEmpty(s)
                    || !BinderUtil.isFeatureEnabled() ? View.GONE : View.VISIBLE;
            speakButton.setVisibility(visibility);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-scoped, so STTViewHelper and this fragment see the same view model; the
        // observers are tied to the view lifecycle.
        sttViewModel = new ViewModelProvider(requireActivity()).get(ToTextViewModel.class);
        sttViewModel.getTextResult().observe(getViewLifecycleOwner(), this::onSttResult);
        sttViewModel.getSttState().observe(getViewLifecycleOwner(), this::handleSttState);
        Toolbar toolbar = view.findViewById(ViewIds.ry);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        messageList = view.findViewById(ViewIds.Xv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stack-from-end and reverse layout are set together on the same manager.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        messageList.setHasFixedSize(true);
        messageList.setNestedScrollingEnabled(false);
        messageList.setLayoutManager(layoutManager);
        adapter = new UserBinderAdapter();
        adapter.setBinder(binder);
        adapter.setBinderColor(getBadgeColor());
        adapter.setUserId(getChannelSequence());
        adapter.setItemClickListener(this);
        messageList.setAdapter(adapter);
        messageList.setOnCreateContextMenuListener(this);
        // Views are wired before attachView, so presenter callbacks find them in place;
        // restoreFileSelector then reconnects the helper to the child fragment manager.
        initViews(view);
        presenter.attachView(this);
        if (shareFileHelper != null) {
            shareFileHelper.restoreFileSelector(getChildFragmentManager());
        }
    }

    @Override
    public void onCountChanged(int count) {
        // The reported value is stored as the new mode, then the menu and the dimming are
        // refreshed.
        mode = count;
        getActivity().invalidateOptionsMenu();
        updateModeUi();
    }

    @Override
    public void onItemInfoClick(BinderFeed item) {
        if (item == null) return;
        // Owner lookup chain: the page from the page comment, then the page from a Position flow,
        // then the item's first page. When there is no first page, the item's file is opened
        // instead.
        Page owner = findOwnerOf(item);
        if (owner == null) {
            owner = resolveSenderOf(item);
        }
        if (owner == null) {
            owner = item.getFirstPage();
            if (owner == null) {
                openEntity(item, item.getFile());
                return;
            }
            List<Page> pages = item.getPages();
            if (pages != null) {
                // Picks the first non-deleted page. With [deleted A, B], owner is B; when every
                // entry is deleted, owner is left as the last one scanned.
                for (int i = 0; i < pages.size(); i++) {
                    owner = pages.get(i);
                    if (owner != null && !owner.isDeleted()) {
                        break;
                    }
                }
            }
        }
        openEntity(item, owner);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are dropped before the file helper sees them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (shareFileHelper != null) {
            shareFileHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

}
