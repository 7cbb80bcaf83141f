/*
 * Hosts a live chat screen: a list of comments shown through LiveChatAdapter, a text input with a
 * send button, and an attachment panel driven by FlowShareFileHelper. onCreate builds the
 * attachment helper and a MentionViewModel presenter for the binder id taken from the arguments.
 * onViewCreated wires the views, attaches the presenter and sets the send state, so it depends on
 * onCreate having run first. User actions go out through the presenter (sendText, sendAttachment),
 * and the presenter pushes list changes back through the ChatView methods. onDestroyView detaches
 * the presenter, and onDestroy cleans up the presenter and releases the attachment helper.
 */
package chat;

import app.files.AttachmentProvider;
import app.feed.CoreManager;
import app.feed2.FlowShareFileHelper;
import app.feature.MeetFeatureConfig;
import app.resources.ColorRes;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseListFragment;
import app.dialog.PermissionHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.contact.vcard.AsyncMessageTask;

import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.ChatItem;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.util.Log;

import files.FileInfo;

import java.util.List;

/**
 * Acts as its own click, long-click, file-share, file-selector and adapter item listener, so the
 * views, helper and adapter it creates all call back into this instance.
 */
public class ChatFragment extends BaseListFragment implements ChatView, View.OnClickListener,
        View.OnLongClickListener, FlowShareFileHelper.FileShareListener,
        FlowShareFileHelper.FileSelectorCallback, LiveChatAdapter.ItemActionListener {

    /**
     * Log tag used by the photo and video picker callbacks.
     */
    final static String TAG = "b";
    private LiveChatAdapter adapter;

    /**
     * Package-private so ChatFragmentCallback can reach it; it is null after onDestroy, which is
     * why most call sites check it first.
     */
    ChatPresenter presenter;

    /**
     * Created with the fragment, handed to the attachment helper in onCreate and used by
     * onItemAction to request a permission before sharing.
     */
    private final PermissionHelper<ChatFragment> host = PermissionHelper.forDialog(this);

    private View rootView;

    private Button toggleButton;
    private Button sendButton;

    private EditText inputField;
    private ImageView iconView;
    private LinearLayout panel;

    private Listener listener;

    /**
     * Built in onCreate, released and set to null in onDestroy.
     */
    protected FlowShareFileHelper attachmentManager;

    /**
     * Only comments of type 1, which the adapter renders as text rows, get a menu entry, and only
     * while the feature flag allows it; the entry is added with order 0, which is what
     * onContextItemSelected tests.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            ChatFragment.super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            // The position comes from the AdapterContextMenuInfo that the list view supplies for
            // the long-pressed row.
            Comment comment = (Comment)getListView().getItemAtPosition(menuInfo.position);

            if (comment != null && comment.getType() == 1 && !FeatureFlags.isContextMenuDisabled()) {
                contextMenu.add(0, 1, 0, StringRes.chat_context_action);
                UiUtils.hideSoftInputView(getActivity(), inputField);
            }
        }
    };

    /**
     * Returns an empty string when the fragment has no arguments; the same value goes to the
     * attachment helper and to presenter.initialize.
     */
    private String getBinderId() {
        if (getArguments() != null) {
            return getArguments().getString("binder_id");
        }
        return "";
    }

    /**
     * Shows the file selector in the child fragment manager; it is reached only from refreshPanel
     * when the panel opens.
     */
    private void syncBinderId() {
        if (attachmentManager != null) {
            attachmentManager.showFileSelector(getChildFragmentManager());
        }
    }

    /**
     * The cast requires the presenter to implement AttachmentProvider. Share results come back
     * through ChatFragmentCallback, which forwards them to the presenter together with this
     * document.
     */
    private void deleteMessage(Document2 doc, int actionId) {
        FileActions.shareFile(getActivity(), (AttachmentProvider) presenter, doc, new ChatFragmentCallback(this, doc));
    }

    /**
     * The value 4 is EditorInfo.IME_ACTION_SEND. A soft-keyboard action arrives with a null event,
     * and a hardware Enter arrives as both key down and key up, so acting only on null or
     * ACTION_UP sends once per press. Returning false leaves default handling in place.
     */
    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == 4 && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            sendMessage(sendButton);
        }
        return false;
    }

    /**
     * The selected state must be flipped before refreshPanel runs, because refreshPanel reads it
     * to decide whether to open or close the panel.
     */
    private void toggleAttachPanel() {
        toggleAttachButton();
        refreshPanel();
    }

    private void refreshPanel() {
        // Both views are null until onViewCreated runs.
        if (panel == null || toggleButton == null) {
            return;
        }
        UiUtils.hideSoftInputView(inputField.getContext(), inputField);
        if (toggleButton.isSelected()) {
            inputField.requestFocus();
            panel.setVisibility(View.VISIBLE);
            syncBinderId();
            return;
        }
        panel.setVisibility(View.GONE);
        if (attachmentManager != null) {
            attachmentManager.dismissFileSelector();
        }
    }

    /**
     * Empty input does nothing; non-empty input is cleared even when there is no presenter to send
     * it.
     */
    private void sendMessage(View view) {
        AndroidUtils.hideSoftKeyboard2(view.getContext(), view);
        CharSequence text = inputField.getText();
        if (text != null && text.length() != 0) {
            if (presenter != null)
                presenter.sendText(text.toString());
            inputField.setText("");
        }
    }

    @Override
    public void openAttachment(String url, String fileName, Document2 doc) {
        FileActions.download2(getActivity(), Uri.parse(url.toString()), fileName);
        PostActivityUtil.logFileDownloaded(doc);
    }

    /**
     * When sending becomes disabled while the panel is open, closes the panel through the same
     * toggle path the attach button uses.
     */
    public void hideAttachIfDisabled() {
        boolean sendEnabled = presenter.isSendEnabled();
        if (toggleButton.isSelected() && !sendEnabled) {
            toggleAttachPanel();
        }
    }

    @Override
    public void refreshAdapter(boolean paramBoolean) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addMessages(List<ChatItem> items) {
        // Items must be Comment instances, or the cast throws ClassCastException.
        if (adapter != null && items != null) {
            for (ChatItem item : items) {
                adapter.add((Comment) item);
            }
        }
    }

    @Override
    public void appendMessages(List<ChatItem> items) {
        // Removes each given item from the adapter.
        if (adapter != null && items != null) {
            for (ChatItem item : items) {
                adapter.remove((Comment) item);
            }
        }
    }

    @Override
    public void setListItems(List<ChatItem> items) {
        // Change notification is turned off during the batch add and a single notifyDataSetChanged
        // follows. Existing rows are kept, and a null or empty list leaves the adapter untouched.
        if (items != null && !items.isEmpty()) {
            adapter.setNotifyOnChange(false);
            for (ChatItem item : items) {
                adapter.add((Comment) item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(Listener paramListener) {
        listener = paramListener;
    }

    public void toggleAttachButton() {
        if (toggleButton != null)
            toggleButton.setSelected(!toggleButton.isSelected());
    }

    /**
     * Example: with sending enabled and input "hi", the input, send and attach controls are all
     * enabled; with empty input only send is disabled; with sending disabled, all three are
     * disabled.
     */
    public void updateSendState() {
        boolean sendEnabled = presenter.isSendEnabled();
        inputField.setEnabled(sendEnabled);
        boolean canSend = sendEnabled && !TextUtils.isEmpty(inputField.getText());
        sendButton.setEnabled(canSend);
        toggleButton.setEnabled(sendEnabled);
    }

    /**
     * Called from the adapter's delete button. A null document or a detached fragment ends it
     * early; otherwise the permission callback runs deleteMessage with the action id it reports.
     */
    @Override
    public void onItemAction(final Document2 doc) {
        if (doc == null) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        host.requestPermission(act, 20160, actionId -> deleteMessage(doc, actionId));
    }

    @Override
    public void onAddButtonVisibilityChanged(String module, boolean show) {}

    @Override
    public void onDismissRequested() {}

    @Override
    public void onError(int errorCode, String errorMessage) {}

    @Override
    public void onDocScanned(Folder target, List<String> uris, boolean sendMsg) {}

    @Override
    public void onEntityChanged(DefaultEntity targetBinder, EntityTree requestId) {}

    @Override
    public void onFilesAttached(Folder target, List<String> attached) {}

    @Override
    public void onLocationPicked(AsyncMessageTask.ImageInfo item, String address) {}

    @Override
    public void onPagesImported(String binderId, List<Document2> attached) {}

    @Override
    public void onPhotosPicked(List<AsyncMessageTask.ImageInfo> picked) {
        Log.i(TAG, "createImageFiles");
        // Each picked image is resolved to a FileInfo against the activity and sent as its own
        // attachment.
        for (int i = 0; i < picked.size(); i++) {
            final AsyncMessageTask.ImageInfo item = picked.get(i);
            FileInfo fileInfo = FileInfo.fromUri(getActivity(), item.uri);
            if (presenter != null)
                presenter.sendAttachment(fileInfo);
        }
    }

    @Override
    public void onUrisPicked(Folder target, List<Uri> uris, boolean sendMsg) {
        // The target folder and sendMsg flag are ignored; each uri is sent as a separate
        // attachment.
        for (int i = 0; i < uris.size(); i++) {
            FileInfo fileInfo = FileInfo.fromUri(getActivity(), uris.get(i));
            if (presenter != null)
                presenter.sendAttachment(fileInfo);
        }
    }

    @Override
    public void onVideoPicked(AsyncMessageTask.VideoInfo item) {
        Log.i(TAG, "createVideoFile");
        FileInfo fileInfo = FileInfo.fromUri(getActivity(), item.uri);
        if (presenter != null)
            presenter.sendAttachment(fileInfo);
    }

    @Override
    public void onWebNoteCreated(String filePath,  String fileName) {}

    @Override
    public void onWebUrlAdded(String url, String imgUrl) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All results go to the attachment helper, which owns the pickers it started.
        if (attachmentManager != null) {
            attachmentManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        // Only the send and attach button ids are handled; clicks from other views are ignored.
        int id = view.getId();
        if (id == ViewIds.chat_send) {
            sendMessage(view);
        } else if (id == ViewIds.chat_attach){
            toggleAttachPanel();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Comment comment = null;
        // Any failure while looking up the row leaves comment null, so the method returns false.
        try {
            comment = (Comment)super.getListView().getItemAtPosition(localAdapterContextMenuInfo.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (comment == null) {
            return false;
        }
        // Order 0 is the entry added by contextMenuListener: it copies the comment text to the
        // clipboard and shows a confirmation toast.
        if (item.getOrder() == 0) {
            ToastUtil.copyToClipboard(getContext(), comment.getText());
            UiUtils.showShortToast(getContext(), StringRes.chat_context_action_done);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onLongClick(View view) {
        // Consumes every long click.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built before the presenter, and both receive the argument binder id.
        attachmentManager = new FlowShareFileHelper(this, host, this, this, "MEET_CHAT", getBinderId());
        presenter = new MentionViewModel();
        presenter.initialize(getBinderId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_live_chat, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // After cleanup both fields are set to null, so late callbacks such as
        // ChatFragmentCallback skip them.
        AndroidUtils.hideSoftKeyboard2(getActivity(), getView());
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (attachmentManager != null) {
            attachmentManager.release();
            attachmentManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only detaches the view here; the presenter stays alive and onViewCreated attaches it
        // again to a recreated view.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDivider(null);

        adapter = new LiveChatAdapter(getContext(), this);
        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        panel = view.findViewById(ViewIds.chat_attach_panel);
        toggleButton = (Button) view.findViewById(ViewIds.chat_attach);
        // The attach toggle is shown only when both the current user's attachment setting and the
        // meet feature config allow files.
        boolean isEnableAttachment = CoreManager.getInstance().getUserManager().getCurrentUser().isAttachmentEnabled();
        boolean canAddFeature = MeetFeatureConfig.canAddFile();
        int vis = isEnableAttachment && canAddFeature ? View.VISIBLE : View.GONE;
        toggleButton.setVisibility(vis);
        toggleButton.setOnClickListener(this);
        sendButton = (Button) view.findViewById(ViewIds.chat_send);
        sendButton.setOnClickListener(this);

        inputField = (EditText) view.findViewById(ViewIds.chat_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is trimmed, so input of only spaces keeps the send button disabled.
                boolean isInputValid = charSequence != null && charSequence.toString().trim().length() > 0;

                if (sendButton != null) {
                    sendButton.setEnabled(isInputValid && presenter.isSendEnabled());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
        inputField.setOnEditorActionListener((textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent));
        // Requires attachmentManager from onCreate; it is never null at this point in a normal
        // lifecycle.
        attachmentManager.createFileImportFragment(getChildFragmentManager());

        // Attached after the views are bound, so presenter callbacks find them ready.
        if (presenter != null)
            presenter.attachView(this);

        iconView = view.findViewById(ViewIds.chat_icon);

        // setForceDarkAllowed exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null) {
            if (AndroidUtils.isDarkMode(getContext())) {
                iconView.setForceDarkAllowed(false);
                iconView.setColorFilter(getResources().getColor(ColorRes.chat_icon_tint));
            }
        }

        // Sets the initial enabled states once the presenter is attached; it calls
        // presenter.isSendEnabled directly.
        updateSendState();
    }

    /**
     * The helper reports selector visibility itself, so the toggle's selected state stays in step
     * with the selector.
     */
    @Override
    public void onSelectorShown() {
        toggleButton.setSelected(true);
    }

    @Override
    public void onSelectorHidden() {
        toggleButton.setSelected(false);
    }

    @Override
    public void onMessagesChanged(List<ChatItem> items) {
        // The item list is not used; the adapter just rebinds its current rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static interface Listener {

    }

}
