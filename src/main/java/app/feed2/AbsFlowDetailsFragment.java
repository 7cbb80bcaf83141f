/*
 * Hosts the details screen of one flow item: a header view, a list of feed entries, a text and
 * voice input bar and a file attachment selector. onCreate reads a BinderFlowVO from the arguments
 * and creates the presenter, initViews builds the list and input views, and the presenter then
 * drives the screen back through the FeedView callbacks such as updateFeeds, appendFeeds and
 * removeFeeds. User actions go out the other way as calls on the presenter, cast to
 * BinderPresenter. The fields entity, binder, binderFlow, editingComment and replyFeed are shared
 * by the context menu, edit mode, delete and the attach bar. Subclasses supply the presenter, the
 * header holder and the header's context menu, and may override hooks such as onExtraMenuAction,
 * showCommentBar and initExtras.
 */
package app.feed2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.callback.ResultCallback;
import app.chat.settings.ChatConfig;
import app.datepicker.DatePickerDialog;
import app.dialog.PermissionHelper;
import app.flags.FlagManager;
import kotlin.Unit;
import app.contact.vcard.AsyncMessageTask;
import app.mention.MentionSuggestionAdapter;
import app.pdf.form.DecoratedFeed;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.todo2.CustomButtonDatePickerDialog;
import app.ui.BaseFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.chat3.SttState;
import com.belrazo.mepsdk.chat3.ToTextViewModel;
import com.belrazo.mepsdk.docusign.DocuSignUtil;
import com.belrazo.mepsdk.helpers.TimeUtil;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.workflow.WorkflowContract;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * T is the presenter type from createPresenter, K is the type held in entity, and V is the header
 * holder from createListAdapter, which becomes the FeedAdapter header. The fragment implements
 * every listener interface itself, so the input bar, the file helper, the feed items, audio
 * playback and the date picker button all call back into this one object.
 */
public abstract class AbsFlowDetailsFragment<T extends BinderPresenter, K extends EntityBase, V extends BaseFeedViewHolder> extends BaseFragment<T> implements FeedView, SttInputBar.SttInputBarListener, View.OnClickListener, FlowShareFileHelper.FileShareListener, BaseFragment.BackPressHandler, FeedAdapter.OnItemActionListener, BaseFeedViewHolder.FeedItemListener, CustomButtonDatePickerDialog.ButtonClickListener, AudioPlaybackController.PlaybackListener, FlowShareFileHelper.FileSelectorCallback {
    private static final String TAG = "AbsFlowDetailsFragment";
    /**
     * requestPermission checks this permission before voice recording is allowed to start.
     */
    protected static final String PERM_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Request code that goes with the RECORD_AUDIO permission request made through
     * permissionHelper.
     */
    protected static final int REQUEST_PERM_AUDIO = 20190;
    /**
     * Set by showEntity, or by showBinderInfo when it is still null. onAttachmentClick casts it to
     * Task, SignatureFile or BinderTransaction depending on the feed type, so K has to match the
     * kind of feeds this screen shows.
     */
    public K entity;
    /**
     * Only showBinderInfo assigns this, and it fills in just the object id. isBinderOwner,
     * isBinderAdmin and getBinderModel build a fresh BinderEntity from entity's id when it is
     * null. onSendText, parseMentions, onMenuClicked and checkTwoFactor dereference it directly,
     * so they need showBinderInfo to have run first.
     */
    protected BinderEntity binder;
    /**
     * Unwrapped from the "BinderFlowVO" argument in onCreate and replaced in showBinderInfo. While
     * it is null, no file selector or chat config is set up, and initViews hides the attach bar.
     */
    protected BoardItem binderFlow;
    protected SttInputBar feedController;
    protected FlowShareFileHelper fileSelector;
    protected ChatController chatController;
    /**
     * The config of the ChatController cached under the flow's binder id. canCopyFeeds treats null
     * as permission to copy, and the context menu derives its retention, delete and purge time
     * windows from it.
     */
    protected ChatConfig chatPermission;
    public ContextMenuRecyclerView feedList;
    protected LinearLayout attachBar;
    protected LinearLayout replyBar;
    protected V listAdapter;
    public int feedMode = 1;
    /**
     * The feed whose comment is being edited. sendTypedText sends an update only when this feed's
     * type is 102.
     */
    public BinderFeed replyFeed = null;
    protected FeedAdapter feedAdapter;
    private MentionSuggestionAdapter<User2> mentionAdapter;
    protected EmojiconAutoMentionedTextView inputField;
    protected TextView sendButton;
    protected MaterialToolbar toolbar;
    protected boolean sttActive;
    /**
     * Set from the selected feed when a context menu action runs; a non-null value means edit mode
     * or a pending delete. refreshInputBar hides the attach bar while it is set, pendingDeleteFeed
     * refuses to delete without it, and clearInput resets it.
     */
    protected Post editingComment;
    /**
     * The callback handed to MXAlertDialog doubles as its handle. showDialog creates it lazily,
     * the callback itself resets it to null, and hideDialog only dismisses while it is set.
     */
    private MXAlertDialog.AlertCallback alertDialog = null;
    protected boolean halfScreen = false;
    /**
     * Set before a text or voice message is sent. The next appendFeeds scrolls to the bottom and
     * clears it, so only the batch that follows a send moves the list.
     */
    protected boolean pendingScroll = false;
    /**
     * Becomes true on any scroll movement and false once the list settles to idle.
     */
    private boolean userScrolling;
    protected View anchorView;
    private ToTextViewModel viewModel;
    private PingUserAlertsManager uploadDialog;
    /**
     * Created lazily on the first audio playback. onPause and onDestroy release it and set it to
     * null, so playback after a resume starts a new controller.
     */
    private AudioPlaybackController sttHelper;
    /**
     * The last visibility reported through onAddButtonVisibilityChanged. It is one of the four
     * conditions in canAddFile.
     */
    private boolean addFileVisible = true;
    /**
     * Created with the Looper of the thread that constructs the fragment. showBinderInfo uses it
     * to show the input bar after a delay.
     */
    protected Handler handler = new Handler();
    /**
     * Kept in a field so that the same instance registered in initViews can be removed in
     * onDestroyView. Any back stack change cancels editing in the input bar.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged();
    /**
     * Position 0 is the header, so buildContextMenu handles it. Any other position maps to a feed
     * through feedAdapter. Every entry added here is in group 18, which is the only group
     * onContextItemSelected routes into onContextMenuAction.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            DecoratedFeed feed;

            // Nothing is added when the long-pressed view supplies no menu info.
            if (menuInfo == null) {
                return;
            }

            // Assumes ContextMenuRecyclerView supplies AdapterContextMenuInfo, whose position
            // indexes the FeedAdapter with the header at 0.
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            if (position == 0) {
                buildContextMenu(menu, v, menuInfo);
                return;
            } else {
                feed = null;
                if (feedAdapter != null) {
                    feed = feedAdapter.getItem(position);
                }

                if (feed == null) {
                    return;
                }
            }

            // Leaves any edit mode and hides the keyboard before the entries are built, so a
            // chosen action starts from an empty input and a fresh editingComment.
            clearInput();

            BinderFeed item = feed.getFeed();
            // Three time windows come from the chat config. The retention window gates Edit, the
            // delete window gates Delete on the comment-like types, and the purge window gates
            // Delete on the types that reference a signature or a transaction.
            boolean retentionWindow = ItemStatusText.isWithinTimeWindow(item, BinderUtil.getEarliestRetention(chatPermission));
            boolean canDelete = ItemStatusText.isWithinTimeWindow(item, BinderUtil.getEarliestDeleteTime(chatPermission));
            boolean canPurge = ItemStatusText.isWithinTimeWindow(item, BinderUtil.getEarliestPurgeTime(chatPermission));

            // Feed types not listed below get no entries here, and the menu stays empty for them.
            switch (item.getType()) {
                // For type 102, Copy needs an unflagged comment and copy permission. Edit and
                // Delete both need feed.isMuted() or admin, plus write access. Edit also needs
                // feed.isMuted(), an unflagged comment and the retention window, while Delete
                // needs the enable_delete_message flag and the delete window. Ids 1003, 1001 and
                // 1002 are the only ones onContextMenuAction handles itself.
                case 102:
                    if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && canCopyFeeds()) {
                        menu.add(18, 1003, 0, getString(StringRes.copy));
                    }
                    if ((feed.isMuted() || isBinderAdmin()) && isTodoEditable()) {
                        if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && retentionWindow && feed.isMuted()) {
                            menu.add(18, 1001, 0, getString(StringRes.edit));
                        }
                        if (FlagManager.getInstance().isEnabled(ChatFeature.enable_delete_message) && canDelete) {
                            menu.add(18, 1002, 0, getString(StringRes.delete));
                        }
                    }
                    break;
                case 606:
                    BaseTask task = item.getTodo();
                    boolean allowDelete = (item.getTodoReference().isMarked() || task == null || task.isCompleted()) ? false : true;

                    if (allowDelete) {
                        // Workflow-step presenters check owner rights, while other presenters fall
                        // back to write access. Id 1013 reaches onExtraMenuAction.
                        if (((BinderPresenter) presenter).isWorkflowStep() ? ((BinderPresenter) presenter).hasOwnerRights() : isTodoEditable()) {
                            menu.add(18, 1013, 0, getString(StringRes.delete));
                        }
                    }
                    break;
                case 1206:
                    // The same rights check applies to a feed with an unmarked signature
                    // reference, and the entry also needs the purge window. Id 1033 is left to the
                    // subclass.
                    if (!item.getSignatureReference().isMarked()) {
                        if (((BinderPresenter) presenter).isWorkflowStep() ? ((BinderPresenter) presenter).hasOwnerRights() : isTodoEditable()) {
                            if (canPurge) {
                                menu.add(18, 1033, 0, getString(StringRes.delete));
                            }
                        }
                    }
                    break;
                case 1231:
                    // This is the same rule as the signature case, applied to the transaction
                    // reference. Id 1034 is left to onExtraMenuAction.
                    if (!item.getTransactionReference().isMarked()) {
                        if (((BinderPresenter) presenter).isWorkflowStep() ? ((BinderPresenter) presenter).hasOwnerRights() : isTodoEditable()) {
                            if (canPurge) {
                                menu.add(18, 1034, 0, getString(StringRes.delete));
                            }
                        }
                    }
                    break;
                case 260:
                    // Types 260 and 605 follow the 102 rules for non-plain feeds only. Their ids
                    // (1017–1022) are not handled in onContextMenuAction's own cases, so they
                    // reach onExtraMenuAction.
                    if (!feed.isPlainType()) {
                        if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && canCopyFeeds()) {
                            menu.add(18, 1017, 0, getString(StringRes.copy));
                        }
                        if ((feed.isMuted() || isBinderAdmin()) && isTodoEditable()) {
                            if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && retentionWindow && feed.isMuted()) {
                                menu.add(18, 1018, 0, getString(StringRes.edit));
                            }
                            if (FlagManager.getInstance().isEnabled(ChatFeature.enable_delete_message) && canDelete) {
                                menu.add(18, 1019, 0, getString(StringRes.delete));
                            }
                        }
                    }
                    break;
                case 605:
                    if (!feed.isPlainType()) {
                        if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && canCopyFeeds()) {
                            menu.add(18, 1020, 0, getString(StringRes.copy));
                        }
                        if ((feed.isMuted() || isBinderAdmin()) && isTodoEditable()) {
                            if (!BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(item)) && retentionWindow && feed.isMuted()) {
                                menu.add(18, 1021, 0, getString(StringRes.edit));
                            }
                            if (FlagManager.getInstance().isEnabled(ChatFeature.enable_delete_message) && canDelete) {
                                menu.add(18, 1022, 0, getString(StringRes.delete));
                            }
                        }
                    }
                    break;
            }
        }
    };

    public AbsFlowDetailsFragment() {
        // Retained across configuration changes, so the presenter, adapters and state fields
        // survive activity recreation.
        setRetainInstance(true);
    }

    public void openProfile(BoardUser user) {
        // Disabled or deleted users are skipped. The screen also needs the enable_profile_details
        // flag and an attached activity.
        if (user != null && !user.isDisabled() && !user.isBoardUserDeleted()) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.enable_profile_details)) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            startActivity(ProfileDetailsActivity.createChatMeetEditIntent(activity, user, true, true));
        }
    }

    private void checkMentionAllowed(List<BoardUser> users, User2 toUser) {
        // Callback from the ping alert when a mentioned user is not yet a member. The invite goes
        // through only if UserCapUtil says the board user limit has not been reached for the
        // current count.
        if (UserCapUtil.isBoardUsersLimitReached(getContext(), users.size())) {
            return;
        }
        ((BinderPresenter) presenter).inviteMember(toUser.getUserId());
    }

    /**
     * While the input has focus, the window resizes so the list shrinks above the keyboard;
     * otherwise it pans. onLayoutChanged relies on that shrink to scroll to the last item.
     */
    private void setSoftInputMode(View v, boolean hasFocus) {
        if (getActivity() == null) {
            return;
        }
        Window window = getActivity().getWindow();
        if (hasFocus) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * For feed types 606, 1206 and 1231, opens the attachment viewer for the first referenced
     * object, unless the matching reference is marked. Other types, null feeds and empty reference
     * lists do nothing.
     */
    private void onAttachmentClick(DecoratedFeed feed) {
        Log.i(TAG, "onAttachmentClick: feed={}", feed);

        if (feed == null) {
            return;
        }
        BinderFeed item = feed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", item);
        if (item != null) {
            if (item.getType() == 606) {
                boolean deleted = item.getTodoReference().isMarked();
                if (!deleted) {
                    List<EntityBase> bases = item.getReferencedObjects();
                    if (bases != null && !bases.isEmpty()) {
                        EntityBase base = bases.get(0);
                        if (base != null) {
                            // The cast assumes the screen's entity is a Task whenever it shows
                            // feeds of type 606.
                            Navigator.navigateToAttachments(getContext(), binder, (Task) entity, base);
                        }
                    }
                }
            } else if (item.getType() == 1206) {
                boolean deleted = item.getSignatureReference().isMarked();
                if (!deleted) {
                    List<EntityBase> bases = item.getReferencedObjects();
                    if (bases != null && !bases.isEmpty()) {
                        EntityBase base = bases.get(0);
                        if (base != null) {
                            Navigator.navigateToSignatureAttachments(getContext(), binder, (SignatureFile) entity, base);
                        }
                    }
                }
            } else if (item.getType() == 1231) {
                boolean deleted = item.getTransactionReference().isMarked();
                if (!deleted) {
                    List<EntityBase> bases = item.getReferencedObjects();
                    if (bases != null && !bases.isEmpty()) {
                        EntityBase base = bases.get(0);
                        if (base != null) {
                            Navigator.navigateToTransactionAttachments(getContext(), binder, (BinderTransaction) entity, base);
                        }
                    }
                }
            }
        }
    }

    /**
     * When speech input goes idle, the bars are recomputed and the input bar is reset.
     */
    private void handleSttIdle() {
        Log.d(TAG, "handleSttIdle: ");
        refreshInputBar();
        if (feedController != null) {
            feedController.resetInput();
        }
    }

    // Plays the next audio feed if it comes from the same actor
    private void resendFeed(DecoratedFeed feed) {
        // Example: with four voice notes in a row, three from A and then one from B, playing A's
        // first chains through A's second and third and stops before B's. When the chain stops and
        // no recording is active, the keep-screen-on flag is cleared.
        DecoratedFeed item = feedAdapter.getItemAfter(feed);
        if (item != null && feed != null) {
            BinderFeed me = item.getFeed();
            BinderFeed user = feed.getFeed();
            if (TextUtils.equals(me.getActorId(), user.getActorId())) {
                playAudioFeed(item);
                return;
            }
        }

        if (!sttActive) {
            if (getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Local broadcast with a boolean extra. It sends true when recording starts, and false when
     * recording stops or the touch is released.
     */
    private void broadcastVoiceRecord(boolean start) {
        Intent intent = new Intent(BroadcastActions.ACTION_VOICE_MESSAGE_RECORD);
        intent.putExtra("key_voice_message_record", start);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * While listening, the attach bar and keyboard are hidden so the speech UI has the room.
     */
    private void handleSttListening() {
        Log.d(TAG, "handleSttListening: ");
        if (attachBar != null) {
            attachBar.setVisibility(View.GONE);
        }
        if (feedController != null) {
            feedController.hideKeyboard();
        }
    }

    private void handleSttRecognizing() {
        Log.d(TAG, "handleSttRecognizing: ");
    }

    private void ensureSttHelper() {
        if (sttHelper == null) {
            sttHelper = new AudioPlaybackController(this);
        }
    }

    /**
     * Empties the field, hides the reply bar and leaves edit mode before refreshInputBar runs, so
     * the attach bar can reappear. The keyboard is hidden using the content view's window token,
     * which requires an attached activity.
     */
    private void clearInput() {
        if (inputField != null) {
            inputField.setText("");
        }

        if (replyBar != null) {
            replyBar.setVisibility(View.GONE);
        }
        editingComment = null;
        refreshInputBar();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void scrollToBottom() {
        // Scrolls to getItemCount(), one past the last index.
        feedList.smoothScrollToPosition(feedAdapter.getItemCount());
    }

    private void scrollToLastItem() {
        // The count includes the header, so a list holding only the header (last 0) or an empty
        // list (last −1) does not scroll.
        int last = feedList.getAdapter().getItemCount() - 1;
        if (last <= 0) {
            return;
        }
        feedList.smoothScrollToPosition(last);
    }

    /**
     * Any fragment transaction on the activity's back stack cancels an edit in progress.
     */
    private void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
        if (feedController == null) {
            return;
        }
        feedController.cancelEditing();
    }

    private void showInputBar() {
        setInputBarVisible(true);
    }

    private void exitFlow() {
        dismiss();
    }

    private void clearAlertDialog() {
        alertDialog = null;
    }

    /**
     * Runs after WorkflowContract confirms the step removal. For a transaction entity,
     * DocuSignUtil gets the transaction first, and then the presenter removes the step. It returns
     * null because the Kotlin callback expects a Unit result.
     */
    private Unit handleFileSelected(WorkflowStep selected) {
        if (entity instanceof BinderTransaction) {
            DocuSignUtil.handleTransaction(null, (BinderTransaction) entity);
        }
        ((BinderPresenter) presenter).removeFlowStep(selected);
        return null;
    }

    private void checkTwoFactor(View v) {
        // If a ChatController cached under the binder id has a boolean listener, the file selector
        // opens only when that listener reports true, and errors are only logged. Without one, the
        // selector opens at once. binder must be set first.
        ChatController controller = (ChatController) SharedCache.getInstance().get(binder.getObjectId(), "ChatController");
        if (controller != null && controller.getBoolListener() != null) {
            controller.getBoolListener().invoke(v, new ResultCallback<Boolean>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        if (fileSelector != null) {
                            fileSelector.showFileSelector(getChildFragmentManager());
                        }
                    }
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (fileSelector != null) {
                fileSelector.showFileSelector(getChildFragmentManager());
            }
        }
    }

    /**
     * On success, the picked day (month zero-based, as Calendar uses) is turned into millis
     * through TimeUtil.atNineAm and sent to the presenter. On cancel or Clear, 0 is sent.
     */
    private void onDatePicked(int y, int m, int d, boolean success) {
        long time = 0L;
        if (success) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(y, m, d);
            time = TimeUtil.atNineAm(calendar.getTimeInMillis());
        }
        ((BinderPresenter) presenter).onCounterChanged(time);
    }

    private void focusInput() {
        if (inputField != null) {
            inputField.requestFocus();
            UiUtils.showKeyboard(inputField.getContext(), inputField);
        }
    }

    /**
     * Whenever a presenter exists, the adapter gets the binder object. It is attached to the input
     * bar and field unless the presenter reports mentions disabled, and when there is no presenter
     * it is attached anyway. Opening the dropdown queries the binder members, and typing filters
     * the list by the mention text.
     */
    private void bindMentionAdapter() {
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setBinder(((BinderPresenter) presenter).getBinderObject());
        }

        if (presenter == null || !((BinderPresenter) presenter).isMentionDisabled()) {
            if (feedController != null) {
                feedController.setMentionAdapter(mentionAdapter);
            }

            if (inputField != null) {
                inputField.setAdapter(mentionAdapter);
                inputField.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onDropDownShown() {
                        if (mentionAdapter != null) {
                            BinderMemberListHelper.queryBinderMembers(mentionAdapter);
                        }
                    }

                    @Override
                    public void onMentionQuery(CharSequence text) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(text.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * editingComment is set from the feed before the switch. Copy copies the fallback name and
     * clears it; Edit keeps it and enters edit mode; Delete relies on it. Any other id clears it
     * and hands off to onExtraMenuAction.
     */
    private void onContextMenuAction(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DecoratedFeed feed = null;
        if (feedAdapter != null) {
            feed = feedAdapter.getItem(info.position);
        }

        if (feed == null) {
            return;
        }
        editingComment = ItemStatusText.getExpiryFor(feed.getFeed());

        String displayNote;
        switch (item.getItemId()) {
            case 1003:
                if (editingComment != null) {
                    displayNote = BinderCommentUtil.getFallbackName(editingComment);
                    ToastUtil.copyToClipboard(getActivity(), displayNote);
                    editingComment = null;
                }
                break;
            case 1001:
                if (editingComment != null) {
                    replyFeed = feed.getFeed();
                    feedMode = 1;
                    showEditMode();
                }
                break;
            case 1002:
                // With confirm_delete_message enabled, the delete waits for the dialog.
                // onDialogResult then rebuilds a feed from the ids, while editingComment is still
                // set from this call.
                if (FlagManager.getInstance().isEnabled(ChatFeature.confirm_delete_message)) {
                    confirmDeleteReply(feed.getFeed());
                    break;
                }
                pendingDeleteFeed(feed.getFeed());
                break;
            default:
                editingComment = null;
                onExtraMenuAction(item, feed);
                break;
        }
    }

    private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // Runs when the list's bottom edge moves up, as when the keyboard appears in resize mode.
        // Example: b=1100 and ob=1800 means it shrank, so the list scrolls to the last item after
        // 100 ms.
        if (b < ob) {
            feedList.postDelayed(() -> scrollToLastItem(), 100L);
        }
    }

    /**
     * The status code is not read, so the callback runs after any permission result.
     */
    private static void runPermissionCallback(Runnable callback, int statusCode) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Builds a BinderEntity from entity's id and returns the status of its last workflow. It
     * returns 0 when there is no entity or no workflow.
     */
    protected int getBinderFileCount() {
        if (entity != null) {
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(entity.getObjectId());
            Workflow workflow = binder.getLastWorkflow();
            if (workflow != null) {
                return workflow.getStatus();
            }
        }
        return 0;
    }

    @Override
    public void onFilesAttached(Folder folder, List<String> paths) {
        // Attached files are uploaded without copying them first.
        onDocScanned(folder, paths, false);
    }

    @Override
    public void onRecordingStarted() {
        // Marks recording as active so that resendFeed keeps the screen on, tells listeners
        // through the broadcast, and stops any audio playback.
        sttActive = true;
        broadcastVoiceRecord(true);
        hideSttAndKeyboard();
    }

    @Override
    public void onPagesImported(String binderId, List<Document2> pages) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            ((BinderPresenter) presenter).copyFilesToBinder(binderId, pages);
        }

    }

    @Override
    public void onWebNoteCreated(String link, String html) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            ((BinderPresenter) presenter).createWebFile(link, html, 0, 0, null);
        }
    }

    /**
     * Swaps in a new presenter for another entity. The old presenter is cleaned up, and the new
     * one is initialized with no flow, then given the entity as base object and override binder
     * id. It attaches to the view last, so callbacks arrive after configuration. Needs listAdapter
     * from initViews and non-null arguments.
     */
    @Override
    public void showEntity(EntityBase base) {
        entity = (K) base;
        if (presenter != null) {
            ((BinderPresenter) presenter).cleanup();
            presenter = null;
        }

        T newPresenter = createPresenter();
        this.presenter = newPresenter;
        newPresenter.initialize(null);
        ((BinderPresenter) presenter).setBaseObject(entity);
        listAdapter.setModel(entity);
        ((BinderPresenter) presenter).setOverrideBinderId(entity.getObjectId());
        ((BinderPresenter) presenter).setFlowSkipped(getArguments().containsKey("workflow_preview_type"));
        ((BinderPresenter) this.presenter).attachBinderView(this);
    }

    @Override
    public boolean consumeBackPress() {
        if (fileSelector != null && fileSelector.isFileSelectorVisible()) {
            fileSelector.dismissFileSelector();
        } else {
            dismiss();
        }

        return true;
    }

    @Override
    public void onButtonClicked(String id, View view) {
        // Only the custom button of the reminder picker tagged "REMIND_DATE_PICKER" is handled,
        // and it resets the counter to 0.
        if ("REMIND_DATE_PICKER".equals(id)) {
            if (presenter != null) {
                ((BinderPresenter) presenter).onCounterUpdated(0L);
            }
        }
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        String id = dialog.getTag();
        // The tag and argument keys match those set in confirmDeleteReply. The rebuilt BinderFeed
        // carries only the object id and item id, and pendingDeleteFeed deletes it only while
        // editingComment is still set.
        if ("delete_chat_reply_dlg".equals(id)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String binder = args.getString("objectId");
                String feed = args.getString("itemId");
                BinderFeed myFeed = new BinderFeed();
                myFeed.setObjectId(binder);
                myFeed.setId(feed);
                pendingDeleteFeed(myFeed);
            }
        } else if ("delete_base_obj_dlg".equals(id)) {
            onDeleteBaseObject();
        }
    }

    @Override
    public void showFeedItems(List<BinderFeed> feeds) {
        if (feedAdapter == null) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (BinderFeed feed : feeds) {
            feedAdapter.update(feed);
        }
    }

    @Override
    public void onItemAction(FeedAdapter.ActionType action, DecoratedFeed feed, View view, Object data) {
        switch (action) {
            case AUDIO:
                playAudioFeed(feed);
                break;
            case ATTACHMENT:
                onAttachmentClick(feed);
                break;
            default:
                break;
        }
    }

    protected BinderFeed getBinderFeed() {
        if (binderFlow != null) {
            return binderFlow.getBaseObjectFeed();
        }
        return null;
    }

    protected Workflow getBinderModel() {
        if (binder != null) {
            return binder.getLastWorkflow();
        }
        if (entity != null) {
            return new BinderEntity(entity.getObjectId()).getLastWorkflow();
        }
        return null;
    }

    /**
     * Returns "" when binder is not yet set. canAddFile uses this as the SharedCache key, and with
     * "" no controller is normally found there.
     */
    protected String getBinderId() {
        if (binder != null) {
            return binder.getObjectId();
        }
        return "";
    }

    protected boolean isBinderOwner() {
        // Falls back to a BinderEntity built from entity's id when binder is unset, so entity must
        // then be non-null.
        return binder == null ? new BinderEntity(entity.getObjectId()).getOwner().isMyself2() : binder.getOwner().isMyself2();
    }

    protected boolean isBinderAdmin() {
        // Counts as admin only when the owner is the current user and is internal. Like
        // isBinderOwner, it needs entity when binder is unset.
        BinderEntity binder;
        if (this.binder != null) {
            binder = this.binder;
        } else {
            binder = new BinderEntity(entity.getObjectId());
        }

        BoardUser owner = binder.getOwner();
        return owner.isMyself2() && owner.isInternal();
    }

    protected boolean canCopyFeeds() {
        // Without a chat config, copying is allowed.
        return chatPermission == null || chatPermission.isLocationAllowed();
    }

    protected void playAudioFeed(DecoratedFeed feed) {
        // Creates the playback controller on demand; togglePlayback then starts or stops this
        // feed.
        if (sttHelper == null) {
            ensureSttHelper();
        }

        if (sttHelper != null) {
            sttHelper.togglePlayback(feed);
        }
    }

    @Override
    public void appendFeeds(List<BinderFeed> feeds) {
        if (feedAdapter == null) {
            return;
        }

        if (feeds != null && !feeds.isEmpty()) {
            feedAdapter.addAll(feeds);
        }
        if (pendingScroll) {
            feedList.postDelayed(() -> scrollToBottom(), 600L);
            pendingScroll = false;
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        View view = this.layoutInflater.inflate(LayoutRes.fragment_flow_details, null, false);
        this.rootView = view;
        this.setContentView(view);
        initExtras();
        showLoading();
        anchorView = findViewById(ViewIds.ping_alert_anchor);
        viewModel = new ViewModelProvider(requireActivity()).get(ToTextViewModel.class);
        feedList = (ContextMenuRecyclerView) findViewById(ViewIds.feed_list);
        feedList.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedAdapter = new FeedAdapter(this);
        listAdapter = createListAdapter();
        listAdapter.setActivity(getActivity());
        listAdapter.setExpanded(showBinderName());
        feedAdapter.setHeader(listAdapter);
        feedList.setAdapter(feedAdapter);
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                super.onScrollStateChanged(view, state);
                // Dragging the list closes the file selector. userScrolling tracks the rest of the
                // gesture.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (fileSelector != null) {
                        fileSelector.dismissFileSelector();
                    }
                } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                userScrolling = true;
            }
        });
        // Forwards layout changes so a shrinking list (keyboard shown) scrolls to the last item.
        feedList.addOnLayoutChangeListener((v, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom));
        feedList.setOnCreateContextMenuListener(contextMenuListener);

        // The input bar's toggle visibility comes from showCommentBar and voice input from
        // isInputEnabled, and this fragment receives its events.
        feedController = SttInputBar.newInstance()
                .attach(requireActivity(), view, viewModel)
                .setToggleVisible(showCommentBar())
                .setVoiceEnabled(isInputEnabled())
                .setListener(this);
        attachBar = (LinearLayout) findViewById(ViewIds.attach_bar);
        // The attach bar starts visible only when a flow was passed in, and refreshInputBar
        // decides it later.
        attachBar.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);

        if (getActivity() != null) {
            // A date picker restored by the fragment manager after recreation no longer has a
            // button listener. It is found by its tag and reconnected here.
            CustomButtonDatePickerDialog dialog = (CustomButtonDatePickerDialog) this.getParentFragmentManager().findFragmentByTag("REMIND_DATE_PICKER");
            if (dialog != null) {
                dialog.setButtonListener(this);
            }
        }

        replyBar = (LinearLayout) this.findViewById(ViewIds.reply_bar);
        inputField = (EmojiconAutoMentionedTextView) this.findViewById(ViewIds.input_field);
        inputField.setOnFocusChangeListener((view1, hasFocus) -> setSoftInputMode(view1, hasFocus));
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "  \n" trims to empty, so Send is disabled, while " a " enables it.
                boolean canSend = !TextUtils.isEmpty(s.toString().trim());
                if (sendButton != null) {
                    sendButton.setEnabled(canSend);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.findViewById(ViewIds.btn_cancel_edit).setOnClickListener(this);
        sendButton = (TextView) this.findViewById(ViewIds.btn_send);
        sendButton.setOnClickListener(this);
        // Only created when onCreate had a flow to build the file selector with.
        if (fileSelector != null) {
            fileSelector.createFileImportFragment(getChildFragmentManager());
        }

        if (presenter != null) {
            ((BinderPresenter) presenter).attachBinderView(this);
        }

        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void showDialog() {
        if (alertDialog == null) {
            // The callback clears the field when the alert closes, so the next showDialog creates
            // a new one.
            alertDialog = () -> clearAlertDialog();
        }

        MXAlertDialog.showWithCallback(getActivity(), getString(StringRes.alert_message), alertDialog);
    }

    @Override
    public void hideDialog() {
        if (alertDialog != null) {
            MXAlertDialog.dismiss(alertDialog);
        }
    }

    @Override
    public void showAlertAndClose() {
        if (getActivity() == null) {
            return;
        }
        // Item-unavailable alert whose OK button dismisses the whole screen. It does nothing when
        // detached.
        MXAlertDialog.showWithButton(getContext(), getString(StringRes.item_unavailable), StringRes.ok, () -> exitFlow());
    }

    @Override
    public void onSyncComplete() {
        AndroidUtils.showSimpleDialog(getActivity());
    }

    @Override
    public void showError(int errorCode, String message) {
        AndroidUtils.showUploadError(getContext(), errorCode, message);
    }

    @Override
    public void showToast(final String url) {
        if (!TextUtils.isEmpty(url)) {
            URL browserUrl = null;

            try {
                browserUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            UiUtils.openUrl(getActivity(), browserUrl);
        }
    }

    protected void pendingDeleteFeed(BinderFeed feed) {
        // Deletes only while editingComment is set by a context menu action and a presenter
        // exists. Clearing it afterwards ends the action.
        if (editingComment != null && presenter != null) {
            ((BinderPresenter) presenter).deleteComment(feed);
            editingComment = null;
        }
    }

    @Override
    public void showEmptyState() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideLoading() {
        // Once loading ends, the comment toggle's visibility is recomputed.
        if (feedController != null) {
            feedController.setToggleVisible(showCommentBar());
        }
    }

    @Override
    public void updateFeeds(List<BinderFeed> feeds) {
        if (feeds == null) {
            return;
        }

        List<DecoratedFeed> items = new ArrayList<>();
        BinderFeed creatingFeed = null;
        BinderFeed collectingFeed = null;

        // Find the first signature-created (1200) or todo-assignee (604) feed
        Iterator<BinderFeed> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            BinderFeed feed = iterator.next();
            if (feed.getType() == 1200) {
                creatingFeed = feed;
                break;
            } else if (feed.getType() == 604) {
                collectingFeed = feed;
                break;
            }
        }

        for (BinderFeed feed : feeds) {
            // Types ItemStatusText cannot act on are logged and skipped first.
            if (!ItemStatusText.isStatusActionable(feed)) {
                Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
                continue;
            }

            // When the screen shows a Post, the feed for that same comment is hidden.
            if (entity != null && (entity instanceof Post) && entity.equals(feed.getBoardComment())) {
                Log.w(TAG, "setListData: binder comment create feed is not supported!");
                continue;
            }

            // Example: if the first 1200 feed comes from the signature's creator, other users'
            // feeds that ItemStatusText reports as pending against it are left out.
            if (!feed.isActorMyself() && creatingFeed != null && ItemStatusText.isPendingForCurrentUser(creatingFeed, feed)) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }

            if (!feed.isActorMyself() && collectingFeed != null && collectingFeed.equals(feed)) {
                Log.w(TAG, "setListData: first todo assignee feed is not supported!");
                continue;
            }

            if (!feed.isActorMyself() && feed.getType() == 1220) {
                Log.w(TAG, "setListData: In normal binder FEED_TRANSACTION_CREATE feed is not supported!");
                continue;
            }

            items.add(DecoratedFeed.wrap(feed));
        }

        // Unlike the other list callbacks, this assumes feedAdapter exists (initViews has run).
        feedAdapter.setItems(items);
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSetFlagged(boolean complete) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            ((BinderPresenter) presenter).onCompleteTodo(complete);
        }
    }

    @Override
    public void onSendText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Only spaces and newlines are stripped for this check. Example: " \n " is ignored, but a
        // lone tab is sent.
        if (TextUtils.isEmpty(text.replace(" ", "").replace("\n", ""))) {
            return;
        }

        // Set before sending, so that the appendFeeds call carrying the new message scrolls to it.
        pendingScroll = true;
        if (presenter != null) {
            ((BinderPresenter) presenter).sendTextMessage(text, BinderMemberListHelper.filterMemberIds(text, mentionAdapter.getItems(), binder.getUserBoard()));
        }

    }

    @Override
    public void onRecordingStopped() {
        sttActive = false;
        broadcastVoiceRecord(false);
    }

    @Override
    public void onPlaybackFinished(DecoratedFeed feed) {
        resendFeed(feed);
    }

    @Override
    public void onTransactionChanged(BinderTransaction.Step step) {

    }

    /**
     * Shows the confirmation with this fragment as button handler. The ids travel in the dialog
     * arguments because onDialogResult receives only the dialog, and its tag selects the delete
     * path there.
     */
    protected void confirmDeleteReply(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringById(StringRes.delete_reply_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_reply_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "delete_chat_reply_dlg");
    }

    /**
     * Shows or hides the input by moving focus in the input bar.
     */
    protected void setInputBarVisible(boolean visible) {
        if (feedController != null) {
            feedController.setInputFocus(visible);
        }
    }

    /**
     * Write access comes from the presenter, and without one everything gated on editing stays
     * off.
     */
    protected boolean isTodoEditable() {
        if (presenter != null) {
            return ((BinderPresenter) presenter).canWrite();
        }
        return false;
    }

    @Override
    public void onInputFocused() {
        if (fileSelector != null) {
            fileSelector.dismissFileSelector();
        }
    }

    @Override
    public void showBinderInfo(BoardItem flow) {
        if (flow != null) {
            binderFlow = flow;
            if (entity == null) {
                entity = (K) flow.getBaseObject();
            }

            binder = new BinderEntity();
            binder.setObjectId(flow.getBinderId());
        }

        if (listAdapter != null) {
            listAdapter.setEntity(flow);
            listAdapter.setModel(entity);
            listAdapter.setVisible(isTodoEditable());
            listAdapter.setActivity(getActivity());
        }

        showEmptyState();
        showLoading();
        boolean editable = BinderUtil.isOverChannelLimit(binder);
        setEditable(editable);
        if (editable && showKeyboardOnOpen()) {
            handler.postDelayed(() -> showInputBar(), 1000L);
        }
    }

    @Override
    public void clearFeeds() {
        // Needs an attached activity; the options menu is rebuilt and the list redrawn.
        getActivity().invalidateOptionsMenu();
        showEmptyState();
    }

    /** The owner's capabilities decide the attach bar and the comment toggle. */
    @Override
    public void onOwnerCapFetched() {
        refreshInputBar();
    }

    @Override
    public void refreshList() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataReset() {
        dismiss();
    }

    @Override
    public void onTouchReleased() {
        broadcastVoiceRecord(false);
    }

    protected boolean showBinderName() {
        // Reads of the optional arguments. showBinderName and showKeyboardOnOpen default to false
        // when the key is absent, and showBaseInfo defaults to true.
        if (super.getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        }

        return false;
    }

    protected boolean showBaseInfo() {
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }

        return true;
    }

    protected boolean showKeyboardOnOpen() {
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }

        return false;
    }

    public void showDatePicker(long reminder) {
        // A future reminder becomes the initial date, and otherwise today is used. Example:
        // reminder 0 opens on today with no Clear button, while a set reminder shows Clear, which
        // reports success false so onDatePicked sends 0.
        Calendar c = Calendar.getInstance();
        if (reminder > c.getTimeInMillis()) {
            c.setTimeInMillis(reminder);
        }

        DatePickerDialog.Builder builder = (new DatePickerDialog.Builder(this.getActivity())).setSelectionMode(1).setAccentColor(ThemeColors.getThemeColor(getContext(), ColorIds.accent_color, 0)).setPositiveText(this.getString(StringRes.ok), null).setNegativeText(this.getString(StringRes.cancel), null);
        String neutral = null;
        if (reminder != 0L) {
            neutral = this.getString(StringRes.clear).toUpperCase(Locale.getDefault());
        }

        // Days before today cannot be picked, and the result goes to onDatePicked.
        builder.setNeutralText(neutral, null).setTitleText(this.getString(StringRes.set_due_date)).setMinDate(Calendar.getInstance()).setInitialDate(c).setOnDateSetListener((year, month, dayOfMonth, success) -> {
            this.onDatePicked(year, month, dayOfMonth, success);
        }).show();
    }

    @Override
    public void onPlaybackUpdated(DecoratedFeed feed) {
        MediaItemHolder vh = null;
        if (feedList != null && feedAdapter != null) {
            int position = feedAdapter.indexOf(feed);
            RecyclerView.LayoutManager manager = feedList.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                int first = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                if (position >= first && position <= last) {
                    RecyclerView.ViewHolder holder = feedList.findViewHolderForAdapterPosition(position);
                    if (holder != null && holder instanceof FeedItemViewHolder) {
                        vh = ((FeedItemViewHolder) holder).attachmentHelper;
                    }
                }
            }
        }

        if (vh != null && vh.playButton != null && vh.playButton.getTag() == feed) {
            vh.bind(feed);
        }

    }

    @Override
    public void onWebUrlAdded(String url, String title) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null) {
            ((BinderPresenter) presenter).createUrlFile(url, title);
        }
    }

    @Override
    public void showFile(Document2 document) {
        if (binderFlow == null || document == null) {
            return;
        }
        if (document.getFirstPage() == null || document.getFirstPage().getPageNumber() != 0) {
            return;
        }
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(binderFlow.getBinderId());
        Navigator.navigateToPageViewSimple(getActivity(), binder, document);
    }

    @Override
    public void dismiss() {
        if (presenter != null) {
            ((BinderPresenter) presenter).postBinderUpdate();
        }
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void onMenuClicked(View v) {
        Intent intent = new Intent(BroadcastActions.ACTION_OPEN_FLOW_CHAT);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder.getUserBoard());
        Parcelable bundleVO = Parcels.wrap(binderVO);
        intent.putExtra("UserBinderVO", bundleVO);
        BinderFeed feed = getBinderFeed();
        if (feed != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            Parcelable bundleVO2 = Parcels.wrap(feedVO);
            intent.putExtra("BinderFeedVO", bundleVO2);
        }

        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onVideoPicked(AsyncMessageTask.VideoInfo video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            ((BinderPresenter) presenter).createVideoFile(video);
        }
    }

    @Override
    public void onPhotosPicked(List<AsyncMessageTask.ImageInfo> photos) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            ((BinderPresenter) presenter).createImageFiles(photos);
        }
    }

    @Override
    public void onDocScanned(Folder folder, List<String> uris, boolean needCopy) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            ((BinderPresenter) presenter).uploadFiles(folder, uris, needCopy);
        }
    }

    @Override
    public void onUrisPicked(Folder folder, List<Uri> uris, boolean shareable) {
        if (presenter != null) {
            ((BinderPresenter) presenter).uploadLocalUris(folder, uris, shareable);
        }
    }

    @Override
    public void onLocationPicked(AsyncMessageTask.ImageInfo snap, String content) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            ((BinderPresenter) presenter).createLocationFile(snap, content);
        }
    }

    @Override
    public void onRecordingCancelled() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onRecordingUploaded(String path, long duration) {
        // The uploaded voice note is sent with a localized label, and the list scrolls to it when
        // it arrives.
        pendingScroll = true;
        if (presenter != null) {
            ((BinderPresenter) presenter).sendPendingMessage(path, duration, getActivity().getString(StringRes.voice_message));
        }
    }

    @Override
    public void onCollapse() {

    }

    @Override
    public void onOpenFile() {

    }

    protected boolean canForwardMessage() {
        // With no binder yet, the method logs a warning and returns true; otherwise
        // ChatPermissions decides using canRecord.
        if (binder != null) {
            return (new ChatPermissions(binder, ((BinderPresenter) presenter).isWorkflowStep())).canRecord();
        }

        Log.w(TAG, "canForwardMessage: invalid binder object!");
        return true;
    }

    @Override
    public void onRecordingSaved(String path) {
        Log.i(TAG, "onCreateAudioFeed: path={}", path);
        if (presenter != null) {
            ((BinderPresenter) presenter).selectActivity(path);
        }
    }

    @Override
    public void onAddButtonVisibilityChanged(String id, boolean visible) {
        // Hiding the add button also hides the input bar toggle. Showing it recomputes both bars
        // instead of forcing the toggle on.
        addFileVisible = visible;
        if (visible) {
            refreshInputBar();
        } else {
            if (feedController != null) {
                feedController.setToggleVisible(false);
            }
        }
    }

    @Override
    public void onDismissed() {

    }

    protected boolean canAddFile() {
        // Needs all four conditions: the presenter exists and allows it, the cached chat config
        // (true when absent) enables add-file, and the add button was last reported visible.
        ChatController controller = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
        boolean hasAddFile = true;
        if (controller != null && controller.getConfig() != null) {
            hasAddFile = controller.getConfig().isAddFileEnabled();
        }
        Log.d(TAG, "hasAddFileControl: hasAddFile={}, mShowAddButton={}", hasAddFile, addFileVisible);

        return presenter != null
                && ((BinderPresenter) presenter).canShowAddFile()
                && hasAddFile
                && addFileVisible;
    }

    @Override
    public void showMembers(List<BoardUser> users) {
        if (uploadDialog != null) {
            User2 user = uploadDialog.getBackupUser();
            if (user != null && BinderUtil.hasMatchingId(users, user)) {
                uploadDialog.dismiss();
            }
        }
    }

    /**
     * The flow closes when the current user is among the removed members.
     */
    @Override
    public void onMembersDeleted(List<BoardUser> members) {
        // Stops at the first match, so the close alert is shown once.
        for (BoardUser member : members) {
            if (member.isMyself()) {
                showAlertAndClose();
                break;
            }
        }
    }

    @Override
    public void onMemberSelected(Signature entity) {

    }

    @Override
    public void onTransactionsLoaded(List<BinderTransaction.Step> flowSteps) {

    }

    @Override
    public void onMoreClicked() {

    }

    protected void sendTypedText() {
        // Only an edit of a type-102 comment is sent from here, with its mentions re-parsed. Any
        // other non-blank text only hides the keyboard.
        if (inputField == null) {
            return;
        }

        String content = inputField.getText().toString();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (TextUtils.isEmpty(content.replace(" ", "").replace("\n", ""))) {
            return;
        }

        if (replyFeed != null && replyFeed.getType() == 102) {
            if (presenter != null) {
                ((BinderPresenter) presenter).updateComment(replyFeed, content, null, parseMentions(content));
            }
        }

        UiUtils.hideSoftInputView(inputField.getContext(), inputField);
    }

    @Override
    public void onTextOrVoiceClicked(View v) {
        // The two-factor check and file selector run only when the presenter reports that files
        // cannot be uploaded.
        if (!((BinderPresenter) presenter).canUploadFile()) {
            checkTwoFactor(v);
        }
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onSttResult(SttState state) {
        // Speech input is ignored until showBinderInfo has set binder.
        if (binder == null) {
            Log.d(TAG, "onSttStatusChanged: STT not available on this page!");
            return;
        }
        Log.d(TAG, "onSttStatusChanged: status={}", state);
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
                Log.d(TAG, "onSttStatusChanged: {} ignored!", state);
                break;
        }
    }

    @Override
    public boolean requestPermission(Runnable callback) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        } else if (PermissionHelper.hasPermissions(activity, PERM_RECORD_AUDIO)) {
            return true;
        } else {
            PermissionHelper.PermissionCallback action = (requestCode) -> runPermissionCallback(callback, requestCode);
            permissionHelper.requestPermissionsForCode(activity, REQUEST_PERM_AUDIO, action);
            return false;
        }
    }

    public List<String> parseMentions(String in) {
        // Keeps the ids of members and bots from the mention list that appear in the text. binder
        // must already be set.
        return BinderMemberListHelper.filterMemberIds(in, mentionAdapter.getItems(), binder.getUserBoard());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pan is the default once the activity exists, and the input's focus listener switches to
        // resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public boolean isFlowClosed() {
        // A flow counts as closed when its entity is a mock.
        return entity != null && entity.isMock();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the file selector, which started those activities.
        if (fileSelector != null) {
            fileSelector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_cancel_edit) {
            clearInput();
        } else if (id == ViewIds.btn_send) {
            String content = "";
            if (inputField != null) {
                content = inputField.getText().toString();
            }
            if (TextUtils.isEmpty(content.trim())) {
                return;
            }
            String item = BinderCommentUtil.getDisplayName(editingComment);
            if (inputField != null && content.equals(item)) {
                clearInput();
                return;
            }

            sendTypedText();
            clearInput();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 18 holds the feed entries from contextMenuListener, and other groups go only to
        // the superclass.
        if (item.getGroupId() == 18) {
            onContextMenuAction(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the context menu for the header row at position 0.
     */
    protected abstract void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    /**
     * Called when the "delete_base_obj_dlg" dialog returns.
     */
    protected void onDeleteBaseObject() {
    }

    /**
     * Receives every feed menu entry other than 1001–1003.
     */
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed feed) {
    }

    protected boolean canShowPinMenu() {
        return isTodoEditable();
    }

    protected boolean isOfficeClosed(BinderEntity binder) {
        // Only ACD binders whose status ClientInternal does not ignore are checked. They lock when
        // the application state value equals 60.
        boolean lock = false;
        if (binder != null) {
            if (binder.isAcd() && !ClientInternal.shouldIgnoreOfficeStatus((int) binder.getAcdSrStatus())) {
                int state = (Integer) ApplicationDelegate.getInstance().getState().getValue();
                Log.d(TAG, "isOfficeClosed: office status={}", state);
                lock = state == 60;
            }
        }

        return lock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (super.getArguments().containsKey("BinderFlowVO")) {
            Parcelable model = super.getArguments().getParcelable("BinderFlowVO");
            BinderFlowVO flow = Parcels.unwrap(model);
            binderFlow = flow.toBinderFlow();
        }

        halfScreen = getArguments().getBoolean("arg_flow_show_is_half", false);
        // Starts empty; showSigners and showBots fill it later.
        mentionAdapter = new MentionSuggestionAdapter<>(getActivity(), new ArrayList<>());
        T newPresenter = createPresenter();
        presenter = newPresenter;
        newPresenter.initialize(binderFlow);
        ((BinderPresenter) presenter).setFlowSkipped(getArguments().containsKey("workflow_preview_type"));
        if (binderFlow != null) {
            fileSelector = new FlowShareFileHelper(this, permissionHelper, this, this, binderFlow.getBinderId());
            chatController = (ChatController) SharedCache.getInstance().get(binderFlow.getBinderId(), "ChatController");
            if (chatController != null) {
                chatPermission = chatController.getConfig();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            ((BinderPresenter) presenter).cleanup();
        }
        if (fileSelector != null) {
            fileSelector.release();
            fileSelector = null;
        }

        if (sttHelper != null) {
            sttHelper.release();
            sttHelper = null;
        }

        if (listAdapter != null) {
            // Drops the header's listener so the adapter no longer calls into this fragment.
            listAdapter.listener = null;
            listAdapter = null;
        }

        if (feedController != null) {
            feedController.releaseHelper();
            feedController = null;
        }

        editingComment = null;
        replyFeed = null;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed here because initViews adds it with every new view. The
        // presenter cleans up with the view as well.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        if (presenter != null) {
            ((BinderPresenter) presenter).cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            ((BinderPresenter) presenter).setFlowPending(false);
        }

        if (sttHelper != null) {
            hideSttAndKeyboard();
            sttHelper.release();
            sttHelper = null;
        }

        if (feedController != null) {
            feedController.cancelEditing();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            ((BinderPresenter) presenter).setFlowPending(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fileSelector != null) {
            fileSelector.checkFileSelector();
        }
    }

    public void hideSttAndKeyboard() {
        // Stops audio playback and clears keep-screen-on, except on API 26.
        if (sttHelper != null) {
            sttHelper.stopPlayback();
        }

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            if (getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    protected void refreshInputBar() {
        // The attach bar shows only when the office is not closed, the user can write, the flow is
        // not a mock and no comment is being edited.
        if (attachBar != null) {
            boolean show = !isOfficeClosed(binder) && isTodoEditable() && !isFlowClosed() && editingComment == null;
            attachBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (feedController != null) {
            feedController.setToggleVisible(showCommentBar());
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void setBusy(boolean busy) {
        if (rootView != null) {
            SnackbarUtils.showSnackbarFromResId(rootView, busy ? StringRes.message_pinned : StringRes.message_unpinned, 0);
        } else {
            Log.w(TAG, "showPinMessage: root view is invalid!");
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void removeFeeds(List<BinderFeed> feeds) {
        if (feedAdapter == null) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (BinderFeed feed : feeds) {
            if ((sttHelper != null) && sttHelper.isPlayingItem(feed)) {
                hideSttAndKeyboard();
            }
            feedAdapter.remove(feed);
        }
    }

    public MentionSuggestionAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    @Override
    public void setEditable(boolean editable) {
        showLoading();
        refreshInputBar();
        if (listAdapter != null) {
            listAdapter.setShown(editable);
        }

        if (!editable) {
            clearInput();
        }
    }

    @Override
    public void showBots(List<Bot> bots) {
        BinderMemberListHelper.refreshBots(mentionAdapter, bots);
        bindMentionAdapter();
    }

    @Override
    public void onEntityOpened(EntityBase entity) {

    }

    @Override
    public void showSigners(List<BoardUser> members) {
        BinderMemberListHelper.refreshBinderMembers(mentionAdapter, members);
        bindMentionAdapter();
    }

    @Override
    public void showShareResult(List<String> emails, List<BoardUser> users) {
        if (uploadDialog == null) {
            uploadDialog = new PingUserAlertsManager(getActivity(), anchorView);
        }

        if (binder != null) {
            uploadDialog.checkIfNeedShowAlert(binder.getUserBoard(), emails, users, user -> checkMentionAllowed(users, user), false);
        }
    }

    @Override
    public void onSelectorShown() {
        Log.i(TAG, "onFileSelectorShown");
        if (feedController != null) {
            feedController.setToggleSelected(true);
        }
    }

    @Override
    public void onSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (feedController != null) {
            feedController.setToggleSelected(false);
        }
    }

    @Override
    public void onDismissRequested() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            String title = ApplicationDelegate.getStringById(StringRes.whiteboard) + "_" + CountFormatter.formatCurrentTime(getActivity());
            int[] size = AndroidUtils.getScreenSize(getActivity().getApplication());
            ((BinderPresenter) presenter).createWhiteboardFile(size[0], size[1], title);
        }

    }

    @Override
    public void onEntityChanged(DefaultEntity desktop, EntityTree tree) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            ((BinderPresenter) presenter).importDesktopFiles(desktop, tree);
        }
    }

    protected boolean showToolbar() {
        // The toolbar is shown unless the arguments set "show_toolbar" to false.
        Bundle args = getArguments();
        if (args == null) {
            return true;
        } else {
            return args.getBoolean("show_toolbar", true);
        }
    }

    protected boolean showCommentBar() {
        // The comment toggle is hidden unless a subclass overrides this.
        return false;
    }

    protected void showEditMode() {
        // Only works after a context menu action set editingComment. The field gets the comment's
        // display name with the cursor at the end, and focus with the keyboard follows 200 ms
        // later, after the bars change.
        if (editingComment == null) {
            return;
        }

        String content = BinderCommentUtil.getDisplayName(editingComment);
        if (replyBar != null) {
            replyBar.setVisibility(View.VISIBLE);
        }
        if (attachBar != null) {
            attachBar.setVisibility(View.GONE);
        }
        if (feedController != null) {
            feedController.startEditing();
        }

        if (inputField != null) {
            inputField.setText(content);
            inputField.setSelection(content.length());
            getActivity().getWindow().getDecorView().postDelayed(() -> focusInput(), 200L);
        }
    }

    /**
     * Voice input is enabled unless a subclass says otherwise.
     */
    protected boolean isInputEnabled() {
        return true;
    }

    protected void confirmRemoveStep(int blockIndex, WorkflowStep step) {
        // The removal dialog works on the current workflow from getBinderModel, and on
        // confirmation handleFileSelected removes the step.
        WorkflowContract.performRemoveStep(requireContext(), getBinderModel(), step, () -> handleFileSelected(step));
    }

    protected abstract T createPresenter();

    /**
     * The presenter createPresenter made, for subclasses and their helpers that declare a field of
     * their own under the name presenter.
     */
    public T getFragmentPresenter() {
        return presenter;
    }

    /**
     * Called in initViews; the result becomes the FeedAdapter's header.
     */
    protected abstract V createListAdapter();

    /**
     * Hook called in initViews right after the content view is set and before any view lookup.
     */
    protected void initExtras() {

    }
}
