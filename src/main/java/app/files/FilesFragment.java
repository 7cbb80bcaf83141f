package app.files;

import app.dialog.PermissionHelper;
import com.google.android.material.color.MaterialColors;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.ViewMode;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.helpers.SortOrderPersistence;
import com.belrazo.mepsdk.helpers.UserOrder;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.FileTypeUtil;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.SignHelper;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.list.SelectFolderFragment;
import app.binder.list2.SelectBinderFragment;
import app.binder.support.SharedCache;
import app.branding.OrgBranding;
import app.callback.ResultCallback;
import app.chat.settings.ChatConfig;
import app.share.ShareInfo;
import app.feature.FeatureConfigHolder;
import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.files.BinderListAdapter.SortField;
import app.files.BinderListAdapter.SortOrder;
import app.flags.FlagManager;
import app.mention.MentionSuggestionAdapter;
import app.binder.BinderActions;
import app.resources.AnimRes;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.IntegerRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.StyleRes;
import app.resources.ViewIds;
import app.share.ShareManager;
import util.FileNames;
import app.ui.BaseFragment2;
import app.ui2.DividerItemDecoration;
import app.ui2.RadioChoiceDialog;
import signature.SignStatusFragment;
import signature.SignatureDeclineFragment;

import org.parceler.Parcels;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilesFragment extends BaseFragment2 implements BinderView, View.OnClickListener,
        AdapterView.OnItemClickListener,
        BinderListAdapter.ItemActionListener, PopupMenu.OnMenuItemClickListener, DividerItemDecoration.ItemFilter,
        AlertDialogFragment.DialogListener {

    private static final String TAG = "FilesFragment";
    /**
     * Argument key for a Parcels-wrapped UserBinderVO; onCreate, getUserBinder and getBinderId
     * read it, setBinder rewrites it, and the copy and move pickers receive it unchanged.
     */
    public static final String ARG_BINDER_VO = "UserBinderVO";
    /**
     * Argument key for a Parcels-wrapped BinderFolderVO; getFolderArgument reads it so a fresh
     * fragment can open straight into that folder.
     */
    public static final String ARG_FOLDER_VO = "BinderFolderVO";
    /**
     * Keys under which the copy and move flows pass their action id and action type string to the
     * picker screens.
     */
    public static final String ACTION_EVENT_ID = "action_id";
    public static final String ACTION_EVENT_TYPE = "action_type";
    /**
     * Dialog tags that onDialogResult dispatches on; the delete tag serves both the single-item
     * dialog (arguments under "entity") and the bulk dialog (arguments under "files").
     */
    public static final String TAG_DELETE_FILES_DLG = "delete_file_dlg";
    public static final String TAG_RENAME_FILE_DLG = "rename_file_dlg";
    public static final String TAG_CANCEL_UPLOADING_DIALOG = "cancel_uploading_dlg";
    private static final String ARG_ONLY_SHOW_FOLDER = "only_show_folders";
    /**
     * Request code handed to PermissionHelper before a pending file is shared or its signature is
     * shared.
     */
    private static final int REQ_CODE_SIGNHERE = 20160;
    /**
     * Request code for the signature decline screen started in onSelectionCountChanged and matched
     * in onActivityResult.
     */
    private static final int REQ_CODE_DECLINE = 125;

    /**
     * Null until onCreate finds a binder in the arguments, briefly during setBinder's replacement,
     * and after onDestroy, which is why most uses are guarded; setBinder attaches its new
     * presenter at once, while onCreate's instance is attached only later in onViewCreated.
     */
    BinderActionView presenter;
    private ImageView moreButton;
    private TextView sortLabel;

    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated, so presenter and view callbacks arriving earlier see null and
     * return without doing anything.
     */
    private BinderListAdapter filesAdapter;
    /**
     * Receives member and bot lists through setMembers and showAttachments; its binder is set once
     * in onCreate.
     */
    private MentionSuggestionAdapter ownerAdapter;

    /**
     * 0 - list mode, 1 - tiled mode
     */
    int viewMode;
    /**
     * True while multi-select is active; isSelectable and canSelectFolder return false while it is
     * set, so presenter updates for files and folders are not applied to the adapter in that mode.
     */
    private boolean inSelectionMode;
    private MaterialButton uploadButton;
    private MaterialButton bulkActionButton;
    private MaterialButton shareButton;
    private MaterialButton sendButton;
    private Button selectAllButton;
    private Button closeButton;
    private Button newFileButton;
    private Button selectFileButton;
    private TextView selectionCount;
    private TextView emptyText;

    /**
     * Both layout managers are recreated on every mode switch rather than reused.
     */
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    /**
     * themed context used for pop-up menus and dialogs
     **/
    private ContextThemeWrapper themedContext;
    private TextView titleView;
    private ImageView viewModeButton;

    /**
     * File chosen through menu id 12; requestOverlayPermission does nothing while it is null, and
     * onSignOrDeclineResult shares it as a file or, on the signed path, casts it to SignatureFile.
     */
    Document2 pendingFile = null;

    /**
     * Configuration taken from the ChatController found in SharedCache; when no controller exists
     * it stays null, and canAddFile then treats adding files as enabled.
     */
    private ChatConfig chatState;
    private BinderEntity binder;

    /**
     * The cancel-upload dialog currently shown, kept so dismissCancelDialog can close it once the
     * file it names is reported as a server file.
     */
    private AlertDialogFragment onDismissOverlay;
    /**
     * Default order is newest first by date; restoreState, loadSortOrder and the sort menu
     * overwrite these two fields.
     */
    SortField sortType = SortField.DATE;
    SortOrder sortOrder = SortOrder.DESC;
    /**
     * Divider decoration added only in list mode; its filter is this fragment, so shouldDecorate
     * decides which rows get a divider.
     */
    private DividerItemDecoration decoration;

    /**
     * Upload panel shown by showAddFileButtons and hidden by hideOverlays; its visibility decides
     * what onBackPressed does and whether the select button may appear.
     */
    private View inputContainer;
    /**
     * Child FileImportFragment placed in the container ViewIds.Gc; created on a fresh start and
     * looked up again after recreation.
     */
    private FileImportFragment actionFragment;

    // UI Panel state
    private Animation panelShowAnim;
    private Animation panelHideAnim;
    /**
     * Panel shown with panelShowAnim while a folder is open and hidden otherwise; clicking it
     * closes selection mode.
     */
    private View detailsPanel;

    private Animation titleShowAnim;
    private Animation titleHideAnim;
    /**
     * Page 0 is the normal toolbar and page 1 the selection toolbar, as chosen by enterSelectMode
     * and leaveSelectionMode.
     */
    private ViewFlipper flipper;

    /**
     * Parcels-wrapped BinderFolderVO of the folder last opened; saved with instance state and
     * reopened in onViewCreated ahead of the folder argument.
     */
    Parcelable savedFolderState;
    private ProgressBar progressBar;
    private View loadingIndicator;
    private View emptyContainer;

    /**
     * Signature file whose menu was last built in showFileMenu's signature branch.
     */
    private SignatureFile pendingSignFile;
    /**
     * Signature file sent to the decline screen; onActivityResult passes it to the presenter
     * together with the returned reason.
     */
    private SignatureFile selectedSignFile;
    /**
     * Display name of a signature file's creator, recorded when the file is opened or declined and
     * shown in the message built by dismissDialog.
     */
    private String signatureId;
    private ChatController chatController;
    /**
     * Switch set from outside through setCanAddFiles; it is one of the conditions that canAddFile
     * combines.
     */
    private boolean canAddFiles = true;
    /**
     * Observer that keeps the empty state in sync with the adapter; registered in onViewCreated
     * and unregistered in onDestroy.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Runs from onCreate and again from onViewCreated when a saved bundle exists; the keys match
     * onSaveInstanceState, and a null bundle leaves the field defaults untouched.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt("mLastViewMode");
            savedFolderState = savedInstanceState.getParcelable("mParcelable");
            sortType = SortField.fromCode(savedInstanceState.getInt("mSortType"));
            sortOrder = SortOrder.fromCode(savedInstanceState.getInt("mOrdering"));
        }
    }

    /**
     * Folder and file menus are routed to different handlers even where ids overlap: id 11 deletes
     * a folder at once but only opens a confirmation dialog for a file. Returning true marks the
     * click as consumed.
     */
    private boolean onFileMenuClicked(FileItem item, MenuItem mi) {
        if (item.isFolderItem()) {
            onFolderMenuItemClick(item, mi.getItemId());
        } else {
            onFileMenuItemClick(item, mi.getItemId());
        }
        return true;
    }

    /**
     * Deletes without a confirmation dialog and only when the entity really is a Folder and a
     * presenter exists.
     */
    private void onMenuDeleteFolder(FileItem item) {
        EntityBase entity = item.getEntity();
        if (presenter != null && entity instanceof Folder) {
            presenter.deleteFolder((Folder) entity);
        }
    }

    /**
     * Ids not listed fall through and are ignored.
     */
    private void onFolderMenuItemClick(FileItem item, int menuId) {
        switch (menuId) {
            case 4:
                onMenuShare(item);
                break;

            case 9:
                onMenuRename(item);
                break;

            case 11:
                onMenuDeleteFolder(item);
                break;

            default:
                break;
        }
    }

    /**
     * hidePicker runs after leaveSelectionMode has called showPicker, so the picker ends up hidden
     * once selection closes.
     */
    private void closeSelection() {
        hideOverlays();
        leaveSelectionMode();
        if (presenter != null) {
            presenter.hidePicker();
        }
    }

    /**
     * file is null whenever the entity is not a Document2, so every case that needs a file checks
     * it first. Move and copy wrap the single file in a one-element list so they can reuse the
     * bulk paths used by the selection toolbar.
     */
    private void onFileMenuItemClick(FileItem item, int menuId) {
        Document2 file = null;
        if (item.getEntity() instanceof Document2) {
            file = (Document2) item.getEntity();
        }
        switch (menuId) {
            case -10:
                onMenuFileInfo(item);
                break;

            case -9:
                EntityBase entity = item.getEntity();
                if (entity instanceof Document2) {
                    final Page page = ((Document2) entity).getFirstPage();
                    // Note auto-save settings work on the document's first page rather than the
                    // document itself.
                    Intent openNoteSettings = NoteAutoSaveSettingsActivity.createIntent(getContext(),
                            page);
                    startActivity(openNoteSettings);
                } else {
                    Log.w(TAG, "open note auto save settings: unknown file!");
                }
                break;

            case -8:
                onMenuEditableBy(item);
                break;

            case 0:
                if (file != null) {
                    List<Document2> selectedFiles = new ArrayList<>();
                    selectedFiles.add(file);
                    onMenuMove(selectedFiles);
                }
                break;

            case 1:
                if (file != null) {
                    List<Document2> selectedFiles = new ArrayList<>();
                    selectedFiles.add(file);
                    onMenuCopy(selectedFiles);
                }
                break;

            case 3:
                openSignFile(item);
                break;

            case 4:
                onMenuShare(item);
                break;

            case 5: // MENU_ID_ADD_TODO
                if (file == null) {
                    Log.w(TAG, "MENU_ID_ADD_TODO: invalid file!");
                    break;
                }

                // The new-action screen receives this binder's object id, the fixed code 79 and
                // the file.
                Intent addActionToFileIntent = NewActionActivity.createFileIntent(
                        requireContext(), binder.getObjectId(), 79, file);
                startActivity(addActionToFileIntent);

                break;

            case 6:
            case 7:
                if (file == null) {
                    Log.w(TAG, "fileInfoClicked: new action, invalid file!");
                    break;
                }

                // Menu id 6 passes code 10 and id 7 passes code 20; otherwise both build the same
                // intent as menu id 5.
                Intent addFileActionToFileIntent = NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(),
                        menuId == 6 ? 10 : 20, file);
                startActivity(addFileActionToFileIntent);
                break;

            case 9:
                onMenuRename(item);
                break;

            case 10:
                onMenuPermissions(item);
                break;

            case 11:
                showDeleteFileDialog(item);
                break;

            case 12:
                if (file != null) {
                    // The file is remembered before any dialog opens so the later permission
                    // callback can still find it.
                    pendingFile = file;
                    // Editable signature files first show showSignDialog, whose two choices call
                    // requestOverlayPermission with false or true; other files go straight to the
                    // false path, which shares the document rather than its signature.
                    if (file instanceof SignatureFile && BinderFileUtil.isSignatureEditable((SignatureFile) file)) {
                        showSignDialog();
                        break;
                    }
                    requestOverlayPermission(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Uses the signature attached to the item when there is one, otherwise the item's own entity.
     * The fragment's arguments are copied and extended with a BinderFileVO marked as a sign file,
     * then SignStatusFragment is started inside the activity class Navigator returns for 8.
     */
    private void openSignFile(FileItem fileListItem) {
        BinderFileVO fileVo = new BinderFileVO();
        Document2 signatureFile = fileListItem.hasSignature() ? fileListItem.getSignatureFile() : (Document2) fileListItem.getEntity();
        fileVo.copyFrom(signatureFile);
        fileVo.setSignFile(true);

        Bundle args = new Bundle(getArguments());
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVo));
        UiUtils.startFragmentActivity(getContext(), Navigator.getActivityClass(8),
                SignStatusFragment.class, args);
    }

    /**
     * Refreshes the selection toolbar before flipping so the page appears with current counts and
     * button states; without a flipper only that refresh happens.
     */
    private void switchPage(int page) {
        updateSelectionUi();
        if (flipper != null) {
            flipper.setInAnimation(getActivity(), androidx.appcompat.R.anim.abc_fade_in);
            flipper.setOutAnimation(getActivity(), androidx.appcompat.R.anim.abc_fade_out);
            flipper.setDisplayedChild(page);
        }
    }

    /**
     * The menu item's order attribute carries the SortField code. Choosing a different field
     * resets the direction (DATE to DESC, NAME and TYPE to ASC), while choosing the current field
     * flips it. Example: at NAME ascending, tapping NAME gives NAME descending; tapping DATE then
     * gives DATE descending. The adapter is re-sorted, the choice is saved, and returning false
     * leaves the event unconsumed.
     */
    private boolean onSortMenuClick(MenuItem mi) {
        SortField newSort = SortField.fromCode(mi.getOrder());
        if (sortType != newSort) {
            sortType = newSort;
            if (sortType == SortField.DATE) {
                sortOrder = SortOrder.DESC;
            } else {
                sortOrder = SortOrder.ASC;
            }
        } else {
            toggleOrdering();
        }

        if (filesAdapter != null) {
            filesAdapter.setSort(sortType, sortOrder);
            filesAdapter.sortAndRefresh();
        }

        // save sort order
        UserOrder.Order order = new UserOrder.Order();
        // Stored as the strings "date", "name" and "type"; loadSortOrder maps these same strings
        // back.
        switch (sortType) {
            case DATE:
                order.setOrderBy("date");
                break;
            case NAME:
                order.setOrderBy("name");
                break;
            case TYPE:
                order.setOrderBy("type");
                break;
            default:
                break;
        }
        if (sortOrder == SortOrder.DESC) {
            order.setDescending();
        } else {
            order.setAscending();
        }
        // Keyed by the current user's id and the binder's object id, the same pair loadSortOrder
        // reads.
        SortOrderPersistence.saveBinderOrder(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                binder.getObjectId(), order);

        updateSortLabel();
        return false;
    }

    /**
     * Returns early with the current fields unchanged when no user order, binder group or file
     * order is stored. It runs in onViewCreated after onCreate's restoreState, so a stored
     * per-binder order replaces a restored one before the adapter receives it. An unrecognised
     * orderBy string changes only the direction.
     */
    private void loadSortOrder() {

        UserOrder userOrder = SortOrderPersistence.getUserOrder(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        if (userOrder == null) {
            return;
        }

        UserOrder.OrderGroup g = userOrder.getOrderGroup(binder.getObjectId());
        if (g == null) {
            return;
        }

        UserOrder.Order order = g.getFileOrder();
        if (order == null) {
            return;
        }

        sortOrder = order.isAscending() ? SortOrder.ASC : SortOrder.DESC;
        switch (order.getOrderBy()) {
            case "date":
                sortType = SortField.DATE;
                break;
            case "name":
                sortType = SortField.NAME;
                break;
            case "type":
                sortType = SortField.TYPE;
                break;
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard for the rename dialog's text field; called when any dialog is shown
     * or dismissed, and dialogs with other tags are ignored.
     */
    private void focusRenameText(AlertDialogFragment dialogFragment) {
        if (TAG_RENAME_FILE_DLG.equals(dialogFragment.getTag())) {
            EditText nameText = dialogFragment.getDialogView().findViewById(ViewIds.s9);
            UiUtils.hideSoftInputView(getActivity(), nameText);
        }
    }

    /**
     * Sets no arguments, so onCreate leaves binder and presenter null until setBinder runs from a
     * FeedAction event.
     */
    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    public FilesFragment() {
    }

    /**
     * Recomputes the selection toolbar from the adapter's current selection. The count's
     * background is tinted with a LightingColorFilter whose multiplier is black, which clears the
     * drawable's own colour so only the added colour remains. Share is enabled only with a
     * selection and shown only if files can be edited or deleted; the bulk button needs a
     * selection in which every file passes canDeleteFile.
     */
    private void updateSelectionUi() {
        BinderListAdapter adapter = filesAdapter;
        if (adapter == null) {
            return;
        }

        final List<Document2> selectedEntities = adapter.getSelectedEntities();

        // update selection summary button ui
        boolean canEnable = !selectedEntities.isEmpty();
        int bulkActionButtonColor = MaterialColors.getColor(selectionCount, ColorIds.f);
        int enabledStateColor = MaterialColors.getColor(selectionCount, ColorIds.n);
        int enabledTextStateColor = MaterialColors.getColor(selectionCount, ColorIds.k);
        int disabledTextStateColor = MaterialColors.getColor(selectionCount, ColorIds.q);

        selectionCount.setTextColor(canEnable ? bulkActionButtonColor : enabledTextStateColor);
        selectionCount.getBackground().setColorFilter(new LightingColorFilter(Color.BLACK, canEnable ?
                enabledStateColor : disabledTextStateColor));
        selectionCount.setText(ApplicationDelegate.getString(StringRes.Vn,
                selectedEntities.size()).toUpperCase());

        boolean canDelete = presenter != null && presenter.canDelete();
        boolean canSendSignRequest = CoreManager.getInstance().getBinderManager() != null &&
                CoreManager.getInstance().getBinderManager().canEditFile();

        if (shareButton != null) {
            shareButton.setEnabled(canEnable);
            shareButton.setVisibility(canSendSignRequest || canDelete ? View.VISIBLE : View.GONE);
        }

        if (sendButton != null) {
            sendButton.setEnabled(canEnable);
        }

        if (bulkActionButton != null) {
            boolean containsCompletedSign = allFilesSelectable(selectedEntities) && canEnable;
            bulkActionButton.setEnabled(containsCompletedSign);
            bulkActionButton.setVisibility(View.VISIBLE);
        }

        if (selectAllButton != null) {
            final boolean areAllSelected = filesAdapter != null && filesAdapter.areAllVisibleSelected();
            // The tag written here is what onSelectAllClick reads to decide whether the next tap
            // selects or clears everything.
            selectAllButton.setText(areAllSelected ? StringRes.V5 : StringRes.En);
            selectAllButton.setTag(areAllSelected ? "deselect" : "select_all");
        }
    }

    /**
     * A null list counts as allowed; any single file failing canDeleteFile rejects the whole
     * selection.
     */
    private boolean allFilesSelectable(List<Document2> selectedEntities) {
        if (selectedEntities == null) {
            return true;
        }
        for (Document2 fileEntity : selectedEntities) {
            if (!canDeleteFile(fileEntity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when nothing is selected. Only each file's item id and object id are stored
     * under "files"; onDialogResult rebuilds minimal entities from them and then leaves selection
     * mode.
     */
    private void confirmDeleteSelected() {
        BinderListAdapter adapter = filesAdapter;
        if (adapter == null) {
            return;
        }

        final List<Document2> selectedEntities = adapter.getSelectedEntities();
        if (selectedEntities == null || selectedEntities.isEmpty()) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.Z4));
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.f7));
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Il), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3), this);

        Bundle args = new Bundle();

        List<BinderFileVO> pendingFiles = new ArrayList<>();
        for (Document2 fileEntity : selectedEntities) {
            BinderFileVO fileVo = new BinderFileVO();

            fileVo.setItemId(fileEntity.getId());
            fileVo.setObjectId(fileEntity.getObjectId());

            pendingFiles.add(fileVo);
        }

        args.putParcelable("files", Parcels.wrap(pendingFiles));
        builder.setArguments(args);
        super.showDialog3(builder.create(), TAG_DELETE_FILES_DLG);
    }

    private void onDeleteSelectedClick() {
        confirmDeleteSelected();
    }

    /**
     * Shows the count, turns on adapter selection and flips to the selection toolbar; while the
     * flag is set, presenter updates for files and folders are skipped.
     */
    private void enterSelectMode() {
        inSelectionMode = true;
        selectionCount.setVisibility(View.VISIBLE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionEnabled(true);
        }
        switchPage(1);
    }

    /**
     * Offers the cancel-upload dialog for the tapped row, only when that row holds a Document2.
     */
    @Override
    public void onItemMenuClicked(View view, int position, long id) {
        if (filesAdapter == null) {
            return;
        }
        FileItem fileItem = filesAdapter.getItemAt(position);
        if (fileItem != null) {
            EntityBase entity = fileItem.getEntity();
            if (entity instanceof Document2) {
                showCancelUploadDialog((Document2) entity);
            }
        }
    }

    /**
     * For a group conversation not owned by the current user, any bot in getUsers locks the
     * binder; failing that, the first bot in getMembers returns its isInternal value at once.
     * Otherwise the binder is locked when its channel status is 20 or 10. Example: someone else's
     * group with no bot users but an internal bot member returns true without the status check.
     */
    private boolean isBinderLocked() {
        boolean disable = BinderUtil.isGroupConversation(binder);
        if (disable && !binder.getOwner().isMyself()) {
            for (BoardUser user : binder.getUsers()) {
                if (user.isBot()) {
                    return true;
                }
            }
            for (BoardUser user : binder.getMembers()) {
                if (user.isBot()) {
                    return user.isInternal();
                }
            }
        }
        if (BinderUtil.isGroupConversation(binder) && (BinderUtil.getChannelStatusOfEntity(binder) == 20
                || BinderUtil.getChannelStatusOfEntity(binder) == 10)) {
            return true;
        }

        return false;
    }

    // Updates the progress bar of an uploading file if its row is visible
    public void updateUploadProgress(Document2 file) {
        if (recyclerView != null && filesAdapter != null) {
            ProgressBar bar = null;
            // Only rows between the first and last visible positions are touched; any other layout
            // manager gives the range 0 to 0.
            int position = filesAdapter.indexOfEntity(file);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int firstPosition = 0;
            int lastPosition;
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                firstPosition = manager.findFirstVisibleItemPosition();
                lastPosition = manager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                LinearLayoutManager manager = (GridLayoutManager) layoutManager;
                firstPosition = manager.findFirstVisibleItemPosition();
                lastPosition = manager.findLastVisibleItemPosition();
            } else {
                lastPosition = 0;
            }
            if (position >= firstPosition && position <= lastPosition) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof BinderItemViewHolder) {
                    bar = ((BinderItemViewHolder) holder).progressBar;
                }
                if (bar == null) {
                    return;
                }
                // The bar's tag is compared by identity with the reported file, so a recycled
                // holder now showing another item is left alone; progress is truncated to an int.
                EntityBase entity = ((FileItem) bar.getTag()).getEntity();
                if (entity instanceof Document2 && entity == file) {
                    bar.setProgress((int) file.getProgress());
                }
            }
        }
    }

    /**
     * Back first closes an open upload panel; otherwise, while the presenter has a folder open, it
     * closes selection mode and consumes the press. Returning false lets the host handle back.
     */
    public boolean onBackPressed() {
        if (inputContainer != null && inputContainer.getVisibility() == View.VISIBLE) {
            hideOverlays();
            return true;
        }
        if (presenter != null && ((FilesPresenter) presenter).getBinder() != null) {
            closeSelection();
            return true;
        }
        return false;
    }

    /**
     * Undoes enterSelectMode, also asks the presenter to show its picker, and flips back to the
     * normal toolbar.
     */
    @Override
    public void leaveSelectionMode() {
        inSelectionMode = false;
        selectionCount.setVisibility(View.GONE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionEnabled(false);
        }
        if (presenter != null) {
            presenter.showPicker();
        }
        switchPage(0);
    }

    /**
     * Closes the cancel-upload dialog only if it is still added and names this same object id and
     * item id, and only once the entity reports itself as a server file; the field is then
     * cleared.
     */
    private void dismissCancelDialog(Document2 entity) {
        Fragment fragment = onDismissOverlay;
        if (fragment != null && fragment.isAdded()) {
            Bundle arguments = onDismissOverlay.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            if (entity.isServerFile() && entity.getObjectId().equals(objectId) && entity.getId().equals
                    (itemId)) {
                onDismissOverlay.dismiss();
                onDismissOverlay = null;
            }
        }
    }

    /**
     * Posts an ActionResult with code 204 tagged with this binder's id to the default EventBus.
     */
    private void postBinderEvent() {
        ActionResult result = new ActionResult(204);
        result.setTag(getBinderId());
        org.greenrobot.eventbus.EventBus.getDefault().post(result);
    }

    /**
     * Replaces the binder: the old presenter is detached and cleaned up before a new
     * FilesPresenter is created, initialised and attached. The arguments are rewritten in
     * whichever form they arrived, binder_id or UserBinderVO, so later reads follow the new
     * binder. chatController takes whatever the cache returns, but chatState is only replaced when
     * a controller is found.
     */
    private void setBinder(UserBinder b) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        this.binder = new BinderEntity();
        this.binder.setObjectId(b.getBoardId());
        if (getArguments() != null) {
            String binderId = getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                getArguments().putString("binder_id", b.getBoardId());
            } else {
                UserBinderVO vo = UserBinderVO.fromUserBinder(b);
                getArguments().putParcelable(ARG_BINDER_VO, Parcels.wrap(vo));
            }
        }
        this.presenter = new FilesPresenter();
        presenter.initialize(binder);
        presenter.attachView(this);

        chatController = (ChatController) SharedCache.getInstance().get(b.getBoardId(), "ChatController");
        if (chatController != null) {
            chatState = chatController.getConfig();
        }
    }

    /**
     * Returns null when there are no arguments or no UserBinderVO; onFilesCopied compares the copy
     * destination against this value.
     */
    private UserBinder getUserBinder() {
        UserBinder b = null;
        if (super.getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable(ARG_BINDER_VO));
            if (vo != null) {
                b = vo.toUserBinder();
            }
        }
        return b;
    }

    /**
     * Reads only the UserBinderVO argument, so it returns null for a fragment started with
     * binder_id; the value becomes the pickers' source board id and the event tag.
     */
    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        final UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable(ARG_BINDER_VO));
        if (userBinderVO == null) {
            return null;
        }
        return userBinderVO.toUserBinder().getBoardId();
    }

    /**
     * Refused while multi-select is on. The positive button can only be fetched after show(), so
     * it is disabled there and the watcher enables it once the trimmed text is non-empty.
     */
    public void showCreateFolderDialog() {
        BinderListAdapter adapter = filesAdapter;
        if (adapter != null && adapter.isSelectionEnabled()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        View inflate = LayoutInflater.from(requireContext()).inflate(LayoutRes.W4, null);
        final EditText editText = inflate.findViewById(ViewIds.s9);
        final TextInputLayout inputLayout = inflate.findViewById(ViewIds.y9);
        inputLayout.setHint(StringRes.r9);
        Button positiveButton = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.tb)
                .setView(inflate)
                .setPositiveButton(StringRes.S7,
                        (dialog, which) -> onCreateFolderConfirmed(editText, dialog, which))
                .setNegativeButton(StringRes.X3, null)
                .setOnDismissListener(dialog -> hideKeyboard(editText, dialog))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveButton.setEnabled(s != null && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Runs on dismiss so the keyboard opened for the folder name closes with the dialog.
     */
    private void hideKeyboard(EditText editText, DialogInterface dialog) {
        UiUtils.hideSoftInputView(requireActivity(), editText);
    }

    /**
     * The name is trimmed and a blank name is ignored; creation is handed to presenter.onError2,
     * the same call processEvents makes for CREATE_FOLDER events.
     */
    private void onCreateFolderConfirmed(EditText edtText, DialogInterface dialog, int whichButton) {
        String folderName = edtText.getText().toString().trim();
        if (!TextUtils.isEmpty(folderName) && presenter != null) {
            presenter.onError2(folderName);
        }
    }

    /**
     * saveState is true only for a user toggle, so a mode forced by onBinderUpdated is not stored.
     * The span lookup gives ordinary items one cell and special items the full span count; with a
     * span count of 3, a special item fills a whole row while files sit three per row. The list
     * divider is removed.
     */
    private void showTileMode(boolean saveState) {
        if (saveState) {
            ConfigPrefs.putInt("file_view_mode", 1);
        }
        gridLayoutManager = new GridLayoutManager(getActivity(), ApplicationDelegate.getInteger(IntegerRes.b));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (filesAdapter != null && !filesAdapter.isSpecialAt(i)) {
                    return 1;
                }
                return gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.removeItemDecoration(decoration);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(ResourceIdsMain.s0);
            viewModeButton.setContentDescription("Switch to list mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(ViewMode.TILE);
        }
    }

    /**
     * Stores 0 only on a user toggle, re-adds the divider and swaps in a new linear manager before
     * telling the adapter.
     */
    private void showListMode(boolean saveState) {
        if (saveState) {
            ConfigPrefs.putInt("file_view_mode", 0);
        }
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(ResourceIdsMain.r0);
            viewModeButton.setContentDescription("Switch to tiled mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(ViewMode.LIST);
        }
    }

    /**
     * Gates whether presenter updates reach the adapter: false for null and for any file while
     * selection mode is on.
     */
    private boolean isSelectable(Document2 vo) {
        if (vo == null) {
            return false;
        }
        return !inSelectionMode;
    }

    /**
     * Same gate as isSelectable, for folders.
     */
    private boolean canSelectFolder(Folder folder) {
        if (folder == null) {
            return false;
        }
        return !inSelectionMode;
    }

    @Override
    public void showLoading() {
        // Shows an alert whose single action does nothing.
        MXAlertDialog.showAlert(getContext(), getString(StringRes.Iv), StringRes.pj, () -> noOpAction());
    }

    @Override
    public void setLoading(boolean loading) {
        // Each loading change also re-evaluates whether the add-file button may show.
        newFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), StringRes.Du, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showEmptyState() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.ia);
    }

    @Override
    public void showPageInfo(String fileId, String fileName, Document2 file) {
        // fileId is parsed as a URI for the download, and the download is then logged for the
        // file.
        FileActions.download2(getActivity(), Uri.parse(fileId.toString()), fileName);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void showDeleteConfirm() {
        // Only re-sorts and refreshes the adapter.
        if (filesAdapter != null) {
            filesAdapter.sortAndRefresh();
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null without arguments or without a folder VO.
     */
    private Folder getFolderArgument() {
        if (getArguments() == null) {
            return null;
        }
        BinderFolderVO vo = Parcels.unwrap(getArguments().getParcelable(ARG_FOLDER_VO));
        return vo != null ? vo.toBinderFolder() : null;
    }

    /**
     * Any open upload panel is closed first; a placeholder row opens the create-folder dialog, a
     * folder row opens the folder, and any other row opens the file.
     */
    @Override
    public void onItemDoubleClicked(View view, int position, long itemId) {
        if (filesAdapter == null) return;

        FileItem fileItem = filesAdapter.getItemAt(position);
        if (fileItem == null) {
            return;
        }

        hideOverlays();
        if (fileItem.isPlaceholder()) {
            showCreateFolderDialog();
        } else if (fileItem.isFolderItem()) {
            onFolderClick(fileItem);
        } else {
            onFileItemClick(fileItem);
        }
    }

    /**
     * Ignored during multi-select; the item's entity is cast to Folder.
     */
    private void onFolderClick(FileItem fileItem) {
        if (filesAdapter != null && filesAdapter.isSelectionEnabled()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
            return;
        }

        if (fileItem == null) {
            return;
        }
        openFolder((Folder) fileItem.getEntity());
    }

    /**
     * Opening is delegated to presenter.onBinderRemoved; without a presenter nothing happens.
     */
    private void openFolder(Folder folder) {
        if (presenter != null) {
            presenter.onBinderRemoved(folder);
        }
    }

    /**
     * Signature items open the signing screen with the item's own entity when signing is complete
     * and the attached signature otherwise, recording the creator's name for dismissDialog. Plain
     * documents open in the page viewer with the current sort field and order; inside a folder of
     * type 20 they open read-only with position comments allowed.
     */
    private void onFileItemClick(FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        final EntityBase entity = fileItem.getEntity();
        if (fileItem.isSignatureFile() || fileItem.hasSignature()) {
            SignatureFile signatureFile = null;
            if (fileItem.isSignCompleted()) {
                signatureFile = (SignatureFile) entity;
            } else {
                signatureFile = fileItem.getSignatureFile();
            }
            signatureId = ActorNames.getNameForContact(signatureFile.getCreator());
            Navigator.navigateToSignFile(getActivity(), binder, signatureFile, false);

        } else if (entity instanceof Document2) {
            Document2 file = (Document2) entity;
            Bundle extras = null;
            BinderActionView presenterHolder = presenter;
            if (presenterHolder != null) {
                Folder f = ((FilesPresenter) presenterHolder).getBinder();
                if (f != null && f.getFolderType() == 20) {
                    // mark action file list as "special read only mode"
                    extras = new Bundle();
                    Log.d(TAG, "onFileItemClick: legacy action folders mode");
                    extras.putBoolean("extra_is_view_only", true);
                    extras.putBoolean("extra_can_do_position_comments", true);
                }
            }
            Navigator.navigateToPageViewSorted(getActivity(), binder, file, sortType,
                    sortOrder, true, extras);
        }
    }

    /**
     * Completed signature items show the error toast instead. The dialog's view comes from
     * onCreateDialogView via setViewProvider, and its arguments carry the default name plus only
     * the ids of the entity, flagged when it is a signature file.
     */
    private void onMenuRename(FileItem item) {
        if (item == null) {
            return;
        }
        if (item.isSignCompleted()) {
            showError();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        if (item.isFolderItem()) {
            builder.setTitle(MXKtxKt.capitalizeSentence(ApplicationDelegate.getStringById(StringRes.Wl)));
        } else {
            builder.setTitle(MXKtxKt.capitalizeSentence(ApplicationDelegate.getStringById(StringRes.Vl)));
        }
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Tl), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3), this);
        builder.setListener(this);
        builder.setViewProvider(this);

        Bundle args = new Bundle();
        args.putString("defaultText", FileNames.getBaseName(item.getDisplayName()));
        EntityBase entity = item.getEntity();
        if (entity instanceof Folder) {
            EntityVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof Document2) {
            BinderFileVO fileVo = new BinderFileVO();
            fileVo.setItemId(entity.getId());
            fileVo.setObjectId(entity.getObjectId());
            if (item.isSignatureFile()) {
                fileVo.setSignFile(true);
            }
            args.putParcelable("entity", Parcels.wrap(fileVo));
        }
        builder.setArguments(args);
        super.showDialog3(builder.create(), TAG_RENAME_FILE_DLG);
    }

    /**
     * The parameter is the opened folder, or null when none is open. The import fragment gets the
     * folder, and the details panel animates in only if it was not already visible.
     */
    @Override
    public void onBinderAdded(Folder binder) {
        if (actionFragment != null) {
            actionFragment.setFolderVO(binder);
        }
        if (detailsPanel != null) {
            if (binder != null && detailsPanel.getVisibility() != View.VISIBLE) {
                detailsPanel.setVisibility(View.VISIBLE);
                detailsPanel.startAnimation(panelShowAnim);
            } else if (binder == null) {
                detailsPanel.setVisibility(View.GONE);
                detailsPanel.startAnimation(panelHideAnim);
            }
        }
        if (titleView != null) {
            titleView.setVisibility(binder != null ? View.VISIBLE : View.GONE);
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.startAnimation(titleShowAnim);
            } else {
                titleView.startAnimation(titleHideAnim);
            }

            boolean enableViewMode = true;
            // Folder type 30 gets a fixed title and loses the view-mode toggle; type 10 gets a
            // fixed string; type 20 named "Transactions" gets a localized title; every other
            // folder shows its own name, and no folder shows an empty title.
            if (binder != null && binder.getFolderType() == 30) {
                titleView.setText(StringRes.wo);
                enableViewMode = false;
            } else if (binder != null) {
                if (binder.getFolderType() == 10) {
                    titleView.setText(getString(StringRes.l9));
                } else if (binder.getFolderType() == 20) {
                    if ("Transactions".equals(binder.getName())) {
                        titleView.setText(StringRes.A2);
                    } else {
                        titleView.setText(binder.getName());
                    }
                } else {
                    titleView.setText(binder.getName());
                }
            } else {
                titleView.setText("");
            }
            viewModeButton.setVisibility(enableViewMode ? View.VISIBLE : View.GONE);
        }
        // Only a non-null folder is stored for restore; a null folder leaves the previously stored
        // value in place.
        if (binder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(binder);
            savedFolderState = Parcels.wrap(folderVO);
        }
    }

    @Override
    public void showSearchBar() {
        hideOverlays();
    }

    /**
     * Folder type 30 always uses list mode; otherwise the current viewMode decides. Neither choice
     * is written to preferences.
     */
    @Override
    public void onBinderUpdated(Folder binder) {
        if (binder != null && binder.getFolderType() == 30) {
            showListMode(false);
        } else if (viewMode == 1) {
            showTileMode(false);
        } else {
            showListMode(false);
        }
    }

    /**
     * updated is set by the first non-uploading entity and stays true for the rest of the loop.
     * Example: for [A with status 10, B finished, C with status 10], A only gets its progress bar
     * updated, B is passed to onEntityChanged, and C gets its bar updated and is also passed on.
     * dismissCancelDialog runs for every non-null entity, even in selection mode.
     */
    @Override
    public void onEntitiesUpdated(List<? extends Document2> pages) {
        if (pages == null || filesAdapter == null) {
            return;
        }

        boolean updated = false;
        for (Document2 entity : pages) {
            if (entity == null) {
                continue;
            }
            if (isSelectable(entity)) {
                if (entity.getStatus() == 10) {
                    //update uploading-progress bar if it is currently uploading file
                    updateUploadProgress(entity);
                } else {
                    updated = true;
                }
                if (updated) {
                    filesAdapter.onEntityChanged(entity);
                }
            }
            dismissCancelDialog(entity);
        }
    }

    /**
     * Each removal is followed by a full refresh; during selection mode nothing is removed.
     */
    @Override
    public void onFilesDeleted(List<? extends Document2> entities) {
        if (entities == null || filesAdapter == null) {
            return;
        }

        for (Document2 vo : entities) {
            if (isSelectable(vo)) {
                filesAdapter.removeEntity(vo);
                filesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes moved folders in place; skipped during selection mode.
     */
    @Override
    public void onItemsMoved(List<? extends Folder> entities) {
        if (entities == null || filesAdapter == null) {
            return;
        }

        for (Folder vo : entities) {
            if (canSelectFolder(vo)) {
                filesAdapter.onEntityChanged(vo);
                filesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes deleted folders from the adapter; skipped during selection mode.
     */
    @Override
    public void onItemsDeleted(List<? extends Folder> entities) {
        if (entities == null || filesAdapter == null) {
            return;
        }

        for (Folder vo : entities) {
            if (canSelectFolder(vo)) {
                filesAdapter.removeBinderItem(vo);
                filesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The adapter is re-sorted after each added folder; skipped during selection mode.
     */
    @Override
    public void onFoldersAdded(List<? extends Folder> entities) {
        if (entities == null || filesAdapter == null) {
            return;
        }

        for (Folder vo : entities) {
            if (canSelectFolder(vo)) {
                filesAdapter.addBinderItem(vo);
                filesAdapter.sortAndRefresh();
            }
        }
    }

    /**
     * Needs a live connection; the row's entity is cast to SignatureFile and signing starts with
     * 0L.
     */
    @Override
    public void onPositionSelected(int position) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }

        BinderListAdapter adapter = filesAdapter;
        if (adapter == null) {
            return;
        }
        FileItem fileItem = adapter.getItemAt(position);
        if (fileItem == null) {
            return;
        }
        SignatureFile signatureFile = (SignatureFile) fileItem.getEntity();

        SignHelper.startSigning(binder, signatureFile, 0L, getActivity(), false);
    }

    /**
     * A single selected file is shared through presenter.onFileDeleted, the same call the
     * single-item share menu makes; any other count, including zero, goes to shareFiles as a list.
     */
    private void shareSelected() {
        final List<Document2> selectedFiles = getSelectedFiles();
        if (selectedFiles != null && selectedFiles.size() == 1) {
            if (presenter != null) {
                presenter.onFileDeleted(selectedFiles.get(0));
            }
        } else {
            if (presenter != null) {
                presenter.shareFiles(selectedFiles, requireContext());
            }
        }
    }

    /**
     * Returns an empty list instead of null when the adapter does not exist yet.
     */
    private List<Document2> getSelectedFiles() {
        return filesAdapter != null ? filesAdapter.getSelectedEntities() : new ArrayList<>();
    }

    /**
     * Folders are shared through onBinderSelected and documents through onFileDeleted; other
     * entity types are ignored.
     */
    private void onMenuShare(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }

        if (presenter != null) {
            EntityBase entity = item.getEntity();
            if (entity instanceof Folder) {
                presenter.onBinderSelected((Folder) entity);
            } else if (entity instanceof Document2) {
                presenter.onFileDeleted((Document2) entity);
            }
        }
    }

    private void onMenuCopy(List<Document2> files) {
        if (presenter != null && files != null) {
            // The files are handed to the presenter before the picker opens, so they are already
            // known when a destination is chosen.
            presenter.onEntitiesDeleted(files);

            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId());
            args.putString(ACTION_EVENT_TYPE, "action_copy");
            args.putBoolean(ARG_ONLY_SHOW_FOLDER, true);
            args.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.u));
            args.putBoolean("show_current_binder", true);
            args.putParcelable(ARG_BINDER_VO, super.getArguments().getParcelable(ARG_BINDER_VO));
            args.putInt(ACTION_EVENT_ID, 125);

            // When the presenter allows copying across binders, a binder picker opens; otherwise a
            // folder picker opens that jumps straight to folder selection.
            if (presenter != null && presenter.canCopyMove()) {
                UiUtils.startStackActivityWithArg(
                        getActivity(),
                        Navigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(),
                        args,
                        "select_binder_fragment");
            } else {
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                UiUtils.startStackActivityWithArg(
                        getActivity(),
                        Navigator.getActivityClass(8),
                        SelectFolderFragment.class.getName(),
                        args,
                        "SelectFolderFragment"
                );
            }
        }
    }

    private void onMenuMove(List<Document2> files) {
        if (presenter != null && files != null) {
            // The files are stored on the presenter first; moving always opens the folder picker,
            // with action id 126 and module 5.
            presenter.setPendingMoveFiles(files);

            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId());
            args.putBoolean(ARG_ONLY_SHOW_FOLDER, true);
            args.putString(ACTION_EVENT_TYPE, "action_move_files");
            args.putParcelable(ARG_BINDER_VO, super.getArguments().getParcelable(ARG_BINDER_VO));
            args.putInt(ACTION_EVENT_ID, 126);
            args.putInt("action_module", 5);
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithArg(
                    getActivity(),
                    Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(),
                    args,
                    "SelectFolderFragment"
            );
        }
    }

    /**
     * The created dialog is stored in onDismissOverlay in the same expression that shows it, so
     * dismissCancelDialog can close it; the object id and item id stored here are read back there
     * and in onDialogResult.
     */
    private void showCancelUploadDialog(Document2 fileVO) {
        if (fileVO == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.Kh));
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Z4), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3), this);

        Bundle args = new Bundle();
        args.putString("objectId", fileVO.getObjectId());
        args.putString("itemId", fileVO.getId());
        builder.setArguments(args);
        super.showDialog3(onDismissOverlay = builder.create(), TAG_CANCEL_UPLOADING_DIALOG);
    }

    /**
     * Completed signature items show the error toast instead. Folders, signature files and plain
     * files get different titles and messages, but the arguments hold only the entity's ids and a
     * sign-file flag.
     */
    private void showDeleteFileDialog(FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        if (fileItem.isSignCompleted()) {
            showError();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        if (fileItem.isFolderItem()) {
            builder.setTitle(ApplicationDelegate.getStringById(StringRes.Z4));
            builder.setMessage(ApplicationDelegate.getStringById(StringRes.e7));
        } else {
            builder.setTitle(ApplicationDelegate.getStringById(StringRes.Z6));
            if (fileItem.isSignatureFile()) {
                builder.setMessage(ApplicationDelegate.getStringById(StringRes.Mh));
            } else {
                builder.setMessage(ApplicationDelegate.getStringById(StringRes.Lh));
            }
        }

        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Il), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.X3), this);

        Bundle args = new Bundle();
        EntityBase entity = fileItem.getEntity();
        if (entity instanceof Folder) {
            EntityVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof Document2) {
            BinderFileVO fileVo = new BinderFileVO();
            fileVo.setItemId(entity.getId());
            fileVo.setObjectId(entity.getObjectId());
            if (fileItem.isSignatureFile()) {
                fileVo.setSignFile(true);
            }
            args.putParcelable("entity", Parcels.wrap(fileVo));
        }
        builder.setArguments(args);
        super.showDialog3(builder.create(), TAG_DELETE_FILES_DLG);
    }

    /**
     * Dispatches on the ids that onViewCreated bound: closeButton leaves selection,
     * bulkActionButton deletes, detailsPanel and titleView close selection, sendButton shares, and
     * viewModeButton toggles layouts. shareButton opens the move and copy menu when files can be
     * edited or no binder manager exists; otherwise it moves the selection directly.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == ViewIds.L2) {
            leaveSelectionMode();
        } else if (i == ViewIds.p3) {
            onDeleteSelectedClick();
        } else if (i == ViewIds.H2 || i == ViewIds.s3) {
            closeSelection();
        } else if (i == ViewIds.q3) {
            if (CoreManager.getInstance().getBinderManager() == null
                    || CoreManager.getInstance().getBinderManager().canEditFile()) {
                showAddMenu(view);
            } else if (filesAdapter != null) {
                onMenuMove(filesAdapter.getSelectedEntities());
            }
        } else if (i == ViewIds.r3) {
            shareSelected();
        } else if (i == ViewIds.o4) {
            onSelectFileClick();
        } else if (i == ViewIds.p4) {
            onSelectAllClick(view);
        } else if (i == ViewIds.x2) {
            onAddFileClick();
        } else if (i == ViewIds.T2) {
            hideOverlays();
        } else if (i == ViewIds.Wh) {
            toggleViewMode();
        } else if (i == ViewIds.rF || i == ViewIds.th) {
            showSortMenu(view);
        }
    }

    /**
     * If hiding the add-file button leaves the empty view visible, the empty view is hidden too,
     * so no empty view is shown without an add action.
     */
    public void setCanAddFiles(boolean canAddFiles) {
        this.canAddFiles = canAddFiles;
        if (newFileButton != null) {
            newFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
            if (emptyView != null && emptyView.getVisibility() == View.VISIBLE && newFileButton.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adding files needs a presenter that allows deleting plus every other condition; a missing
     * chatState or binder manager counts as allowed, while a locked binder or a binder with a
     * primary member blocks it.
     */
    private boolean canAddFile() {
        boolean canAddFile = true;
        if (chatState != null) {
            canAddFile = chatState.isAddFileEnabled();
        }
        boolean hasSocial = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            hasSocial = CoreManager.getInstance().getBinderManager().isSocialEnabled();
        }
        return presenter != null && presenter.canDelete() && hasSocial && canAddFile && canAddFiles && !isBinderLocked() && !BinderUtil.hasPrimaryMember(binder);
    }

    private void updateEmptyState() {
        if (emptyView == null) {
            return;
        }
        BinderListAdapter adapter = filesAdapter;
        if (adapter == null) {
            return;
        }
        // The list counts as empty when the adapter holds only placeholders; the empty view also
        // needs canAddFile, while the list itself is hidden whenever it is empty.
        boolean emptyViewVisible = adapter.isAllPlaceholders();
        Log.d(TAG, "checkIfEmpty: emptyViewVisible={}", emptyViewVisible);

        emptyView.setVisibility(emptyViewVisible && canAddFile() ? View.VISIBLE : View.GONE);
        if (recyclerView != null) {
            recyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
        }

        if (selectFileButton != null) {
            final boolean isreadOnly = presenter.isReadOnly();
            // The select button needs a non-empty list, a closed upload panel, at least one real
            // item and a presenter that is not read-only.
            final boolean showSelect = !emptyViewVisible && inputContainer.getVisibility() == View.GONE
                    && filesAdapter.hasRealItems();
            selectFileButton.setVisibility(!isreadOnly && showSelect ?
                    View.VISIBLE : View.GONE);
        }

        if (emptyContainer != null) {
            emptyContainer.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
        }
        if (emptyText != null) {
            emptyText.setText(getString(StringRes.r0));
        }
    }

    /**
     * A null sortType leaves the label unchanged.
     */
    private void updateSortLabel() {
        if (sortType == SortField.DATE) {
            sortLabel.setText(StringRes.ma);
        } else if (sortType == SortField.NAME) {
            sortLabel.setText(StringRes.na);
        } else if (sortType == SortField.TYPE) {
            sortLabel.setText(StringRes.Ga);
        }
    }

    /**
     * Menu ids 0 and 1 are handled by onMenuItemClick, which moves or copies the selection; the
     * menu is shown only if at least one item was added.
     */
    private void showAddMenu(View anchor) {

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), StyleRes.V2);
        PopupMenu popup = new PopupMenu(wrapper, anchor);
        popup.setOnMenuItemClickListener(this);
        boolean canEditFile = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            canEditFile = CoreManager.getInstance().getBinderManager().canEditFile();
        }
        if (presenter != null && presenter.canDelete()) {
            popup.getMenu().add(0, 0, 0, StringRes.nh);
        }
        if (canEditFile) {
            popup.getMenu().add(0, 1, 0, StringRes.z5);
        }
        if (popup.getMenu().size() > 0) {
            popup.show();
        }
    }

    private static void noOpAction() {
    }

    private static void noOpCallback() {
    }

    @Override
    public void dismissDialog() {
        // The message is formatted with signatureId, the creator name recorded when a signature
        // file was opened or declined.
        MXAlertDialog.showAlert(getContext(), getString(StringRes.yz, signatureId), StringRes.pj, () -> noOpCallback());
    }

    /**
     * The upload panel is hidden before updateEmptyState runs, because that method only shows the
     * select button while the panel is gone; the import fragment is then scrolled back to the top.
     */
    private void hideOverlays() {
        if (inputContainer != null) {
            inputContainer.setVisibility(View.GONE);
        }
        if (newFileButton != null) {
            newFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }

        updateEmptyState();
        if (uploadButton != null) {
            uploadButton.setVisibility(View.GONE);
        }

        FileImportFragment fragment = actionFragment;
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    /**
     * The tag comes from updateSelectionUi. Selection mode is switched on directly here, without
     * the toolbar flip that enterSelectMode performs.
     */
    private void onSelectAllClick(View selectAllButton) {
        final String tag = (String) selectAllButton.getTag();

        inSelectionMode = true;
        BinderListAdapter adapter = filesAdapter;
        if (adapter != null) {
            adapter.setSelectionEnabled(true);
            if ("select_all".equals(tag)) {
                adapter.selectAllItems();
            } else if ("deselect".equals(tag)) {
                adapter.deselectAllItems();
            }
        }
        updateSelectionUi();
    }

    /**
     * A host-supplied add-file action takes precedence and receives this binder first; otherwise a
     * host boolean gate must report true before the upload panel opens, and with neither the panel
     * opens at once.
     */
    private void onAddFileClick() {

        if (chatController != null && chatController.getAddFileAction() != null) {
            FeatureConfigHolder.setEntityPair(binder, null);
            chatController.getAddFileAction().invoke(null, null);
        } else if (chatController != null && chatController.getBoolListener() != null) {
            chatController.getBoolListener().invoke(newFileButton, new ResultCallback<Boolean>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showAddFileButtons();
                    }
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddFileButtons();
        }
    }

    /**
     * Opening the panel hides the new-file and select buttons; hideOverlays restores them.
     */
    private void showAddFileButtons() {
        if (inputContainer != null) {
            inputContainer.setVisibility(View.VISIBLE);
        }
        if (newFileButton != null) {
            newFileButton.setVisibility(View.GONE);
        }
        if (uploadButton != null) {
            uploadButton.setVisibility(View.VISIBLE);
        }
        if (selectFileButton != null) {
            selectFileButton.setVisibility(View.GONE);
        }
    }

    /**
     * Selection mode starts only after the host gate reports true, or directly when there is no
     * gate.
     */
    private void onSelectFileClick() {
        if (chatController != null && chatController.getBoolListener() != null) {
            chatController.getBoolListener().invoke(selectFileButton, new ResultCallback<Boolean>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectMode();
                    }
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectMode();
        }
    }

    /**
     * The SignatureFile test comes first, so an entity that passes both tests is sent as
     * "signature"; the last argument is true when the file has no pin.
     */
    private void onMenuPermissions(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase entity = item.getEntity();
        if (entity instanceof SignatureFile) {
            presenter.onMessageSent(entity.getId(), "signature", TextUtils.isEmpty(((Document2) entity).getPin()));
        } else if (entity instanceof Document2) {
            presenter.onMessageSent(entity.getId(), "file", TextUtils.isEmpty(((Document2) entity).getPin()));
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * An attached signature is preferred over the item's own entity; if the result is not a
     * Document2, the detail screen still starts with empty arguments.
     */
    private void onMenuFileInfo(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle args = new Bundle();
        EntityBase entity = item.getEntity();
        if (item.hasSignature()) {
            entity = item.getSignatureFile();
        }

        if (entity instanceof Document2) {
            BinderFileVO vo = new BinderFileVO();
            vo.setSignFile(entity instanceof SignatureFile);
            vo.copyFrom((Document2) entity);
            args.putParcelable("vo", Parcels.wrap(vo));
        }

        UiUtils.startFragmentActivity(
                getContext(),
                MXStackActivity.class,
                FileDetailFragment.class,
                args);
    }

    /**
     * Editable-by settings apply to the document's first page.
     */
    private void onMenuEditableBy(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase entity = item.getEntity();
        if (entity instanceof Document2) {
            final Page page = ((Document2) entity).getFirstPage();
            Intent openEditableBy = EditableByActivity.createIntent(getContext(),
                    page);
            startActivity(openEditableBy);
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * Also triggered by a long press on any row; the new mode is saved to preferences.
     */
    private void toggleViewMode() {
        if (viewMode == 0) {
            viewMode = 1;
            showTileMode(true);
        } else {
            viewMode = 0;
            showListMode(true);
        }
    }

    /**
     * The menu item at index sortType.getCode() gets a tab and an arrow appended, ↑ for ascending
     * and ↓ for descending, which assumes the inflated items are ordered by code; onSortMenuClick
     * reads each item's order attribute back as the code.
     */
    private void showSortMenu(View button) {
        PopupMenu popup = new PopupMenu(getActivity(), button);
        popup.setOnMenuItemClickListener(this::onSortMenuClick);

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(MenuRes.z, menu);
        if (sortType == null) {
            sortType = SortField.DATE;
        }
        menu.getItem(sortType.getCode())
                .setTitle(String.format("%s\t%s", menu.getItem(sortType.getCode()).getTitle(), sortOrder == SortOrder.ASC ? "↑" : "↓"));
        popup.show();
    }

    /**
     * Only flips the direction; callers re-sort and save.
     */
    private void toggleOrdering() {
        if (sortOrder == SortOrder.ASC) {
            sortOrder = SortOrder.DESC;
        } else {
            sortOrder = SortOrder.ASC;
        }
    }

    /**
     * A file is deletable only if it is recent relative to the earliest purge time, can be
     * previewed, and the current chat permissions allow removal.
     */
    private boolean canDeleteFile(Document2 fileEntity) {
        long earliestPurgeTime = BinderUtil.getEarliestPurgeTime(chatState);
        ChatPermissions chatPermissions = new ChatPermissions(binder, presenter.isLoading());
        return BinderFileUtil.isRecentEntity(fileEntity, earliestPurgeTime) && BinderFileUtil.canPreview(fileEntity) && chatPermissions.canRemove();
    }

    /**
     * The first choice shares the plain file and the second shares the signature, both through
     * requestOverlayPermission.
     */
    private void showSignDialog() {
        RadioChoiceDialog dialog = new RadioChoiceDialog(getActivity());
        dialog.setListener(new RadioChoiceDialog.SelectionListener() {
            @Override
            public void onFirstSelected() {
                requestOverlayPermission(false);
            }

            @Override
            public void onSecondSelected() {
                requestOverlayPermission(true);
            }
        });
        dialog.show();
    }

    /**
     * The presenter is used as the AttachmentProvider; the signed path casts pendingFile to
     * SignatureFile and uses a SearchResultCallback, while the other path shares the file with a
     * PendingResultCallback.
     */
    private void onSignOrDeclineResult(boolean isSigned, int requestCode) {
        if (isSigned) {
            FileActions.shareSignature(getActivity(), (AttachmentProvider) presenter,
                    (SignatureFile) pendingFile, new SearchResultCallback(this));
        } else {
            FileActions.shareFile(getActivity(), (AttachmentProvider) presenter, pendingFile,
                    new PendingResultCallback(this));
        }
    }

    /**
     * Nothing happens without a pending file or an attached activity; the share runs from the
     * permission callback.
     */
    public void requestOverlayPermission(boolean isSigned) {
        if (pendingFile == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionHelper.requestPermission(activity, REQ_CODE_SIGNHERE, requestCode -> onSignOrDeclineResult(isSigned, requestCode));
    }

    /**
     * Dividers are drawn only under file rows, never under placeholders or folders.
     */
    @Override
    public boolean shouldDecorate(RecyclerView recyclerView, int position, long itemId) {
        if (filesAdapter == null) {
            return false;
        }

        final FileItem item = filesAdapter.getItemAt(position);
        if (item == null) {
            return false;
        }
        return !item.isPlaceholder() && !item.isFolderItem();
    }

    /**
     * The item is read before the gate so the callback shows the menu for the row that was tapped.
     */
    @Override
    public void onItemClicked(View view, int position, long itemId) {
        if (filesAdapter == null) return;

        final FileItem item = filesAdapter.getItemAt(position);
        if (chatController != null && chatController.getBoolListener() != null) {
            chatController.getBoolListener().invoke(view, new ResultCallback<Boolean>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showFileMenu(view, item);
                    }
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileMenu(view, item);
        }
    }

    /**
     * Builds a map from menu id to title; SparseIntArray keeps keys in ascending order, so the
     * popup lists items by id, with info (-10) first. Folders may offer rename and delete; plain
     * files get the full permission-driven set; signature items record pendingSignFile and get
     * info, sign, share and print.
     */
    private void showFileMenu(View view, FileItem item) {
        if (item == null || item.getEntity() == null) {
            return;
        }

        ChatPermissions chatPermissions = new ChatPermissions(binder, presenter.isLoading());
        boolean hasRecentFile = BinderFileUtil.isWithinTime(item,
                BinderUtil.getEarliestPurgeTime(chatState));
        SparseIntArray pair = new SparseIntArray();

        if (item.isFolderItem()) {
            if (item.getType() != 10 && chatPermissions.canRename()) {
                pair.put(9, StringRes.Wl);
            }
            if (hasRecentFile && chatPermissions.canRemove()) {
                pair.put(11, StringRes.p6);
            }
        } else if (!item.isSignatureFile() && !item.hasSignature()) {
            Document2 fileEntity = (Document2) item.getEntity();
            Folder fileParent = fileEntity.getParent();
            // files inside an action folder get a reduced menu
            boolean isTranscationPublished = false;
            boolean canRenameFile = true;
            if (fileParent != null && fileParent.getFolderType() == 20) {
                isTranscationPublished = true;
                if (fileEntity.getAttachedTransaction() != null && fileEntity.getAttachedTransaction().getStatus() == 0) {
                    canRenameFile = false;
                }
            }
            final boolean hasSignHere = item.hasSignature();
            // The over-channel-limit flag gates both the note auto-save entry and the editable-by
            // entry.
            boolean expressLimitation = BinderUtil.isOverChannelLimit(binder);
            pair.put(-10, StringRes.la);

            boolean isViewable = FileTypeUtil.isWebDocument(fileEntity);
            if (expressLimitation && isViewable && FileTypeUtil.isNoteDocument(fileEntity)) {
                pair.put(-9, StringRes.I2);
            }
            if (expressLimitation && MyProfileInteractorImpl.getInstance().getCurrentUser().isMeetEnabled() && isViewable && !isTranscationPublished) {
                pair.put(-8, StringRes.a9);
            }
            if (chatPermissions.canMove() && !isTranscationPublished) {
                pair.put(0, StringRes.nh);
            }
            if (chatPermissions.canCopy()) {
                pair.put(1, StringRes.z5);
            }
            if (PageHelper.isAnnotatable(fileEntity.getFirstPage()) && chatPermissions.canModify() && !isTranscationPublished) {
                pair.put(2, StringRes.fy);
            }
            if (chatPermissions.canShareLink()) {
                pair.put(4, StringRes.ko);
            }
            if (chatPermissions.canAssign() && !isTranscationPublished && !isViewable && !hasSignHere) {
                pair.put(5, StringRes.j0);
            }
            if (chatPermissions.canAssign() && !isTranscationPublished && !isViewable && !hasSignHere) {
                pair.put(6, StringRes.iy);
            }
            if (chatPermissions.canAssign() && !isTranscationPublished && !isViewable && !hasSignHere) {
                pair.put(7, StringRes.hy);
            }
            if (ClientInternal.isFeatureEnabled(2) && chatPermissions.canRename() && canRenameFile) {
                pair.put(9, StringRes.Vl);
            }
            if (chatPermissions.canModify()) {
                // The permissions entry switches its title depending on whether the file already
                // has a pin.
                pair.put(10, !TextUtils.isEmpty(fileEntity.getPin()) ? StringRes.Ol : StringRes.r3);
            }
            if (canDeleteFile(fileEntity) && !isTranscationPublished) {
                pair.put(11, StringRes.o6);
            }
            if (chatPermissions.canPrint()) {
                pair.put(12, StringRes.T7);
            }
        } else {
            SignatureFile signatureFile = null;
            if (item.hasSignature()) {
                signatureFile = item.getSignatureFile();
            } else {
                signatureFile = (SignatureFile) item.getEntity();
            }

            this.pendingSignFile = signatureFile;
            pair.put(-10, StringRes.la);
            if (BinderFileUtil.isSignatureStatusAllowed(signatureFile, false)) {
                pair.put(3, StringRes.so);
            }
            if (BinderFileUtil.hasSignatureSource(signatureFile) && chatPermissions.canShareLink()) {
                pair.put(4, StringRes.ko);
            }
            if (BinderFileUtil.hasSignatureContent(signatureFile) && chatPermissions.canPrint()) {
                pair.put(12, StringRes.T7);
            }
        }
        // The themed context gives the popup the branded style.
        final PopupMenu popup = new PopupMenu(themedContext, view);
        for (int i = 0; i < pair.size(); i++) {
            popup.getMenu().add(0, pair.keyAt(i), 0, pair.valueAt(i));
        }
        popup.setOnMenuItemClickListener(menuItem -> onFileMenuClicked(item, menuItem));
        popup.show();
    }

    /**
     * Items already present are skipped, so repeated notifications do not duplicate rows; the
     * adapter is sorted once at the end, even when nothing was added.
     */
    @Override
    public void onFilesAdded(List<? extends Document2> list) {
        if (list != null && filesAdapter != null) {
            for (Document2 file : list) {
                if (isSelectable(file) && filesAdapter.findItemFor(file) == null) {
                    filesAdapter.addEntityItem(file);
                }
            }
            filesAdapter.sortAndRefresh();
        }
    }

    /**
     * Dispatches on the dialog tag after the base class handles it. Entities are rebuilt from the
     * ids stored in the dialog arguments, and signature files whose status2 is 30 are refused with
     * the error toast.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        if (TAG_DELETE_FILES_DLG.equals(tag)) {
            if (presenter != null) {
                if (dialog.getArguments().containsKey("entity")) {
                    Object obj = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (obj instanceof BinderFileVO) {
                        BinderFileVO fileVo = (BinderFileVO) obj;
                        if (fileVo.isSignFile()) {
                            if (fileVo.toSignatureFile().getStatus2() == 30) {
                                showError();
                                return;
                            }
                            presenter.deleteFiles(Arrays.asList(new Document2[]{fileVo.toSignatureFile()}));
                        } else {
                            presenter.deleteFiles(Arrays.asList(new Document2[]{fileVo.toBinderFile()}));
                        }
                    } else if (obj instanceof BinderFolderVO) {
                        Folder folder = new Folder();
                        BinderFolderVO folderVO = (BinderFolderVO) obj;
                        folder.setId(folderVO.getItemId());
                        folder.setObjectId(folderVO.getObjectId());
                        presenter.deleteFolder(folder);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    Object obj = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (obj instanceof ArrayList) {
                        ArrayList<BinderFileVO> voList = (ArrayList<BinderFileVO>) obj;
                        List<Document2> entities = new ArrayList<>();
                        for (BinderFileVO fileVo : voList) {
                            if (fileVo.isSignFile()) {
                                entities.add(fileVo.toSignatureFile());
                            } else {
                                entities.add(fileVo.toBinderFile());
                            }
                        }
                        presenter.deleteFiles(entities);
                    }

                    leaveSelectionMode();
                }
            }

        } else if (TAG_RENAME_FILE_DLG.equals(tag)) {
            // The new name is read from the view built in onCreateDialogView; blank names are
            // ignored, but the keyboard is hidden either way.
            EditText nameText = dialog.getDialogView().findViewById(ViewIds.s9);
            String name = nameText.getText().toString();
            if (name.trim().length() > 0 && presenter != null) {
                Object obj = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                if (obj instanceof BinderFileVO) {
                    BinderFileVO fileVo = (BinderFileVO) obj;
                    if (fileVo.isSignFile()) {
                        if (fileVo.toSignatureFile().getStatus2() == 30) {
                            showError();
                            return;
                        }
                        presenter.onFileRenamed(fileVo.toSignatureFile(), name);
                    } else {
                        presenter.onFileRenamed(fileVo.toBinderFile(), name);
                    }
                } else if (obj instanceof BinderFolderVO) {
                    Folder folder = new Folder();
                    BinderFolderVO folderVO = (BinderFolderVO) obj;
                    folder.setId(folderVO.getItemId());
                    folder.setObjectId(folderVO.getObjectId());
                    presenter.onBinderRenamed(folder, name);
                }
            }
            UiUtils.hideSoftInputView(getActivity(), nameText);
        } else if (TAG_CANCEL_UPLOADING_DIALOG.equals(tag) && presenter != null) {
            // Cancelling an upload sends a Document2 built from only the stored object id and item
            // id.
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Document2 entity = new Document2();
            entity.setObjectId(objectId);
            entity.setId(itemId);
            presenter.onFileSelected(entity);
        }
    }

    /**
     * Any long press toggles the layout, whichever row was pressed.
     */
    @Override
    public void onItemLongClicked(View view, int position, long itemId) {
        toggleViewMode();
    }

    @Override
    public void onDialogDismiss(AlertDialogFragment dialog) {
        focusRenameText(dialog);
    }

    @Override
    public void hideLoading() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.ga);
    }

    /**
     * Leaves selection mode, then reacts only when the destination differs from this binder: a
     * host copied-action wins; otherwise a BinderActions parent shows the destination when the
     * feature flag is on.
     */
    @Override
    public void onFilesCopied(UserBinder userBinder) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.u5);
        if (inSelectionMode) {
            leaveSelectionMode();
        }
        if (!BinderUtil.isSameBinder(userBinder, getUserBinder())) {
            if (chatController != null && chatController.getCopiedAction() != null) {
                chatController.getCopiedAction().handle(null, userBinder);
                return;
            }
            if (getParentFragment() instanceof BinderActions && FlagManager.getInstance().isEnabled(ChatFeature.I)) {
                ((BinderActions) getParentFragment()).showUserBinder(userBinder);
            }
        }
    }

    /**
     * A host share handler takes precedence; otherwise ShareManager is released and reconfigured
     * for this activity and presenter. Folders get link options, single documents are shared
     * directly, lists get share options, and other targets are ignored.
     */
    @Override
    public <T> void onShareRequested(T target, String shareText, String description, String link) {
        if (presenter != null) {
            if (chatController != null && chatController.getShareHandler() != null) {
                chatController.getShareHandler().invoke(null, new ShareInfo(shareText, link));
                return;
            }
            ShareManager.getInstance().release();
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            if (target instanceof Folder) {
                ShareManager.getInstance().setItem((Folder) target);
                ShareManager.getInstance().showLinkOptions(shareText, 3);
            } else if (target instanceof Document2) {
                BinderFileUtil.shareEntity((AttachmentProvider) presenter, (Document2) target, shareText);
            } else if (target instanceof List) {
                ShareManager.getInstance().setItem(target);
                ShareManager.getInstance().showShareOptions(true, false, shareText, 3);
            }
        }
    }

    @Override
    public void showResultSnackbar(boolean success) {
        SnackbarUtils.showSnackbarFromResId(rootView, success ? StringRes.s3 : StringRes.t3, 0);
    }

    /**
     * The add-file button is only re-evaluated while the upload panel is closed, since the open
     * panel keeps it hidden; the adapter's editable flag follows the presenter's delete
     * permission.
     */
    @Override
    public void onPermissionsChanged() {
        if (inputContainer.getVisibility() == View.GONE) {
            newFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
        if (filesAdapter != null) {
            filesAdapter.setEditable(presenter != null && presenter.canDelete());
            filesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {
        super.onDialogShow(dialog);
        focusRenameText(dialog);
    }

    /**
     * After onCreateView, every getContext call in this fragment, including dialogs, toasts and
     * intents, uses the branded theme; onCreateView itself calls super.getContext so a recreated
     * view does not wrap the old themed context again.
     */
    @Override
    public Context getContext() {
        if (themedContext != null) {
            return themedContext;
        }
        return super.getContext();
    }

    /**
     * The select button stays hidden for read-only binders and when there are no files, even if
     * folders exist.
     */
    @Override
    public void setFiles(List<Folder> folders, List<Document2> files) {
        if (filesAdapter != null) {
            filesAdapter.setEditable(presenter != null && presenter.canDelete());
            filesAdapter.setItems(folders, files);
            boolean readOnly = presenter != null && presenter.isReadOnly();
            selectFileButton.setVisibility(readOnly || files == null || files.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The reason comes from the decline screen's result and is saved together with
     * selectedSignFile; other request codes are not handled, and super is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled decline screen leaves the signature untouched.
        if (requestCode == REQ_CODE_DECLINE && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null) {
                presenter.onSignatureSaved(selectedSignFile, reason);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is applied before super.onCreate; a binder_id argument wins over a
        // UserBinderVO argument.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            String binderId = super.getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                binder = new BinderEntity();
                binder.setObjectId(binderId);
            } else {
                UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable(ARG_BINDER_VO));
                if (vo != null) {
                    UserBinder userBinder = vo.toUserBinder();
                    binder = new BinderEntity();
                    binder.setObjectId(userBinder.getBoardId());
                }
            }
            if (binder != null) {
                // The presenter is created and initialised here but attached only in
                // onViewCreated, once the adapter exists.
                presenter = new FilesPresenter();
                presenter.initialize(binder);
                chatController = (ChatController) SharedCache.getInstance().get(binder.getUserBinder().getBoardId(), "ChatController");
                if (chatController != null) {
                    chatState = chatController.getConfig();
                }
            }
        }
        ownerAdapter = new MentionSuggestionAdapter<>(getActivity(), new ArrayList<>());
        ownerAdapter.setBinder(binder);
        // Registration here pairs with the unregister call in onDestroy, so FeedAction events
        // arrive for the fragment's whole lifetime, even without a view.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The organisation theme is wrapped around the base context and the inflater is cloned
        // with it, so the layout's views pick up the branding; rootView is kept for snackbars.
        themedContext = new ContextThemeWrapper(super.getContext(),
                OrgBranding.getInstance().getThemeRes(super.getContext()));
        return rootView = inflater.cloneInContext(themedContext).inflate(LayoutRes.G1, container, false);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs in this order: the adapter observer, the presenter, the shared
        // ShareManager, the cancel dialog reference, and finally the EventBus registration.
        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        ShareManager.getInstance().release();
        onDismissOverlay = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only detached, not cleaned up, so the same presenter can be attached again when the view
        // is recreated.
        if (presenter != null) {
            presenter.detachView();
        }
        super.unregisterForContextMenu(sortLabel);
        super.onDestroyView();
    }

    /**
     * Handles the move and copy menu opened from shareButton; copy needs a non-empty selection,
     * while move passes the selection as is. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 0) {
            if (filesAdapter != null) {
                onMenuMove(filesAdapter.getSelectedEntities());
            }
        } else if (itemId == 1) {
            List<Document2> files = getSelectedFiles();
            if (files != null && !files.isEmpty()) {
                onMenuCopy(files);
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones restoreState reads.
        super.onSaveInstanceState(outState);
        outState.putInt("mLastViewMode", viewMode);
        outState.putParcelable("mParcelable", savedFolderState);
        outState.putInt("mSortType", sortType.getCode());
        outState.putInt("mOrdering", sortOrder.getCode());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModeButton = view.findViewById(ViewIds.Wh);
        viewModeButton.setOnClickListener(this);
        sortLabel = view.findViewById(ViewIds.rF);
        sortLabel.setOnClickListener(this);
        emptyContainer = view.findViewById(ViewIds.Nj);
        // A stored per-binder sort order is applied before the label and the adapter use it.
        loadSortOrder();
        updateSortLabel();
        super.registerForContextMenu(sortLabel);
        moreButton = view.findViewById(ViewIds.th);
        moreButton.setOnClickListener(this);

        panelShowAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.c);
        panelHideAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.d);
        titleShowAnim = AnimationUtils.loadAnimation(getActivity(), androidx.appcompat.R.anim.abc_fade_in);
        titleHideAnim = AnimationUtils.loadAnimation(getActivity(), androidx.appcompat.R.anim.abc_fade_out);

        emptyView = view.findViewById(ViewIds.fc);
        flipper = view.findViewById(ViewIds.xc);
        loadingIndicator = view.findViewById(ViewIds.Q1);
        // filesAdapter is still null here, so switchPage's updateSelectionUi returns at once and
        // only the flipper is reset to the normal page.
        switchPage(0);
        inputContainer = view.findViewById(ViewIds.o0);
        inputContainer.setVisibility(View.GONE);
        detailsPanel = view.findViewById(ViewIds.H2);
        detailsPanel.setOnClickListener(this);
        titleView = view.findViewById(ViewIds.s3);
        titleView.setOnClickListener(this);
        progressBar = view.findViewById(ViewIds.Tp);

        decoration = new DividerItemDecoration(null);
        decoration.setFilter(this);

        recyclerView = view.findViewById(ViewIds.Vs);
        // The adapter is created with the binder's over-channel-limit flag and given the current
        // sort before any data arrives.
        filesAdapter = new BinderListAdapter(this, BinderUtil.isOverChannelLimit(binder), binder);
        filesAdapter.setSort(sortType, sortOrder);
        // Only change, insert and remove notifications re-evaluate the empty state.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        };
        filesAdapter.registerAdapterDataObserver(dataObserver);

        if (savedInstanceState == null) {
            // With no saved state the stored preference decides the mode, defaulting to 1.
            viewMode = ConfigPrefs.getInt("file_view_mode", 1);
        } else {
            restoreState(savedInstanceState);
        }

        // The import fragment is created only on a fresh start. On recreation the child fragment
        // manager has already restored it, so only its callback is re-attached. In both cases the
        // parent fragment must implement FileImportFragment.FileImportListener, or the cast throws a
        // ClassCastException.
        if (savedInstanceState == null && actionFragment == null) {
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("REQUEST_FROM", "FILES");
            actionFragment = FileImportFragment.newInstance((FileImportFragment.FileImportListener) getParentFragment(),
                    binder.getUserBinder().getBoardId(), false, fragmentArgs);
            FragmentDialogHelper.addFragment(getChildFragmentManager(), actionFragment, null, ViewIds.Gc);
        } else {
            FileImportFragment fragment = (FileImportFragment) FragmentDialogHelper.findFragment(getChildFragmentManager(),
                    ViewIds.Gc);
            actionFragment = fragment;
            if (fragment != null) {
                fragment.setListener((FileImportFragment.FileImportListener) getParentFragment());
            }
        }

        newFileButton = view.findViewById(ViewIds.x2);
        newFileButton.setText(ApplicationDelegate.getString(StringRes.lx, getString(StringRes.V)));
        newFileButton.setOnClickListener(this);
        emptyText = view.findViewById(ViewIds.dC);
        selectFileButton = view.findViewById(ViewIds.o4);
        selectFileButton.setOnClickListener(this);
        uploadButton = view.findViewById(ViewIds.T2);
        uploadButton.setOnClickListener(this);
        selectAllButton = (Button) view.findViewById(ViewIds.p4);
        selectAllButton.setOnClickListener(this);
        closeButton = view.findViewById(ViewIds.L2);
        closeButton.setOnClickListener(this);
        bulkActionButton = view.findViewById(ViewIds.p3);
        bulkActionButton.setOnClickListener(this);
        shareButton = view.findViewById(ViewIds.q3);
        shareButton.setOnClickListener(this);
        sendButton = view.findViewById(ViewIds.r3);
        sendButton.setOnClickListener(this);
        selectionCount = view.findViewById(ViewIds.cc);

        // Restrictions are applied to chatState before it becomes the adapter's data source.
        boolean restricted = presenter != null && presenter.isRestricted();
        if (chatState != null && restricted) {
            chatState.applyRestrictions();
        }
        filesAdapter.setDataSource(chatState);
        recyclerView.setAdapter(filesAdapter);
        sendButton.setVisibility(View.VISIBLE);
        // Attaching after setAdapter means presenter callbacks such as setFiles already find the
        // adapter.
        if (presenter != null) {
            presenter.attachView(this);
        }

        // A folder saved in instance state is reopened first; the folder argument is used only on
        // a fresh start, which also posts the binder event.
        if (savedFolderState != null) {
            openFolder(((BinderFolderVO) Parcels.unwrap(savedFolderState)).toBinderFolder());
        } else if (savedInstanceState == null) {
            Folder folder = getFolderArgument();
            Log.i(TAG, "onViewCreated: open folder={}", folder);
            if (folder != null) {
                openFolder(folder);
                postBinderEvent();
            }
        }
    }

    /**
     * Needs a live connection. The row's entity is cast to SignatureFile and remembered, its
     * creator name recorded, and the decline screen started for a result with REQ_CODE_DECLINE,
     * which onActivityResult handles.
     */
    @Override
    public void onSelectionCountChanged(int position) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        if (filesAdapter == null) {
            return;
        }
        FileItem fileItem = filesAdapter.getItemAt(position);
        if (fileItem == null) {
            return;
        }
        selectedSignFile = (SignatureFile) fileItem.getEntity();
        signatureId = ActorNames.getNameForContact(selectedSignFile.getCreator());
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", selectedSignFile);
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(binder);
        args.putParcelable("BinderObjectVO", Parcels.wrap(vo));
        UiUtils.startStackActivityForResultFragment(getActivity(), this, REQ_CODE_DECLINE, Navigator.getActivityClass(8),
                SignatureDeclineFragment.class.getName(), args);
    }

    @org.greenrobot.eventbus.Subscribe
    public void processEvents(FeedAction event) {
        // Every FeedAction replaces the binder and presenter through setBinder; only CREATE_FOLDER
        // events with a non-empty title also create a folder.
        setBinder(event.getBinder());
        if (event.getType() == FeedAction.ActionType.CREATE_FOLDER && presenter != null
                && !TextUtils.isEmpty(event.getTitle())) {
            presenter.onError2(event.getTitle());
        }
    }

    @Override
    public void showAttachments(List<Bot> list) {
        // Refreshes the mention adapter's bot list.
        BinderMemberListHelper.refreshBots(ownerAdapter, list);
    }

    /**
     * Unlike onFilesCopied, no destination check is made before the host moved-action runs.
     */
    @Override
    public void onFilesMoved(UserBinder userBinder) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.mh);
        if (inSelectionMode) {
            leaveSelectionMode();
        }
        if (chatController != null && chatController.getMovedAction() != null) {
            chatController.getMovedAction().handle(null, userBinder);
        }
    }

    /**
     * Supplies a view only for the rename dialog and null for every other tag. The watcher is
     * added before setText, so filling in the default name already enables the positive button
     * when that name is not blank; selectAll lets typing replace it.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        if (TAG_RENAME_FILE_DLG.equals(dialog.getTag())) {
            View view = LayoutInflater.from(requireContext()).inflate(LayoutRes.W4, null);
            EditText nameText = view.findViewById(ViewIds.s9);
            nameText.setSingleLine();
            nameText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            nameText.setText(dialog.getArguments().getString("defaultText"));
            nameText.selectAll();
            return view;
        }
        return null;
    }

    /**
     * Files that no longer exist are skipped; the subject includes the binder's name.
     */
    @Override
    public void emailFiles(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            if (file.exists()) {
                uris.add(FileUris.getUriForFile(requireContext(), file));
            }
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND_MULTIPLE");
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        intent.setType("*/*");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.SUBJECT", getString(StringRes.xC, BinderUtil.getBinderName(binder)));
        // restricts the chooser to e-mail apps
        Intent selector = new Intent("android.intent.action.SENDTO");
        selector.setData(Uri.parse("mailto:"));
        intent.setSelector(selector);
        startActivity(Intent.createChooser(intent, getResources().getString(StringRes.Cj)));
    }

    @Override
    public void onItemSelectionToggled(View view, int position, long itemId, boolean selected) {
        // Each toggle refreshes the toolbar counts and button states.
        updateSelectionUi();
    }

    @Override
    public void setMembers(List<BoardUser> list) {
        // Refreshes the mention adapter's member list.
        BinderMemberListHelper.refreshBinderMembers(ownerAdapter, list);
    }

    @Override
    public void onFolderMoved(Folder folder, Folder target) {
    }

    @Override
    public <T> void onShareFailed(T target, int errorCode, String message) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onError(int errorCode, String message) {
    }
}
