/*
 * Shows one chat message in a detail screen with its own toolbar, options menu and a single
 * audio-capable item view, and passes user actions to MessageDetailPresenter. onCreate hands the
 * message's feed to the presenter, onViewCreated installs the toolbar and fills its title, and
 * showBinderInfo then asks the presenter to subscribe to feeds. onCreateOptionsMenu builds the
 * menu items under group 20 from permissions, feature flags and message age, and handleMenuItem
 * maps their ids to forward, copy, edit, pin, preview removal or delete. The presenter reports
 * back through the MessageDetailView callbacks, such as a retry dialog when preview removal fails.
 */
package app.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feed2.AbsFlowDetailsFragment;
import app.flags.FlagManager;
import app.binder.list2.ForwardBinderFragment;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.theme.ThemeColors;

import dialog.AlertDialogBuilder;

public class MessageDetailFragment extends AbsFlowDetailsFragment<MessageDetailPresenter, Post, AudioMessageViewHolder> implements MessageDetailView, AudioMessageViewHolder.OnContentClickListener {
    public static final String TAG = "a";

    /**
     * Support action bar taken from the host activity in onViewCreated. It stays null when the
     * host is not an AppCompatActivity, so showLoading checks it before setting the title.
     */
    private ActionBar actionBar;
    /**
     * Feed read from getBinderFeed in onCreate and handed to the presenter there. onContentClick
     * ignores clicks while it is null.
     */
    private BinderFeed binderFeed;

    /**
     * Click handler for the toolbar's third child; it opens the profile of the message author when
     * a message is loaded.
     */
    private void openProfileOfEntity(View v) {
        if (entity != null) {
            openProfile(((Post) entity).getActor());
        }
    }

    /**
     * Builds the delete confirmation with this fragment as listener for both buttons. The object
     * and item ids travel in the dialog arguments so the choice can be matched to this message.
     * Nothing is shown while no message is loaded.
     */
    private void showDeleteDialog() {
        if (entity == null) {
            return;
        }
        AlertDialogFragment.Builder alertDialogBuilder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringById(StringRes.delete_message_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_message_confirmation);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(StringRes.delete, this);
        alertDialogBuilder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", entity.getObjectId());
        args.putString("itemId", entity.getId());
        alertDialogBuilder.setArguments(args);
        super.showDialog3(alertDialogBuilder.create(), "delete_base_obj_dlg");
    }

    /**
     * Returns the preview JSON to store with edited text, or an empty string when link previews
     * are turned off or the text has no URL. If the old comment already has a preview whose url
     * equals the https form of the first URL in the new text, that stored JSON is returned
     * unchanged. Otherwise a minimal object holding only the url and the current time in
     * milliseconds is built; for example, url u at time 1000 gives url u and timestamp 1000.
     */
    private String buildUrlPreviewJson(String text, Post oldComment) {
        String jsonStr = "";
        boolean enabled = CoreManager.getInstance().getUserManager().getSyncManager().isShowPreviewsForLinks();
        if (enabled) {
            String url = LinkPreviewUtil.extractFirstUrl(text);
            if (!TextUtils.isEmpty(url)) {
                if (oldComment != null && !TextUtils.isEmpty(oldComment.getUrlPreview())) {
                    // it is a edit comment action
                    Gson gson = new Gson();
                    // Any failure while reading the old preview, including a parse error, is
                    // logged and falls through to building a new JSON object.
                    try {
                        LinkPreviewUtil.LinkPreview linkPreview = gson.fromJson(oldComment.getUrlPreview(), LinkPreviewUtil.LinkPreview.class);
                        if (TextUtils.equals(linkPreview.getUrl(), LinkPreviewUtil.toHttps(url))) {
                            // the old preview is for the same url, so we reuse it
                            return oldComment.getUrlPreview();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "to json error");
                    }
                }
                jsonStr = "{ \"url\": \"" + url + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
            }
        }
        return jsonStr;
    }

    /**
     * Retry handler of the failed-preview dialog. It repeats the same removal request, so a second
     * failure opens the dialog again.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        presenter.deleteUrlPreview();
    }

    /**
     * Ids here must match those added in onCreateOptionsMenu; any other id reaches the default
     * branch and does nothing.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // forward
            case 1004: {
                if (entity == null) {
                    break;
                }
                Post comment = (Post) entity;
                // Rich text is forwarded when present so formatting survives; the plain text is
                // used otherwise.
                String text = !TextUtils.isEmpty(comment.getRichText()) ? comment.getRichText() : comment.getText();
                Bundle args = new Bundle();
                // The bundle keys data, url_preview and old_custom_info, together with action id
                // 179, are the ones MessageDetailPresenter.onSubscribeEvent reads back from a
                // code-179 result to send the copy.
                args.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.create_binder));
                args.putBoolean("show_current_binder", false);
                args.putString("data", text);
                // With link previews off the url_preview key is left out, so the presenter reads
                // it as null and forwards without a preview.
                if (CoreManager.getInstance().getUserManager().getSyncManager().isShowPreviewsForLinks()) {
                    args.putString("url_preview", comment.getUrlPreview());
                }
                args.putInt("action_id", 179);
                args.putString("old_custom_info", comment.getCustomInfo());
                UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
            // remove url preview
            case 1025: {
                presenter.deleteUrlPreview();
                break;
            }
            // edit
            case 1001: {
                if (entity != null) {
                    Post comment = (Post) entity;
                    MessageEditFragment editMessageFragment = new MessageEditFragment();
                    // Registers this fragment as the edit screen's target with request code 0.
                    editMessageFragment.setTargetFragment(this, 0);
                    Bundle bundle = new Bundle();
                    // The editor is seeded with BinderCommentUtil's display text of the post and
                    // edit type 2.
                    bundle.putString("flow_text_message", BinderCommentUtil.getDisplayName(comment));
                    bundle.putInt("flow_edit_type", 2);
                    UiUtils.showFragmentWithTag(getActivity(), editMessageFragment, bundle, true, MessageEditFragment.TAG22);
                }
                break;
            }
            // copy
            case 1003: {
                if (entity == null) {
                    break;
                }
                // Copies BinderCommentUtil's fallback text of the post, not the rich text used for
                // forwarding.
                String fallbackName = BinderCommentUtil.getFallbackName((Post) entity);
                ToastUtil.copyToClipboard(getActivity(), fallbackName);
                break;
            }
            // pin / unpin
            case 1026: {
                // Pins when the post has no pin value and unpins otherwise. entity is not checked
                // here because item 1026 is only added to the menu when entity is non-null.
                presenter.setPin("comment", entity.getId(), TextUtils.isEmpty(entity.getPin()));
                break;
            }
            // delete
            case 1002: {
                // With the confirm_delete feature on, deletion waits for the dialog; otherwise the
                // comment is deleted at once through onDeleteBaseObject.
                if (FlagManager.getInstance().isEnabled(ChatFeature.confirm_delete)) {
                    showDeleteDialog();
                } else {
                    onDeleteBaseObject();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the author of the post may edit it; a null post yields false.
     */
    private boolean canEdit(Post post) {
        return post != null && post.getActor().isMe();
    }

    /**
     * Navigation clicks here only stop speech input, the keyboard and audio playback.
     */
    private void onNavigationClick(View v) {
        hideSttAndKeyboard();
    }

    /**
     * Bound to the toolbar's second child; opens the author's profile in the same way as
     * openProfileOfEntity.
     */
    private void onInfoClick(View view) {
        if (entity != null) {
            openProfile(((Post) entity).getActor());
        }
    }

    /**
     * Saves edited text for the feed's comment, passing the current comment as the old one so an
     * unchanged link keeps its fetched preview. Nothing is sent while no presenter exists.
     */
    public void buildComment(String richText) {
        String jsonStr = buildUrlPreviewJson(richText, binderFeed.getBoardComment());
        if (presenter != null) {
            ((MessageDetailPresenter) presenter).updateComment(binderFeed, richText, jsonStr, null);
        }
    }

    /**
     * Handles taps on bot buttons inside the message. The action, payload, title and id are read
     * from view tags. bot_account_link requests a web-app token, and bot_postback sends the
     * payload with the app's domain URL. Any other action is logged and otherwise ignored.
     */
    @Override
    public void onContentClick(View view) {
        if (binderFeed == null) {
            return;
        }
        Log.e(TAG, "MxButton:" + view.getTag(ViewIds.tag_button_action) + " -- " + view.getTag(ViewIds.tag_button_payload));
        String action = (String) view.getTag(ViewIds.tag_button_action);
        String payload = (String) view.getTag(ViewIds.tag_button_payload);
        String titleName = (String) view.getTag(ViewIds.tag_button_title);
        String mepId = (String) view.getTag(ViewIds.tag_button_mep_id);

        if ("bot_account_link".equals(action)) {
            if (presenter != null) {
                ((MessageDetailPresenter) presenter).linkBotAccount(binderFeed);
            }
        } else if ("bot_postback".equals(action)) {
            if (presenter != null) {
                ((MessageDetailPresenter) presenter).sendPostback(binderFeed, titleName, payload, mepId, ApplicationDelegate.getInstance().getDomainUrl());
            }
        }
    }

    @Override
    protected MessageDetailPresenter createPresenter() {
        return new MessageDetailPresenter();
    }

    /**
     * Fills the toolbar with the author's display name and the message's creation time. Until both
     * the message and the action bar exist, the space placeholders stay.
     */
    @Override
    public void showLoading() {
        if (entity != null && actionBar != null) {
            String name = ActorNames.getDisplayNameForUser(((Post) entity).getActor(), binder);
            actionBar.setTitle(name);
            actionBar.setSubtitle(DateFormatter.formatTodayShortcut(entity.getCreatedTime()));
        }
    }

    /**
     * Feed subscription starts only after the base class has shown the binder info.
     */
    @Override
    public void showBinderInfo(BoardItem binderInfo) {
        super.showBinderInfo(binderInfo);
        if (presenter != null) {
            ((MessageDetailPresenter) presenter).subscribeFeeds();
        }
    }


    /**
     * Shown by the presenter when preview removal fails. Retry calls onDeleteConfirmed, and the
     * negative button only dismisses the dialog.
     */
    @Override
    public void showDeleteUrlPreviewConfirm() {
        final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(StringRes.remove_preview_failed_title).setMessage(StringRes.remove_preview_failed_message);

        alertDialogBuilder.setNegativeButton(StringRes.remove_preview_cancel, null)
                .setPositiveButton(StringRes.retry, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .show();
    }

    /**
     * Besides the base behaviour, stops playback in the holder at adapter position 0 when it is an
     * audio message holder.
     */
    @Override
    public void hideSttAndKeyboard() {
        super.hideSttAndKeyboard();
        RecyclerView.ViewHolder holder = feedList.findViewHolderForAdapterPosition(0);
        if (holder != null && holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).stopPlayer();
        }
    }

    /**
     * The reply bar appears only with the comment_input feature on; otherwise the attach bar is
     * hidden, if it exists.
     */
    @Override
    protected void refreshInputBar() {
        if (FlagManager.getInstance().isEnabled(ChatFeature.comment_input)) {
            super.refreshInputBar();
        } else {
            if (attachBar != null) {
                attachBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshOptionsMenu() {
        // Makes the activity rebuild the menu so onCreateOptionsMenu re-evaluates every item.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Starts the delete request through the presenter, which only logs the outcome.
     */
    @Override
    protected void onDeleteBaseObject() {
        if (presenter != null) {
            ((MessageDetailPresenter) presenter).deleteComment();
        }
    }

    /**
     * Adds no context menu entries for this screen.
     */
    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feed is handed to the presenter here so its onLoaded and onChanged callbacks can
        // match incoming feeds by id.
        binderFeed = getBinderFeed();
        if (presenter != null && binderFeed != null) {
            ((MessageDetailPresenter) presenter).setBinder(binderFeed);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Flagged messages get neither forward nor copy.
        if (!BinderCommentUtil.isFlagged(entity)) {
            if (canForwardMessage()) {
                menu.add(20, 1004, 0, getString(StringRes.forward));
            }

            if (canCopyFeeds()) {
                menu.add(20, 1003, 0, getString(StringRes.copy));
            }
        }

        // Edit is limited by the retention window and delete by the delete-time window of the chat
        // permission. Each check compares the message's age with the earliest allowed time.
        final boolean isRecent = BinderCommentUtil.isRecent(entity, BinderUtil.getEarliestRetention(chatPermission));
        final boolean canDelete = BinderCommentUtil.isRecent(entity, BinderUtil.getEarliestDeleteTime(chatPermission));

        // Edit needs an editable binder, authorship, an unflagged message and a message inside the
        // retention window.
        if (isTodoEditable() && canEdit(entity) && !BinderCommentUtil.isFlagged(entity) && isRecent) {
            menu.add(20, 1001, 0, getString(StringRes.edit));
        }

        // The label reads unpin when the message already carries a pin value.
        if (entity != null && BinderCommentUtil.canPin(binder)) {
            menu.add(20, 1026, 0, getString(!TextUtils.isEmpty(entity.getPin()) ? StringRes.unpin : StringRes.pin));
        }

        if (BinderCommentUtil.canEdit(entity)) {
            menu.add(20, 1025, 0, getString(StringRes.remove_preview));
        }

        // Admins may also delete other people's messages, but only inside the delete window.
        if (isTodoEditable() && (canEdit(entity) || isBinderAdmin()) && canDelete) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }

        // When the menu ends up empty, including anything the base class added, the menu is
        // closed.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only group-20 items reach handleMenuItem; the base class still receives every item.
        if (item.getGroupId() == 20) {
            handleMenuItem(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reply input hint is set only when a feed controller exists.
        if (feedController != null) {
            feedController.setHintRes(StringRes.reply_hint);
        }
        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        // The toolbar becomes the support action bar only in an AppCompatActivity, and the options
        // menu is enabled only in that case. A single space is set as title and subtitle until
        // showLoading fills them.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(" ");
                actionBar.setSubtitle(" ");
            }
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Children 1 and 2 of the toolbar both open the author's profile.
        toolbar.getChildAt(1).setOnClickListener(this::onInfoClick);
        toolbar.getChildAt(2).setOnClickListener(this::openProfileOfEntity);
        toolbar.setTitleTextColor(ThemeColors.resolveColor(toolbar, ColorIds.toolbar_text_color));
        toolbar.setSubtitleTextColor(ThemeColors.resolveColor(toolbar, ColorIds.toolbar_text_color));

        // Fills the title now in case the message is already loaded.
        showLoading();
    }

    @Override
    protected AudioMessageViewHolder createListAdapter() {
        // Inflates the single message item with no parent and keeps it in rootView, which
        // onUrlPreviewDeleted also uses as the snackbar anchor. The fragment is passed as two of
        // the holder's listeners.
        rootView = LayoutInflater.from(getActivity()).inflate(LayoutRes.message_detail_item, null, false);
        return new AudioMessageViewHolder(getContext(), rootView, this, this, null, null);
    }

    @Override
    public void onRecordingCancelled() {
        Log.i(TAG, "onDiscardRecording");
        // Clears the presenter's selected activity when a recording is cancelled.
        if (presenter != null) {
            ((MessageDetailPresenter) presenter).clearSelectedActivity();
        }
    }

    @Override
    public void onUrlPreviewDeleted() {
        // Rebuilds the menu so items that depend on the preview are re-evaluated, then confirms
        // the removal with a snackbar.
        getActivity().invalidateOptionsMenu();
        SnackbarUtils.showSnackbarFromResId(rootView, StringRes.preview_removed, 0);
    }
}
