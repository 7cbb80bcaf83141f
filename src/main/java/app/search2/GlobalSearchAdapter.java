package app.search2;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import analytics.AnalyticsTracker;
import app.ApplicationDelegate;
import app.resources.R;
import app.todo2.TodoDetailsFragment;
import app.util.FileUtils2;
import app.util2.StringUtils;
import binder.steps.StepRowViews;
import dialog.AlertDialogBuilder;
import signature.SignatureHelper;
import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;
import theme.ThemeColors;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;


/**
 * Adapter for global search results.
 * Displays search results in a RecyclerView with different view types based on the mode.
 */
public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View type constants for adapter item types
    private static final int VIEW_TYPE_ACTION     = 1; // Header row with a View All button
    private static final int VIEW_TYPE_FILE       = 11;  // File search results
    private static final int VIEW_TYPE_RESULT     = 10;  // Transaction, todo, or signature results
    private static final int VIEW_TYPE_SECTION    = 3; // Single-line message row
    private static final int VIEW_TYPE_EMPTY      = 9;   // Message row shown when no items are listed
    /**
     * This row's text is rendered with Html.fromHtml, so the strings used for it may contain
     * markup.
     */
    private static final int VIEW_TYPE_DESCRIPTION = 5;  // Overflow count text
    /**
     * Caps the file rows in preview mode.
     */
    private static final int MAX_PREVIEW = 6;
    /**
     * Caps the result rows in result mode; any results beyond it are counted in an overflow row.
     */
    private static final int MAX_PER_CATEGORY = 4;

    // Display modes
    private static final int MODE_PREVIEW = 1;
    private static final int MODE_RESULT = 2;

    /**
     * Holds the single pending load. cancelRequest cleans it up and clears it, and each open
     * method replaces it.
     */
    private BinderLoadPresenter activeRequest;

    private Context context;
    // Current display mode (MODE_PREVIEW or MODE_RESULT)
    private int mode;
    // Position of the last long-pressed item
    private int selectedPosition;
    // Raw search results from the interactor
    private List<GlobalSearchInteractor.SearchItem> results = new ArrayList<>();
    // Processed items to display in RecyclerView
    private List<SearchListItem> rows = new ArrayList<>();

    // Total count of results (may be larger than results.size() due to limits)
    private int totalCount;


    /**
     * Constructor for GlobalSearchAdapter.
     * @param mode The display mode (MODE_PREVIEW or MODE_RESULT)
     * @param context The context for resources and inflating layouts
     */
    public GlobalSearchAdapter(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Builds preview list for MODE_PREVIEW.
     * Shows up to MAX_PREVIEW results as file rows:
     * - No items: Shows a "No Results" message
     * - Otherwise: Shows up to MAX_PREVIEW items
     */
    private void addPreviewItems() {
        // With no results, preview mode shows one message row and no header.
        if (results.isEmpty()) {
            //empty content
            rows.add(new SearchListItem(VIEW_TYPE_SECTION, null,
                    ApplicationDelegate.getStringById(R.string.search_view_no_results)));
        }else{
            // Preview mode shows at most MAX_PREVIEW (6) file rows. Every entity listed here must
            // be a Document2, because bindFileItem casts to it.
            for (int i = 0; i < Math.min(results.size(), MAX_PREVIEW); i++) {
                rows.add(new SearchListItem(VIEW_TYPE_FILE, results.get(i), ""));
            }
        }
    }

    /**
     * Adds an overflow description row with the number of items beyond the displayed ones.
     *
     * @param count The number of items beyond the displayed ones
     * @param moreFmt The format string to use if count > 50 (shows "50+")
     * @param plural The plural resource ID to use if count <= 50 (shows specific count)
     */
    private void addOverflowRow(int count, int moreFmt, int plural) {
        // Split display into two parts:
        // - More than 50 items: show "50+"

        // - 50 or fewer items: show exact number

        if(count>50) {
            // Above 50 the exact count is replaced by "50+" passed into moreFmt. Example: 51 gives
            // the "50+" text, while 50 gives the plural text for 50.
            rows.add(new SearchListItem(VIEW_TYPE_DESCRIPTION, null,
                    ApplicationDelegate.getStringWithArgs(moreFmt, "50+")));
        }else{
            // The count is passed twice, once as the quantity and once as the format argument.
            rows.add(new SearchListItem(VIEW_TYPE_DESCRIPTION, null,
                    ApplicationDelegate.getQuantityString2(plural, count, count)));
        }
    }

    /**
     * Rebuilds the rows list based on current mode and results.
     * Clears existing rows and rebuilds with appropriate view types based on mode.
     */
    private void rebuildItems() {
        rows.clear();
        switch (mode) {
            case MODE_PREVIEW:
                addPreviewItems();
                break;
            case MODE_RESULT:
                buildResults();
                break;
        }
    }


    /**
     * Shows a dialog asking user to retry an operation.
     * @param listener Click listener for the "Try Again" button
     */
    private void showRetryDialog(DialogInterface.OnClickListener listener){
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.PROBLEM_LOADING)
                .setMessage(R.string.NETWORK_PROBLEM_ALERT)
                .setNegativeButton(R.string.CLOSE, null)
                .setPositiveButton(R.string.TRY_AGAIN, listener);
        builder.show();
    }

    /**
     * Shows an error dialog.
     * Used when loading succeeds without returning an object.
     */
    private void showErrorDialog(){
        // The callback can fire after the context is gone; with no context nothing is shown.
        if(context == null) return;
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.UNABLE_TO_DOWNLOAD_FILE)
                .setMessage(R.string.FILE_DOWNLOAD_ERROR_ALERT)
                .setPositiveButton(R.string.CLOSE, null);
        builder.show();
    }

    private void onSignatureDialogDismissed(DialogInterface dialog){
        cancelRequest();
    }

    private void onViewAllClicked(View v){
        // Only result mode opens the overview and logs the event. Preview mode builds no action
        // row.
        if (mode==MODE_RESULT){
            context.startActivity(OverviewActivity.createFeedIntent(context));
            AnalyticsTracker.getInstance().logEvent("overview", "esign_view_all");
        }
    }
    /**
     * Loads a page thumbnail into an avatar image view.
     * Uses Glide for image loading with rounded corners transformation.
     * Handles cases where thumbnail is not available by showing placeholder.
     * @param avatarImage The ImageView to load the thumbnail into
     * @param pagePath The path to the thumbnail (may be null or empty)
     * @param document The document object containing page information
     */
    private void loadAvatar(AppCompatImageView avatarImage, String pagePath, Document2 document){

            // Holders are recycled and thumbnail paths can arrive asynchronously. The view's tag
            // is set to the document id in bindFileItem, and a mismatch means the view now shows
            // another document, so nothing is loaded.
            if(!document.getId().equals(avatarImage.getTag())){
                return;
            }
            RequestOptions options = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.file_avatar_corner)));

            Page page = document.getFirstPage();

            // Force dark is allowed on the image only for a first page of type 0. Other pages, and
            // documents with no first page, keep force dark off.
            boolean multiPages = page != null && page.getPageType() == 0;

            final boolean useFileIconWhileLoading = StringUtils.isNullOrEmpty(pagePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                avatarImage.setForceDarkAllowed(multiPages);
            }

            // With a null or empty path, a page of type 0 loads a placeholder built from the page,
            // and anything else loads an icon chosen by file extension. Otherwise the thumbnail
            // path itself is loaded. Passing "" or null therefore gives the same result.
            Object model = useFileIconWhileLoading ?
                    multiPages ? PageHelper.createPagePlaceholder(page) : BinderFileUtil.getFileTypeByExtension(FileUtils2.getFileName(document)) : pagePath;

            Glide.with(ApplicationDelegate.getContext())
                    .load(model)
                    .apply(options)
                    .into(avatarImage);

    }

    /**
     * Opens a todo/task detail view in a stack activity.
     * Creates a BinderTodoVO from the todo object and navigates to TodoDetailsFragment.
     * @param todo The todo/task object to display
     * @param item The search item containing feed sequence and other metadata
     */
    private void openTodoDetails(Task todo,SearchListItem item){
        Bundle bundle = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        // The task is copied into a BinderTodoVO and wrapped with Parcels so it can be put into
        // the Bundle.
        todoVO.copyFrom(todo);
        Parcelable parcelable = Parcels.wrap(todoVO);
        bundle.putParcelable("BinderTodoVO", parcelable);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putInt("arg_start_from_tag", 4);
        bundle.putLong("feed_sequence", item.getResult().getFeedSequence());

        UiUtils.startStackActivityWithArg(context,
                Navigator.getActivityClass(8),
                TodoDetailsFragment.class.getName(), bundle,
                "TodoDetailsFragment");
    }

    /**
     * Binds due date label to the ViewHolder.
     * Shows "Due Today" if the due date is today, otherwise shows "Overdue".
     * Only displays labels if:
     * - Due date is not 0
     * - Due date is before current time
     * @param holder The ViewHolder to bind due date to
     * @param dueDate The due date timestamp in milliseconds
     */
    private void bindDueDate(ResultHolder holder, long dueDate) {

        // A zero due date means none is set. Only dates already passed get a label: today gives
        // the due-today text and anything earlier the overdue text. Future dates show nothing.
        if (dueDate != 0 && dueDate < System.currentTimeMillis()){
            if (DateFormatter.isToday(dueDate)) {
                holder.dueLabel.setText(context.getResources().getString(R.string.TODO_DUE_TODAY));
            } else {
                holder.dueLabel.setText(context.getResources().getString(R.string.OVERDUE_COMPLETED_TEMPLATE));
            }
            // The overdue label is hidden on both paths; dueLabel carries either text.
            holder.overdueLabel.setVisibility(View.GONE);
            holder.dueLabel.setVisibility(View.VISIBLE);

        } else {
            holder.dueLabel.setVisibility(View.GONE);
            holder.overdueLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Binds avatars/members to the cover view.
     * Shows avatars if there are members, otherwise hides the cover view.
     * @param holder The ViewHolder
     * @param members List of members to display
     */
    private static void bindAvatars(ResultHolder holder, List<User2> members) {
        // collectMembers always returns a list, possibly empty. An empty list hides the cover
        // view.
        if (members.isEmpty()) {
            holder.coverView.setVisibility(View.GONE);
        } else {
            holder.coverView.setVisibility(View.VISIBLE);
            CoverViews.showMemberGrid(holder.coverView, members);
        }
    }

    /**
     * Binds a transaction, todo, or signature item to a result row.
     * Handles different entity types:
     * - SignatureFile: Shows signature icon and sets signature-specific click handler
     * - Task: Shows todo icon and sets todo-specific click handler
     * - BinderTransaction: Shows transaction icon and sets transaction-specific click handler
     * @param holder The ViewHolder to bind data to
     * @param item The search item containing the entity
     */
    private void bindTransactionRow(ResultHolder holder, SearchListItem item) {
        // Header and message rows carry a null result. A null result here leaves the row as it was
        // last bound.
        if(item.getResult()==null){
            return;
        }
        EntityBase entity = item.getResult().getEntity();
        List<User2> members = collectMembers(entity);
        boolean needAction = needsAction(entity);
        // Built from the entity's object id; the workflow indicator is shown only when this
        // reports isTypeUser.
        BinderEntity binder = new BinderEntity(entity.getObjectId());

        holder.workFlowIndicator.setVisibility(binder.isTypeUser() ? View.VISIBLE : View.GONE);

        String title = "";
        String author = "";
        long time = 0;
        BoardUser creator = null;
        long dueDate = 0;

         if(entity instanceof SignatureFile) {
            SignatureFile sig = (SignatureFile) entity;
            title = sig.getName();
            author = ApplicationDelegate.getStringById(R.string.ESIGN_SIGNATURE);
            time = sig.getCreatedTime();
            creator = sig.getCreator();
            dueDate = sig.getDueDate();
            holder.thumbnailImage.setImageResource(R.drawable.binder_ic_sign_peinding);
            // Click listeners are set on every bind because holders are recycled. Each entity type
            // routes to its own open method.
            holder.itemView.setOnClickListener(v-> onSignatureClicked(item, sig, v));
        } else if(entity instanceof Task) {
            Task todo = (Task) entity;
            title = todo.getName();
            author = ApplicationDelegate.getStringById(R.string.GLOBAL_SEARCH_FILTER_TODO);
            time = todo.getCreatedTime();
            creator = todo.getCreator();
            dueDate = todo.getDueDate();
            holder.thumbnailImage.setImageResource(R.drawable.binder_ic_overview_todo);
            holder.itemView.setOnClickListener(v-> onTodoClicked(item,todo, v));
        } else if(entity instanceof BinderTransaction) {
            BinderTransaction trn = (BinderTransaction) entity;
            title = trn.getTitle();
            author = BinderActionUtil.getTransactionLabel(trn, true) ;
            if(FeedItemFactoryImpl.isIntegration(trn)) {
                FeedItemFactoryImpl.loadIcon(context, trn, holder.thumbnailImage, FeedIconStyle.ACTION_ICON);
            } else {
                holder.thumbnailImage.setImageResource(BinderActionUtil.getTransactionTitleRes(trn));
            }
            time = trn.getCreatedTime();
            creator = trn.getCreator();
             dueDate = trn.getExpirationDate();
             holder.itemView.setOnClickListener(v-> onTransactionClicked(item,trn,v));
        }

        bindCommonFields(holder, item, title, author, time, creator, dueDate, needAction, members);
    }



    /**
     * Binds common fields for transaction, todo, and signature items.
     * Sets title, subtitle (time • creator), bindDueDate, status badge, avatars, and title visibility.
     * @param holder The ViewHolder to bind data to
     * @param item The search item
     * @param title The title text
     * @param author The author/type text
     * @param time The creation time in milliseconds
     * @param creator The creator user object
     * @param dueDate The due date timestamp in milliseconds
     * @param needAction Whether this item needs action from current user
     * @param members List of members to display in cover view
     */
    private void bindCommonFields(ResultHolder holder,SearchListItem item,
                                  String title, String author,
                                  long time, BoardUser creator,
                                  long dueDate, boolean needAction, List<User2> members) {
        holder.titleText.setText(title);
        holder.authorText.setText(author);
        // Relative time, a bullet, then the creator's display name.
        String subtitle = String.format("%1$s • %2$s",
                DateFormatter.formatRelativeShort(time),
                ActorNames.getDisplayName(creator));
        holder.subtitleText.setText(subtitle);

        bindDueDate(holder, dueDate);
        bindStatusBadge(holder, needAction);
        bindAvatars(holder, members);
        // Deferred with post so the width is read after the row has been laid out. Read during
        // binding, a freshly inflated row can report a measured width of 0.
        holder.contentView.post(()->{
            updateTitleVisibility(holder,item);
        });
    }

    /**
     * Binds status badge based on whether action is needed.
     * Shows "Need Action" badge with pending style if action is needed,
     * otherwise shows "Need Signor" badge with needsignor style.
     * @param holder The ViewHolder to bind badge to
     * @param needAction Whether this item needs action from current user
     */
    private static void bindStatusBadge(ResultHolder holder, boolean needAction) {
        // Both branches set background, padding, text color and text, so a recycled badge never
        // keeps the other state's style.
        if (needAction) {
            // Show "Need Action" badge with pending style
            holder.statusBadge.setBackgroundResource(R.drawable.badge_status_pending);
            holder.statusBadge.setPadding(ApplicationDelegate.getDimensionPixelSize2(R.dimen.status_badge_padding), 0, ApplicationDelegate.getDimensionPixelSize2(R.dimen.status_badge_padding), 0);// Bind dimen resource as pixel size
            holder.statusBadge.setTextColor(ApplicationDelegate.getColor2(R.color.status_badge_pending_text));
            holder.statusBadge.setText(R.string.NEED_ACTION);
        } else {
            // Show "Need Signor" badge with needsignor style
            holder.statusBadge.setBackgroundResource(R.drawable.badge_status_needsignor);
            holder.statusBadge.setPadding(ApplicationDelegate.getDimensionPixelSize2(R.dimen.status_badge_padding), 0, ApplicationDelegate.getDimensionPixelSize2(R.dimen.status_badge_padding), 0); // Bind dimen resource as pixel size
            holder.statusBadge.setTextColor(ThemeColors.getColor(holder.statusBadge, R.attr.status_badge_text_color));
            holder.statusBadge.setText(R.string.GLOBAL_SEARCH_NEED_SIGNOR);
        }
    }

    /**
     * Binds a file item to a FileHolder.
     * Loads file preview icon and avatar thumbnail using Glide.
     * Sets long click listener to select item.
     * Sets click listener to open file.
     * @param holder The FileHolder to bind data to
     * @param item The search item containing the file Document2
     */
    private void bindFileItem(FileHolder holder, SearchListItem item) {
        // Only preview rows reach this holder, so the entity is cast to Document2 without a type
        // check.
        Document2 document = (Document2) item.getResult().getEntity();
        holder.subtitleText.setText(document.getName());
        // The id tag marks which document this recycled view now shows; later asynchronous loads
        // compare against it.
        holder.iconImage.setTag(document.getId());
        if(document.getId().equals(holder.iconImage.getTag())){
            Glide.with(ApplicationDelegate.getContext())
                    .load(FileUtils2.getPreviewUrl(document))
                    .transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.file_avatar_corner)))
                    .into(holder.iconImage);
        }

        // loadAvatar and the thumbnail callback below check this tag before loading.
        holder.avatarImage.setTag(document.getId());
        // Load page thumbnail if available
        Page page = document.getFirstPage();
        if (page != null) {
            if (StringUtils.isNullOrEmpty(page.getThumbnailPath())) {
                // There is no thumbnail path yet, so one is created and the row loads once a
                // callback reports back. A string property result loads the new path; an int
                // property result falls back to the placeholder or file icon.
                document.getFirstPage().createThumbnailPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onStringProperty(String prop, String value) {
                        // The holder may have been rebound while the path was being created, so
                        // only a row still showing this document is updated.
                        if(document.getId().equals(holder.avatarImage.getTag())) {
                            loadAvatar(holder.avatarImage,page.getThumbnailPath(), document);
                        }
                    }

                    @Override
                    public void onIntProperty(String prop, int value, String type) {
                        // No tag check here; loadAvatar repeats it before loading anything.
                        loadAvatar(holder.avatarImage, null, document);
                    }

                    @Override
                    public void onLongProperty(String prop, long value, long duration) {

                    }
                });
            } else {
                if(document.getId().equals(holder.avatarImage.getTag())) {
                    loadAvatar(holder.avatarImage, page.getThumbnailPath(), document);
                }
            }
        } else {
            if(document.getId().equals(holder.avatarImage.getTag())) {
                loadAvatar(holder.avatarImage, "", document);
            }
        }

        // Set long click listener for item selection
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(item, holder, v));

        holder.itemView.setOnClickListener(v -> onFileClicked(item, document, v));
    }

    /**
     * Binds an action item (view all button) to ActionHolder.
     * Sets title text and click listener for the action button.
     * @param holder The ActionHolder to bind data to
     * @param item The search item containing the action title
     */
    private void bindActionItem(ActionHolder holder, SearchListItem item) {
        holder.titleText.setText(item.getText());
        holder.actionButton.setOnClickListener(this::onViewAllClicked);
    }

    /**
     * Opens a file from search results in the binder.
     * Loads binder using BinderLoadPresenter with file sequence.
     * @param item The search item containing feed sequence and binder ID
     * @param file The file Document2 object to open
     */
    private void openFile(SearchListItem item, Document2 file) {
        // Dismissing the progress dialog calls cancelRequest, which cleans up the pending load.
        ProgressHelper.showIndefiniteWithListener(context, true,dialog ->
                onFileDialogDismissed(dialog));

        // Only one load runs at a time. A request still pending from an earlier tap is cleaned up
        // before the new one replaces it.
        cancelRequest();
        activeRequest = new BinderLoadPresenter(item.getResult().getBoardId(), "file", file.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase object) {
                // The request is cleared before the progress dialog is dismissed. If the dismiss
                // listener runs, cancelRequest then finds no request and does nothing.
                cancelRequest();
                ProgressHelper.dismiss2();
                if (object != null) {
                    openFileInBinder(item,file);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressHelper.dismiss2();
                // Any code other than 3000 shows the network error dialog. Code 3000 shows the
                // same dialog if the device is connected, and the general retry dialog when it is
                // not. Every Try Again restarts openFile from the beginning, with a new progress
                // dialog and a new request.
                if(errorCode!=3000) {
                    showNetworkErrorDialog((dialog, which) -> retryFromError(item, file, dialog, which));
                }else if(AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())){
                    showNetworkErrorDialog((dialog, which) ->retryFromNetworkCheck(item,file,dialog,which));
                }else {
                    showRetryDialog((dialog, which) -> retryFromAlert(item, file, dialog, which));
                }
            }

            private void retryFromAlert(SearchListItem item, Document2 file, DialogInterface dialog, int which){
                openFile(item,file);
            }

            private void retryFromNetworkCheck(SearchListItem item, Document2 file, DialogInterface dialog, int which){
                openFile(item,file);
            }

            private void retryFromError(SearchListItem item, Document2 file, DialogInterface dialog, int which){
                openFile(item,file);
            }

        });
        activeRequest.loadBinder();
    }

    /**
     * Handles click on a file item.
     * Opens the file and logs an analytics event.
     * @param item The search item
     * @param file The file Document2 object
     * @param v The clicked view
     */
    private void onFileClicked(SearchListItem item,Document2 file,View v){
        openFile(item,file);
        AnalyticsTracker.getInstance().logEvent("overview", "file_item");
    }

    /**
     * Opens a todo/task from search results.
     * Loads binder using BinderLoadPresenter with todo sequence.
     * @param item The search item containing feed sequence and binder ID
     * @param todo The todo/task object to open
     */
    private void openTodo(SearchListItem item,Task todo) {
        ProgressHelper.showIndefiniteWithListener(context, true,dialog ->
                onTodoDialogDismissed(dialog));

        cancelRequest();
        activeRequest = new BinderLoadPresenter(item.getResult().getBoardId(), "todo", todo.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase object) {
                cancelRequest();
                ProgressHelper.dismiss2();
                // Proceed with opening the todo if loading succeeded
                if (object != null) {
                    openTodoDetails(todo,item);
                } else {
                    // Show error dialog if object is null
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressHelper.dismiss2();
                // Same error routing as for files; Try Again restarts openTodo.
                if(errorCode!=3000) {
                    showNetworkErrorDialog((dialog, which) -> retryFromError(item, todo, dialog, which));
                }else if(AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())){
                    showNetworkErrorDialog((dialog, which) ->retryFromNetworkCheck(item,todo,dialog,which));
                }else {
                    showRetryDialog((dialog, which) -> retryFromAlert(item, todo, dialog, which));
                }
            }

            private void retryFromAlert(SearchListItem item, Task todo, DialogInterface dialog, int which){
                openTodo(item,todo);
            }

            private void retryFromNetworkCheck(SearchListItem item, Task todo, DialogInterface dialog, int which){
                openTodo(item,todo);
            }

            private void retryFromError(SearchListItem item, Task todo, DialogInterface dialog, int which){
                openTodo(item,todo);
            }

        });
        activeRequest.loadBinder();
    }

    /**
     * Handles click on a todo item.
     * Opens the todo details.
     * @param item The search item
     * @param todo The todo/task object
     * @param v The clicked view
     */
    private void onTodoClicked(SearchListItem item,Task todo,View v){
        openTodo(item,todo);
    }

    /**
     * Opens a transaction from search results.
     * Shows a retry dialog if there is no network connection.
     * Loads binder using BinderLoadPresenter with transaction sequence.
     * @param item The search item containing feed sequence and binder ID
     * @param trn The transaction object to open
     */
    private void openTransaction(SearchListItem item, BinderTransaction trn) {
        if(!AndroidUtils.isNetworkConnected(context)){
            showRetryDialog((dialog, which) -> {
                openTransaction(item,trn);
            });
            return;
        }

        ProgressHelper.showIndefiniteWithListener(context, true,dialog ->
                onTransactionDialogDismissed(dialog));

        cancelRequest();
        activeRequest = new BinderLoadPresenter(item.getResult().getBoardId(), "transaction", trn.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase object) {
                cancelRequest();
                ProgressHelper.dismiss2();
                if (object != null) {
                    // The object returned by the load, not the entity from the search result, is
                    // passed on, and it is cast to BinderTransaction.
                    openTransactionDetail(item,(BinderTransaction) object);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressHelper.dismiss2();
                // Same error routing as for files; Try Again restarts openTransaction, which
                // checks connectivity first.
                if(errorCode!=3000) {
                    showNetworkErrorDialog((dialog, which) -> retryFromError(item, trn, dialog, which));
                }else if(AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())){
                    showNetworkErrorDialog((dialog, which) ->retryFromNetworkCheck(item,trn,dialog,which));
                }else {
                    showRetryDialog((dialog, which) -> retryFromAlert(item, trn, dialog, which));
                }
            }
            private void retryFromAlert(SearchListItem item, BinderTransaction trn, DialogInterface dialog, int which){
                openTransaction(item,trn);
            }

            private void retryFromNetworkCheck(SearchListItem item, BinderTransaction trn, DialogInterface dialog, int which){
                openTransaction(item,trn);
            }

            private void retryFromError(SearchListItem item, BinderTransaction trn, DialogInterface dialog, int which){
                openTransaction(item,trn);
            }


        });
        activeRequest.loadBinder();
    }

    /**
     * Handles click on a transaction item.
     * Opens the transaction details.
     * @param item The search item
     * @param trn The transaction object
     * @param v The clicked view
     */
    private void onTransactionClicked(SearchListItem item,BinderTransaction trn,View v){
       openTransaction(item,trn);
    }

    /**
     * Opens a signature from search results.
     * Loads binder using BinderLoadPresenter with signature sequence.
     * @param item The search item containing feed sequence and binder ID
     * @param signature The signature file object to open
     */
    private void openSignature(SearchListItem item, SignatureFile signature) {
        ProgressHelper.showIndefiniteWithListener(context, true,dialog ->
                onSignatureDialogDismissed(dialog));

        cancelRequest();
        activeRequest = new BinderLoadPresenter(item.getResult().getBoardId(), "signature", signature.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase object) {
                cancelRequest();
                ProgressHelper.dismiss2();
                if (object != null) {
                    openSignatureDetail(item,signature);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                cancelRequest();
                ProgressHelper.dismiss2();
                // Same error routing as for files; Try Again restarts openSignature.
                if(errorCode!=3000) {
                    showNetworkErrorDialog((dialog, which) -> retryFromError(item, signature, dialog, which));
                }else if(AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())){
                    showNetworkErrorDialog((dialog, which) ->retryFromNetworkCheck(item,signature,dialog,which));
                }else {
                    showRetryDialog((dialog, which) -> retryFromAlert(item, signature, dialog, which));
                }
            }
            private void retryFromAlert(SearchListItem item, SignatureFile signature, DialogInterface dialog, int which){
                openSignature(item,signature);
            }

            private void retryFromNetworkCheck(SearchListItem item, SignatureFile signature, DialogInterface dialog, int which){
                openSignature(item,signature);
            }

            private void retryFromError(SearchListItem item, SignatureFile signature, DialogInterface dialog, int which){
                openSignature(item,signature);
            }

        });
        activeRequest.loadBinder();
    }

    /**
     * Handles click on a signature item.
     * Opens the signature detail view and logs an analytics event.
     * @param item The search item
     * @param signature The signature file object
     * @param v The clicked view
     */
    private void onSignatureClicked(SearchListItem item, SignatureFile signature, View v){
        openSignature(item,signature);
        AnalyticsTracker.getInstance().logEvent("overview", "sign_now");
    }



    /**
     * Checks if a search item needs action from the current user.
     * @param item The search item to check
     * @return true if action is needed, false otherwise
     */
    private boolean isPriority(GlobalSearchInteractor.SearchItem item) {
       // Priority means exactly what needsAction reports for the entity.
       return needsAction(item.getEntity());

    }

    /**
     * Handles long click on a file item.
     * Stores the selected item and its position.
     * @param item The search item that was long-clicked
     * @param holder The FileHolder containing the item
     * @param v The long-clicked view
     * @return false (returns false to allow event to propagate)
     */
    private boolean onItemLongClick(SearchListItem item, FileHolder holder, View v) {
        selectedItem = item.getResult();
        setSelectedPosition(holder.getAdapterPosition());
        // Returning false leaves the long click unconsumed. The item and adapter position are
        // recorded first so getSelectedItem returns this row's result.
        return false;
    }

    /**
     * Checks if an entity needs action from the current user.
     * Different logic for different entity types:
     * - SignatureFile: Checks the current signee
     * - Task: Checks the assignee
     * - BinderTransaction: Checks if transaction has actionable steps
     * @param entity The entity to check (SignatureFile, Task, or BinderTransaction)
     * @return Boolean indicating if action is needed
     */
    private Boolean  needsAction(EntityBase entity){
        // SIGNATURE: Check the current signee
        if(entity instanceof SignatureFile){
            SignatureFile sig = (SignatureFile) entity;
            if(SignatureHelper.isSignable( sig.getCurrentSignee())){
                return true;
            }
        }else if(entity instanceof Task){ // Check the assignee
            Task todo = (Task) entity;
            BoardUser assignee = todo.getAssignee();
            if(StepRowViews.Companion.isAssignable(assignee)){
                return true;
            }
        }else if(entity instanceof BinderTransaction) { // Check if transaction has actionable steps
            BinderTransaction trn = (BinderTransaction) entity;
            if(trn.hasActionableStep()){
                return true;
            }
        }
        // Entities of any other type, and those failing their check, never need action.
        return false;
    }


    /**
     * Takes up to MAX_PER_CATEGORY priority items from results list.
     * Priority items are those that need action (needsAction returns true).
     * Also removes priority items from the results list.
     * If fewer than MAX_PER_CATEGORY priority items found, fills with remaining items.
     * @return List of priority items (up to MAX_PER_CATEGORY)
     */
    private List<GlobalSearchInteractor.SearchItem> takePriorityItems() {
        // Called only when results holds more than MAX_PER_CATEGORY entries, and in that case it
        // always returns exactly MAX_PER_CATEGORY items. buildResults relies on this and indexes
        // the list without a size check. Items that need action are removed from results as they
        // are picked, so the fill loop below only sees what is left. Example: 7 results with 2
        // needing action give those 2, then the first 2 of the 5 remaining, in their original
        // order.
        List<GlobalSearchInteractor.SearchItem> picked = new ArrayList<>();
        Iterator<GlobalSearchInteractor.SearchItem> it = results.iterator();
        while (it.hasNext()) {
            GlobalSearchInteractor.SearchItem item = it.next();
            if (isPriority(item)) {
                picked.add(item);
                it.remove();
            }
            // The scan stops as soon as four are picked. Later items that need action stay in
            // results and are not shown.
            if (picked.size() == MAX_PER_CATEGORY) {
                break;
            }
        }
        // This is reached with fewer than four only after the scan ran to the end, so every item
        // still in results is one that does not need action.
        if (picked.size() < MAX_PER_CATEGORY) {
            for (GlobalSearchInteractor.SearchItem item : results) {
                picked.add(item);
                if (picked.size() == MAX_PER_CATEGORY) break;
            }
        }
        return picked;
    }

    /**
     * Shows a network error dialog with retry option.
     * @param listener Click listener for the "Try Again" button
     */
    private void showNetworkErrorDialog(DialogInterface.OnClickListener listener) {

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.NETWORK_UNAVAILABLE)
                .setMessage(R.string.NETWORK_ERROR_ALERT_VIEW)
                .setNegativeButton(R.string.CLOSE, null)
                .setPositiveButton(R.string.TRY_AGAIN, listener);
        builder.show();
    }

    /**
     * Called when file dialog is dismissed.
     * Cancels any active request.
     * @param dialog The dismissed dialog
     */
    private void onFileDialogDismissed(DialogInterface dialog){
        cancelRequest();
    }

    /**
     * Comparator for sorting search items.
     * Prioritizes items that need action.
     */
    private Comparator<GlobalSearchInteractor.SearchItem> comparator = (a,b)->
            compareItems(a,b);

    /**
     * Updates the visibility of the author text based on available width.
     * Hides the text if there isn't enough space to display it properly.
     * Only updates if the entity ID has changed to avoid unnecessary updates.
     * @param holder The ViewHolder containing the text views
     * @param item The search item whose title visibility needs updating
     */
    private void updateTitleVisibility(ResultHolder holder,SearchListItem item){
        //check if content view measure width > TITLE_VISIBILITY_WIDTH
        int width = holder.contentView.getMeasuredWidth();
        int minWidth = (int)context.getResources().getDimension(R.dimen.TITLE_VISIBILITY_WIDTH);
        // The author text's tag holds the entity id, so the check runs once per entity per view. A
        // holder rebound to the same entity keeps its current visibility.
        if(!item.getResult().getEntity().getId().equals(holder.authorText.getTag())) {
            holder.authorText.setTag(item.getResult().getEntity().getId());
            // Below the minimum the author text is hidden regardless of how long it is.
            if(width<minWidth) {
                holder.authorText.setVisibility(View.GONE);//always hide when width is lower than minimum width
            }else if(holder.authorText.getVisibility()==View.GONE && width-(holder.authorText.getPaint().measureText(holder.authorText.getText().toString())+ApplicationDelegate.getDimensionPixelSize2(R.dimen.status_badge_padding)*2)>minWidth){
                holder.authorText.setVisibility(View.VISIBLE); // show if width is more than needed
            }//else no changes when width is less than title
        }
    }


    /**
     * Opens a file in the binder view.
     * Creates BinderEntity from search item data and sets the binder ID on the file.
     * If file has a parent folder, creates BinderFolderVO for it.
     * Then navigates to page view.
     * @param item The search item containing feed sequence and binder ID
     * @param file The file Document2 object to open
     */
    private void openFileInBinder(SearchListItem item,Document2 file){
        //open file in binder
        BinderEntity binder = new BinderEntity(item.getResult().getBoardId());
        // The file and its parent folder get the binder id as object id before navigation. The
        // folder is passed only when the file has a parent; otherwise it stays null.
        file.setObjectId(item.getResult().getBoardId());

        // This entity is the same Document2 that bindFileItem cast and passed here as file.
        Folder fd = ((Document2) item.getResult().getEntity()).getParent();
        BinderFolderVO folder = null;
        if(fd!=null){
            fd.setObjectId(item.getResult().getBoardId());
            folder = new BinderFolderVO();
            folder.copyFrom(fd);
        }

        Navigator.navigateToPageViewInFolder(context, binder, file, false,
                item.getResult().getFeedSequence(),
                folder);
    }


    /**
     * Opens a transaction detail view.
     * Uses BinderInteractor2 to load account and fetch item info.
     * Then navigates to flow view when data is ready.
     * @param item The search item containing feed sequence and binder ID
     * @param trn The BinderTransaction object to open
     */
    private void openTransactionDetail(SearchListItem item,BinderTransaction trn){
        // A new interactor is created for each call. Its listeners are cleared in onError3.
        BinderInteractor interactor = new BinderInteractor2();
        interactor.addBinderListener(null);
        interactor.loadAccount(trn.getObjectId(), null);
        interactor.fetchItemInfo(trn, new Callback<BoardItem>() {
            @Override
            public void onSuccess(BoardItem object) {
                // A null item ends the call without navigating and without an error dialog.
                if(object != null) {
                    Bundle args = new Bundle();
                    args.putInt("arg_start_from_tag", 5);
                    args.putLong("feed_sequence", item.getResult().getFeedSequence());
                    Navigator.navigateToFlowWhenReady(context, object, args);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                interactor.clearListeners();
            }
        });
    }

    /**
     * Opens a signature detail view.
     * Sets objectId on signature file and navigates to signature detail with feed.
     * @param item The search item containing feed sequence and binder ID
     * @param sf The SignatureFile object to open
     */
    private void openSignatureDetail(SearchListItem item, SignatureFile sf){
        // As with files, the object id is set to the binder id before navigating.
        sf.setObjectId(item.getResult().getBoardId());
        Navigator.navigateToSignDetailWithFeed(context, item.getResult().getBoardId(), sf, 6, item.getResult().getFeedSequence());
    }

    /**
     * Called when todo dialog is dismissed.
     * Cancels any active request.
     * @param dialog The dismissed dialog
     */
    private void onTodoDialogDismissed(DialogInterface dialog){
        cancelRequest();
    }

    /**
     * Compares two search items for sorting.
     * Items that need action come first.
     * @param a First item to compare
     * @param b Second item to compare
     * @return -1 if a needs action but b doesn't, 1 if b needs action but a doesn't, 0 otherwise
     */
    private int compareItems(GlobalSearchInteractor.SearchItem a, GlobalSearchInteractor.SearchItem b) {
        boolean ta = needsAction(a.getEntity());
        boolean tb = needsAction(b.getEntity());
        // Items with equal need compare as 0, so sorting leaves ties in place and only the
        // need-action flag orders items.
        if (ta == tb) {
            return 0;
        }
        return ta ? -1 : 1;
    }

    /**
     * Builds result rows for MODE_RESULT.
     * Structure:
     * 1. Header row with a View All button
     * 2. Items, followed by an overflow row if there are more than MAX_PER_CATEGORY
     * Handles overflow by taking priority items first.
     * Sorts items if not overflowing.
     */
    private void buildResults() {
        // The header row with View All is added first in every case, including when there are no
        // results.
        rows.add(new SearchListItem(VIEW_TYPE_ACTION, null, ApplicationDelegate.getStringById(R.string.search_result_section_title)));

        if (results.isEmpty()) {
            addEmptyState();
        } else {
            // Counted before takePriorityItems removes entries from results, so this is the number
            // of hidden items. Example: 10 results give more = 6, which means four result rows and
            // an overflow row for 6.
            int more = results.size() - MAX_PER_CATEGORY;
            if (more > 0) {
                List<GlobalSearchInteractor.SearchItem> priority = takePriorityItems();
                for (int i = 0; i < MAX_PER_CATEGORY; i++) {
                    // Every row here gets the separator flag, including the fourth, because the
                    // overflow row follows it.
                    rows.add(new SearchListItem(VIEW_TYPE_RESULT, priority.get(i), "",true));
                }
                addOverflowRow(more, R.string.SHOWING_STRING_OF_MORE_FORMATTER,
                        R.plurals.GLOBAL_SEARCH_ITEM_ONLY_TEMPLATE);
            } else {
                // Collections.sort is stable, so items that need action move to the front and each
                // group keeps the order the interactor returned.
                Collections.sort(results, comparator);
                for (int i = 0; i < results.size(); i++) {
                    boolean showSepara = i != results.size() - 1;
                    rows.add(new SearchListItem(VIEW_TYPE_RESULT, results.get(i), "",showSepara));
                }
            }
        }
    }

    /**
     * Collects all members (users) associated with an entity.
     * Different extraction logic for different entity types:
     * - SignatureFile: Collects signers/signees
     * - Task: Collects assignee
     * - BinderTransaction: Collects all step assignees
     * @param entity The entity to collect members from (SignatureFile, Task, or BinderTransaction)
     * @return List of User2 objects representing members
     */
    private List<User2> collectMembers(EntityBase entity) {
        // Create empty list to store collected members (users)
        List<User2> members = new ArrayList<>();

        if(entity instanceof SignatureFile){
            // For signature files: Extract all signers from the signature's signees list
            SignatureFile sig = (SignatureFile) entity;
            // Iterate through all signees in the signature
            for (Signature s : sig.fetchSignees()) {
                User2 actor = s.getActor();
                if (actor != null) {
                    // Each signee's actor is resolved against the entity's object id. Signees
                    // without an actor are skipped, so the list can be shorter than the signee
                    // count.
                    members.add(SignatureHelper.resolveSigner(entity.getObjectId(), actor));
                }
            }
        }else if(entity instanceof Task){
            // For todo/task items: Get the assignee
            Task t = (Task) entity;
            BoardUser assignee = t.getAssignee();
            if (assignee != null) {
                members.add(assignee);
            }
        }else if(entity instanceof BinderTransaction){
            // For transaction items: Collect assignees from all transaction steps
            BinderTransaction trn = (BinderTransaction) entity;
            // Every non-null step assignee is added, so a user assigned to two steps appears
            // twice.
            for (BinderTransaction.Step p : trn.getSteps()) {
                BoardUser assignee = p.getAssignee();
                if (assignee != null) {
                    members.add(assignee);
                }
            }
        }
        return members;
    }

    /**
     * Called when transaction dialog is dismissed.
     * Cancels any active request.
     * @param dialog The dismissed dialog
     */
    private void onTransactionDialogDismissed(DialogInterface dialog){
        cancelRequest();
    }


    /**
     * Cancels the active request and cleans up the presenter.
     */
    private void cancelRequest(){
        // Safe to call repeatedly: after the first call activeRequest is null and later calls do
        // nothing.
        if (activeRequest != null) {
            activeRequest.cleanup();
            activeRequest = null;
        }
    }

    /**
     * Adds empty state rows when there are no results.
     * - If totalCount is 0: Shows a "No Results" message
     * - If totalCount > 0: Shows a message row and an overflow row showing total count
     */
    private void addEmptyState() {
        // A totalCount of 0 means nothing matched at all. Otherwise no results are listed while
        // the total is not zero, and the total goes into the overflow row, shown as "50+" above
        // 50.
        if (totalCount == 0) {
            rows.add(new SearchListItem(VIEW_TYPE_SECTION, null,
                    ApplicationDelegate.getStringById(R.string.NO_RESULTS_FOUND)));
        } else {
            rows.add(new SearchListItem(VIEW_TYPE_EMPTY, null,
                    ApplicationDelegate.getStringById(R.string.ASK_TOEXPORT_ALL_FOLDERTITLE)));
            addOverflowRow(totalCount, R.string.SHOW_ALL,
                    R.plurals.GLOBAL_SEARCH_ITEM_TOTAL_TEMPLATE);
        }
    }

    /**
     * Sets the data for the adapter.
     * Clears existing results, adds new ones, and rebuilds items based on current mode.
     * Notifies the RecyclerView of data changes.
     * @param items List of search items to display
     * @param totalCount Total count of all results (may be larger than items.size())
     */
    public void setData(List<GlobalSearchInteractor.SearchItem> items, int totalCount) {
        // Results are copied into a list this adapter owns because buildResults removes and
        // reorders entries; the caller's list is left as given. A null list is treated as no
        // results.
        results.clear();
        if (items != null) {
            results.addAll(items);
        }
        this.totalCount = totalCount;
        rebuildItems();
        // The new rows may be more or fewer than the old ones, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Sets the currently selected position.
     * @param position The position to mark as selected
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's type is one of the six constants, and onCreateViewHolder has a holder for
        // each of them.
        return rows.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchListItem item = rows.get(position);

        if (holder instanceof ActionHolder) {
            bindActionItem((ActionHolder) holder, item);
        } else if (holder instanceof DescriptionHolder) {
            ((DescriptionHolder) holder).descriptionText.setText(Html.fromHtml(item.getText()));
        } else if (holder instanceof FileHolder) {
            // Handle file holder with preview image or avatar
            bindFileItem((FileHolder) holder, item);
        } else if (holder instanceof ResultHolder) {
            // Handle transaction, todo, or signature result row
            bindTransactionRow((ResultHolder) holder,item);
        }else if(holder instanceof EmptyHolder){
            ((EmptyHolder)holder).emptyText.setText(item.getText());
        }else if(holder instanceof SectionHeaderHolder){
            ((SectionHeaderHolder)holder).headerText.setText(item.getText());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SECTION) {
            // VIEW_TYPE_SECTION rows carry only a text and use no entity.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_section_header_view, parent, false);
            return new SectionHeaderHolder(view);
        } else if (viewType == VIEW_TYPE_ACTION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_action_view, parent, false);
            return new ActionHolder(view);
        }else if (viewType == VIEW_TYPE_DESCRIPTION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_description_view, parent, false);
            return new DescriptionHolder(view);
        } else if (viewType == VIEW_TYPE_FILE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_file_view, parent, false);
            return new FileHolder(view);
        } else if (viewType == VIEW_TYPE_RESULT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_todo_group, parent, false);
            return new ResultHolder(view);
        } else if(viewType == VIEW_TYPE_EMPTY){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_empty_container_view, parent, false);
            return new EmptyHolder(view);
        }else{
            // Reached only for a view type that no row uses.
            return null;
        }

    }

    public GlobalSearchInteractor.SearchItem getSelectedItem() {
        return this.selectedItem;
    }

    private GlobalSearchInteractor.SearchItem selectedItem;

    /**
     * ViewHolder for the header row with a title and a View All button.
     */
    class ActionHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;
        private Button actionButton;

        public ActionHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvActionTitle);
            actionButton = itemView.findViewById(R.id.btnViewAll);
        }
    }

    class DescriptionHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView descriptionText;

        public DescriptionHolder(View itemView) {
            super(itemView);
            descriptionText = itemView.findViewById(R.id.tvDescription);
        }
    }

    /**
     * ViewHolder for file items with preview image and avatar.
     * Supports long click for selection.
     */
    class FileHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarImage;    // avatar
        private AppCompatImageView iconImage; // Preview image of the file
        private AppCompatTextView subtitleText;    // File name

        public FileHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.start_avatar);
            iconImage = itemView.findViewById(R.id.icIcon);
            subtitleText = itemView.findViewById(R.id.tvFileName);
            itemView.setLongClickable(true); // Enable long click for long press actions
        }
    }


    /**
     * ViewHolder for transaction, todo, and signature result rows.
     * Displays thumbnail, title, subtitle, author, badges, and avatars.
     */
    class ResultHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImage;        // Transaction/todo/signature icon
        private AppCompatTextView subtitleText;         // Time • creator
        private AppCompatTextView authorText;           // Author/type text
        private AppCompatTextView statusBadge;           // Status badge (Need Action/Need Signor)
        private AppCompatTextView dueLabel;             // Due date label
        private AppCompatTextView overdueLabel;         // Overdue label
        private AppCompatTextView contentView; // Parent view for title visibility check
        private AppCompatTextView titleText;           // Item title
        private MXCoverView coverView;
        private WorkFlowIndicator workFlowIndicator;


        public ResultHolder(View itemView) {
            super(itemView);
            thumbnailImage = itemView.findViewById(R.id.imgThumb);
            titleText = itemView.findViewById(R.id.tvTitle);
            subtitleText = itemView.findViewById(R.id.tvSubtitle);
            authorText = itemView.findViewById(R.id.tvAuthor);
            statusBadge = itemView.findViewById(R.id.tvStatus);
            dueLabel = itemView.findViewById(R.id.due_label);
            overdueLabel = itemView.findViewById(R.id.overdue_label);
            coverView = itemView.findViewById(R.id.cover_view);
            contentView = itemView.findViewById(R.id.chatContent);
            workFlowIndicator = itemView.findViewById(R.id.work_flow_indicator);
        }
    }

    /**
     * ViewHolder for a message row shown when no result items are listed.
     */
    class EmptyHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView emptyText;

        public EmptyHolder(@NonNull View itemView) {
            super(itemView);
            emptyText = itemView.findViewById(R.id.empty_text);
        }
    }

    /**
     * ViewHolder for a single-line message row.
     */
    class SectionHeaderHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView headerText;

        public SectionHeaderHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.sectionTitle);
        }
    }


}
