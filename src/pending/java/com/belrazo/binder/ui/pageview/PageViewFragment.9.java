package com.belrazo.binder.ui.pageview;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actionsheet.ActionSheetFragment;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.PdfViewerFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.CameraController;

import com.annotation.svg.SvgElement2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.internal.SdkController;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.TempBoardHelper;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import drawing.AppContext;
import annotation.ElementType2;

import app.flags.listener.FlagListener;

import app.mention.MentionSuggestionAdapter;

import org.parceler.Parcels;

import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import pagedetail.PagerView;
import app.pager.VisibilityListener;

import app.signature.MemberAdapter;
import app.signature.SignFieldView;

import pdf.PermissionHelper;

import app.resources.LayoutRes;
import resources.StringRes;
import app.resources.ViewIds;

import app.chat.settings.ChatConfig;

import signature.SignatureDeclineFragment;

import signfield.SignFieldKeys;

import stamp.SignatureHelper;

import app.upload.FileUploadingMgr;

import java.util.List;

/**
 * This fragment shows binder pages with an annotation action panel, a horizontal member list for
 * signing, and camera, recording, flag and page-layer callbacks. Many of the interface methods are
 * intentionally empty.
 */
public class PageViewFragment extends PageViewBase implements AnnotationToolbarCallbacks,
        VisibilityListener, PagerView,
        MemberAdapter.OnMemberSelectedListener, CameraController.CameraListener,
        FloatingWindowService.OnCameraButtonClickListener,
        FlagListener, PageLayer.Callback {
    /**
     * These request codes are passed to the signature-decline screen and the clip options sheet,
     * so results can be told apart.
     */
    private static final int REQUEST_STAMP_SIGN = 125;
    private static final int REQUEST_CLIP_DETAIL = 20190;

    private FloatingWindowService floatingService;
    private ServiceConnection serviceConnection;
    private final Handler mainHandler = new Handler();
    private String signFileKey;
    private MentionSuggestionAdapter pageActionHelper;
    private ChatConfig annotationConfig;
    private AlertDialog activeDialog;
    private LinearLayout bottomPanel;
    protected RecyclerView recyclerView;
    protected MemberAdapter pageAdapter;
    private boolean actionActive = false;
    private boolean entityChanged = false;
    private int pageCount = 0;
    private boolean actionsDisabled = false;
    private LinearLayout pageContainer;
    private boolean cameraActive = false;
    private boolean isViewMode = true;
    private boolean isSigned = false;
    private boolean pendingSignRequest;
    private boolean isRecording = false;
    private SignFieldView textDragView;
    private SignFieldView attachmentDragView;
    private View bottomBarView;
    private Button mandatoryReadButton;
    private TextView mandatoryReadHint;
    protected PageDetailActionPanel actionPanel;
    private View dimView;
    private View bottomBar;
    PagerPresenter presenter;
    private long lastActionTime = -1;
    private int cachedPageIndex = -1;
    private AlertDialogFragment actionSheet;
    private SdkController sdkController;

    /**
     * Handle of binder/page title
     */
    protected ActionBar actionBar;

    private RecordService recordService;
    protected String[] palette;
    private AlertDialog confirmDialog;
    private String[] altPalette;
    private MaterialButton actionButton;
    private LinearProgressIndicator progressBar;
    private SignatureHelper signatureHelper;
    private ActivityResultLauncher<Intent> resultLauncher;
    private ConstraintLayout contentLayout;
    private boolean isSigningLocked;
    private PermissionHelper permissionHelper;

    protected MenuItem cameraMenuItem;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dimView = view.findViewById(ViewIds.dim_view);
        bottomBar = view.findViewById(ViewIds.bottom_bar);

        pageContainer = view.findViewById(ViewIds.page_container);
        pageContainer.setOnDragListener(this);

        bottomPanel = view.findViewById(ViewIds.bottom_panel);

        recyclerView = view.findViewById(ViewIds.member_list);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(ApplicationDelegate.getContext());
        horizontalLayoutManagaer.D2(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);
        // Without an item animator, adapter updates such as refreshSilently and selectMemberById
        // redraw rows without change animations.
        recyclerView.setItemAnimator(null);
        pageAdapter = new MemberAdapter();
        pageAdapter.setListener(this);

        // The member adapter gets the binder id and workflow roles only for user-type binders. For
        // other binders it keeps its own defaults.
        BinderEntity binderEntity = getBinderEntity();
        if (binderEntity != null && binderEntity.isTypeUser()) {
            pageAdapter.setBinderId(binderEntity.getEntityId());
            pageAdapter.setWorkflowRoles(binderEntity.getLastWorkflow().getRoles());
        }

        recyclerView.setAdapter(pageAdapter);

        bindViews(view);

        // A ViewStub can be inflated only once and is replaced by its layout. The action panel is
        // therefore looked up inside the inflated view, not through the stub.
        ViewStub stub = view.findViewById(ViewIds.action_panel_stub);
        stub.setLayoutResource(LayoutRes.page_detail_action_panel);
        View view1 = stub.inflate();
        PageDetailActionPanel actionPanel = view1.findViewById(ViewIds.action_panel);

        this.actionPanel = actionPanel;
        actionPanel.setOnActionPanelEventListener(this);

        // Signing is offered only when it is allowed and the fragment is not restricted.
        actionPanel.setSignatureEnabled(isSignatureAllowed() && !restricted, false);
        actionPanel.setReadOnlyMode(isReadOnlyMode());

        actionPanel.setNonPrivateMode(isNotPrivateBinder());

        actionPanel.setCallback(this);
        // The colours are indices into AppContext.COLORS, which must hold at least 7 entries for
        // index 6 to exist.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AppContext.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AppContext.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AppContext.COLORS[6]);

        this.actionPanel.setOnRecordStatusListener(this);

        setupPageActions();

        actionPanel.setVideoClipEnabled(actionActive);

        if (annotationConfig != null) {
            actionPanel.applyAnnotationToolsConfig(annotationConfig.getAnnotationToolsConfig());
        }

        bottomBarView = view.findViewById(ViewIds.mandatory_read_bar);
        mandatoryReadButton = view.findViewById(ViewIds.mandatory_read_button);
        mandatoryReadHint = view.findViewById(ViewIds.mandatory_read_hint);
        mandatoryReadButton.setOnClickListener(this);
        // The step position is read only when the key is present; otherwise cachedPageIndex keeps
        // -1.
        if (super.getArguments().containsKey("workflow_step_position")) {
            cachedPageIndex = getArguments().getInt("workflow_step_position", -1);
        }

        // The argument keys do not match the field names. For example, cameraActive holds
        // "extra_can_do_position_comments" and pendingSignRequest holds "show_options_menu". The
        // defaults apply when a key is absent. getArguments() is dereferenced without a check
        // here, so this fragment must be created with an arguments Bundle.
        cameraActive = getArguments().getBoolean("extra_can_do_position_comments", false);
        actionsDisabled = getArguments().getBoolean("extra_is_view_only", false);
        isViewMode = getArguments().getBoolean("extra_is_show_more_button", true);
        lastActionTime = getArguments().getLong("file_page_feed_sequence", -1);
        pendingSignRequest = getArguments().getBoolean("show_options_menu", true);
        isSigned = getArguments().getBoolean("extra_is_transaction_tc", false);
        // The && binds tighter than ||, so this reads isSigned || (actionsDisabled && !editable).
        // With isSigned true the panel is always view-only; with isSigned false it is view-only
        // only when "extra_is_view_only" is set and the page is not editable.
        actionPanel.setViewOnly(isSigned || actionsDisabled && !editable);
        isRecording = getArguments().getBoolean("extra_is_from_transaction_overview", false);

        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", actionsDisabled, isSigned);

        // The presenter can still be null after setup, so the palettes and the view are handed
        // over only when one exists.
        super.setupPresenter();
        if (presenter != null) {
            presenter.onFilesMoved(palette, altPalette);
            presenter.setView(this);
        }

        // An ActionSheetFragment already registered under "action_sheet" with the parent manager
        // is dismissed, so it does not outlive this view.
        Fragment actionSheetFragment = getParentFragmentManager().l0("action_sheet");
        if (actionSheetFragment instanceof ActionSheetFragment) {
            ActionSheetFragment sheet = (ActionSheetFragment) actionSheetFragment;
            sheet.dismiss();
        }

        // Sign state is refreshed only once the pager adapter has loaded.
        pagerAdapter.runAfterLoad(this::refreshSignState);

        // The toolbar becomes the action bar, and the options menu is enabled, only when the host
        // is an AppCompatActivity. Otherwise actionBar stays null.
        FragmentActivity activity = getActivity();
        Toolbar toolbar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.r(true);
                updateTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // The title is expected at toolbar child index 1. If that child is not a TextView, it gets
        // no middle ellipsis, no click handler and no content description.
        View title = toolbar.getChildAt(1);
        if (title instanceof TextView) {
            ((TextView) title).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            title.setOnClickListener(
                    v -> onRefreshClick(v)
            );
            title.setContentDescription("title");
        }
    }

    @Override
    public void showProgress() {
        if (pageContainer != null) {
            pageContainer.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        getPrimaryPage().resetAnnotationMode();
        setAnnotationBarVisible(false);
    }

    @Override
    public void animatePanelIn(View v) {
    }

    @Override
    public void showError(int stringRes, String arg) {
    }

    @Override
    public void showSaveError(int errorCode, String fileName) {

    }

    @Override
    public void showNetworkError(int errorCode, String fileName) {

    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void showOffline() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        // This dialog cannot be cancelled, so it closes only through its dismiss button.
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.unable_to_edit_message));
        builder.setTitle(StringRes.unable_to_edit_title);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.dismiss).toUpperCase(), this);
        builder.setCallback(this);
        builder.setCancelable(false);
        actionSheet = builder.build();
        super.showDialogFragment(actionSheet, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onCameraReady() {
        actionPanel.onCameraReady();
    }

    @Override
    public void setEditable(boolean editable) {

    }

    @Override
    protected void onLoaded() {

    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // A pending entity change lets exactly one back press through: the flag is cleared and
        // false is returned. In every other case the press is consumed (true), and an error or a
        // leave confirmation is shown instead.
        if (entityChanged) {
            entityChanged = false;
            return false;
        }

        if (isSigned) {
            BinderEntity binderEntity = currentBinder;
            if (binderEntity != null && binderEntity.isTypeUser()) {
                showErrorDialog();
            } else {
                showErrorDialog(getString(StringRes.transaction_file_error));
            }
        } else {
            // The leave dialog is built only while activeDialog is null, so repeated presses do
            // not stack dialogs.
            if (activeDialog == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
                builder.setBody(getString(StringRes.leave_page_message));
                builder.setActionButton(getString(StringRes.leave_page_confirm),
                        (dialog, which) -> onDialogDismissed(dialog, which));
                activeDialog = builder.create();
                activeDialog.show();
            }
        }
        return true;
    }

    /**
     * While signing is locked, pending uploads for the current page's file are dropped first. Then
     * the temporary board is deleted and the host activity is finished, so the fragment must still
     * be attached.
     */
    @Override
    public void togglePanel(View v) {
        if (isSigningLocked) {
            EntityBase entity = getCurrentPageEntity();
            if (entity instanceof BinderPage) {
                EntityBase file = ((BinderPage) entity).getFile();
                if (file != null) {
                    FileUploadingMgr.INSTANCE.removeByFileId(file.getId());
                }
            }
        }

        TempBoardHelper.deleteTempBoard();
        getActivity().finish();
    }

    public void openPdfViewer(Document2 document, final String filePath, final String pwd) {
        Bundle params = new Bundle();
        params.putString("PDFPath", filePath);
        params.putString("PDFPwd", pwd);
        if (document != null) {
            params.putString("PDFName", document.getName());
        }

        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz",
                PdfViewerFragment.class.getName());
        intent.putExtra("primary_fragment_args", params);
        // NEW_TASK lets the viewer start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void showTemplates(List<Bot> templates) {
        BinderMemberListHelper.refreshBots(pageActionHelper, templates);
    }

    @Override
    public void onPlayAudio(String filePath) {
        Log.i("PageView", "onPlayAudio(), url={}", filePath);
        // Null or empty paths are ignored. An audio path is still handed to UiUtils.playVideo.
        if (!TextUtils.isEmpty(filePath)) {
            UiUtils.playVideo(ApplicationDelegate.getContext(), Uri.parse(filePath));
        }
    }

    @Override
    public void onPlayVideo(String filePath, String uri) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", filePath, uri);
        if (!TextUtils.isEmpty(filePath)) {
            UiUtils.playMediaUri(ApplicationDelegate.getContext(), Uri.parse(filePath));
        }
    }

    @Override
    public void showUserBinder(UserBinder userBinder) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_created_toast);
    }

    /**
     * This copies the fragment arguments, adds the presenter's signature file and a
     * Parcels-wrapped copy of the current binder, and starts SignatureDeclineFragment for a
     * REQUEST_STAMP_SIGN result. The presenter must be non-null.
     */
    @Override
    public void resetPosition() {
        Bundle params = new Bundle(getArguments());
        params.putParcelable("KEY_SIGN_FILE", presenter.getSignatureFile());

        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(currentBinder);
        params.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));

        UiUtils.startStackActivityForResultFragment(getActivity(),
                this,
                REQUEST_STAMP_SIGN,
                Navigator.getActivityClass(8), SignatureDeclineFragment.class.getName(),
                params);
    }

    @Override
    public void showFileRemoved(EntityBase entity) {
        attachEntityToController(entity);
    }

    /**
     * The dialog content is chosen by tag, and any unknown tag gets null.
     */
    @Override
    public View createDialogView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
            EditText editText = view.findViewById(ViewIds.rename_input);
            editText.setSingleLine();
            Bundle param = dialog.getArguments();
            if (null != param) {
                editText.setText(param.getString("defaultText", ""));
            }
            // The prefilled name is selected so that typing replaces it.
            editText.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_add_todo, null);
            AutoMentionedTextView editText = view.findViewById(ViewIds.text_input);
            editText.setAdapter(pageActionHelper);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionQuery(CharSequence query) {
                    if (pageActionHelper != null) {
                        pageActionHelper.filter(query.toString());
                    }
                }

                @Override
                public void onDropDownShown() {
                    // The member list is queried when the mention dropdown opens; each typed query
                    // only filters it.
                    if (pageActionHelper != null) {
                        BinderMemberListHelper.queryBinderMembers(pageActionHelper);
                    }
                }
            });
            Bundle param = dialog.getArguments();
            if (null != param) {
                editText.setText(param.getString("defaultText", ""));
            }
            // The watcher is attached after the default text is set, so prefilled text does not
            // change the positive button's state. The state is only set on the first edit: enabled
            // when the trimmed text is non-empty, disabled for empty or whitespace-only input.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_enter_password, null);
            EditText editText = view.findViewById(ViewIds.text_input);
            editText.setHint(StringRes.password_hint);
            return view;
        }
        return null;
    }

    @Override
    public void showSigning() {
        UiUtils.showLongToast(getActivity(), StringRes.signing_toast);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ElementType2 toolType) {
        actionPanel.setShapeDrawTool(toolType);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void saveState() {
        if (getPrimaryPage() != null) {
            getPrimaryPage().clearAnnotationTool(true);
        }
    }

    @Override
    public void showPageRenamed(BinderPage page, String oldTitle, String newTitle) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        WebNoteFragment.startUpdateWebNote(getActivity(), this, 102, PageHelper.getDisplayName(getCurrentPageEntity()), newTitle, binderPageVO);
    }

    @Override
    public void setLocked(boolean locked) {

    }

    @Override
    public void onPanelOpened(View v) {

    }

    @Override
    public void showColorPicker() {

    }

    @Override
    public void onPanelClosed() {

    }

    @Override
    public void onFlagChanged(boolean flagged) {

    }

    /**
     * itemId is passed on as the camera facing. The fullscreen camera is stopped before the
     * floating one starts.
     */
    @Override
    public void onPanelItemClicked(View v, int itemId) {
        Log.i("PageView", "onCameraMinimized: facing={}", itemId);
        stopFullscreenCamera(true);
        startFloatingCamera(itemId);
    }

    @Override
    public void onDialogShown(AlertDialogFragment dialog) {

    }

    /**
     * width is used as the key into actionPanel.toolModes.
     */
    @Override
    public void setWidth(int width) {
        if (getPrimaryPage() != null) {
            getPrimaryPage().setAnnotationToolMode(
                    actionPanel.toolModes.get(width));
        }
    }

    /**
     * Undo is refused, with a message, whenever a meeting is in progress.
     */
    @Override
    public boolean canUndo() {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringById(StringRes.meeting_in_progress), null);
            return false;
        }
        return true;
    }

    @Override
    public void showUserBinderUpdated(UserBinder userBinder) {
        notifyChatBinder(userBinder, true);
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_updated_toast);
    }

    @Override
    public void onCameraClosed() {
        actionPanel.onCameraClosed();
    }

    @Override
    public void showPageList(List<BoardUser> users) {
        BinderMemberListHelper.refreshBinderMembers(pageActionHelper, users);
    }

    @Override
    public void hideMenu() {
        // Anonymous boards broadcast an exit before the panel detaches. currentBinder must be
        // non-null.
        if (currentBinder.isAnonymousBoard()) {
            Intent intent = new Intent(BroadcastActions.ACTION_ANONYMOUS_EXIT);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        onPanelDetached(null);
    }

    @Override
    public void showPanelDelayed(View view) {

    }

    @Override
    public void selectPanel(View v) {

    }

    @Override
    public void onElementsChanged(List<Element2> deleteList) {

    }

    @Override
    public void onSvgElementUpdated(SvgElement2 element) {
        // Only sign-field elements change the member selection.
        if (SignFieldKeys.isSignField(element.getElementKey())) {
            if (pageAdapter != null) {
                pageAdapter.selectMemberById(element);
            }
        }
    }

    @Override
    public void onElementUpdated(Element2 element) {
        if (pageAdapter != null) {
            pageAdapter.refreshSilently();
        }
    }

    @Override
    public void refresh() {
        presenter.finishSigning();
    }

    /**
     * This clears every shared drawing state held by AppContext: tool type 0, selection, copied
     * element, stamp and signature images, eraser and text modes.
     */
    protected void resetDrawingSettings() {
        // Reset drawing settings
        if (AppContext.getInstance().getToolType() != 0) {
            AppContext.getInstance().setToolType(0);
        }
        AppContext.getInstance().setSelectedElement(null);
        AppContext.getInstance().setCopiedElement(null);
        AppContext.getInstance().setStampImage(null);
        AppContext.getInstance().setSignatureImage(null);
        AppContext.getInstance().setEraserMode(false);
        AppContext.getInstance().setTextMode(false);
    }

    @Override
    public void onBinderLoadFailed(String entityId, Folder folder, Document2 document, boolean isFileExist) {
        // The sign menu is re-enabled first. The title and message then depend on whether the file
        // already exists, and confirming retries through onSendConfirmed with the same arguments.
        setSignMenuEnabled(true);

        String title = isFileExist ? ApplicationDelegate.getStringById(StringRes.file_exists_title)
                : ApplicationDelegate.getStringById(StringRes.save_file_title);

        String message = isFileExist ? ApplicationDelegate.getStringById(StringRes.file_exists_message)
                : ApplicationDelegate.getStringById(StringRes.save_file_message);

        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(title)
                .setBody(message)
                .setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(StringRes.confirm_save, (dialog, which) -> onSendConfirmed(entityId, folder, document, dialog, which));
        builder.display();
    }

    protected void createBinder(Document2 document) {
        presenter.createBinder(getContentLibraryDstBinderId(), getBinderFolder(), document);
    }

    @Override
    public boolean canRedo() {
        EntityBase entity = getCurrentPageEntity();
        // Only a BinderPage whose page type is 60 allows redo.
        return entity instanceof BinderPage &&
                ((BinderPage) entity).getPageType() == 60;
    }

    /**
     * The pager advances only when a later page exists. With 3 pages and the current item at 2, 2
     * < 3 - 1 fails, so only the error is logged. The current page's onPageSelected runs before
     * the index changes.
     */
    @Override
    public void redo() {
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryPage().onPageSelected();

            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    @Override
    public void onPageZoomed(Position pos, float scaleX, float scaleY) {
        if (presenter != null) {
            // This builds a minimal page that carries only the binder object id and the current
            // page id for the presenter.
            BinderPage page = new BinderPage();
            page.setObjectId(currentBinder.getObjectId());
            page.setId(getCurrentPageEntity().getId());

            presenter.onPageZoomed(page, pos, scaleX, scaleY);
        }
    }

    /**
     * The meeting check blocks only when a meeting is in progress and audio is being presented;
     * either condition alone lets the clip sheet open. A detached fragment returns silently.
     */
    @Override
    public void undo() {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.getInstance().isAudioPresenting()) {
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getStringById(StringRes.meeting_in_progress), null);
                return;
            }
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ClipOptionsSheet.show(activity, REQUEST_CLIP_DETAIL,
                rst -> onClipClick(rst));
    }

    @Override
    public void showBinderRenamed(Document2 document, String filePath, String pwd) {
        Log.v("PageView", "validatePdfPwd(), path = {}", filePath);
        if (!TextUtils.isEmpty(filePath)) {
            int ret = permissionHelper.checkPassword(filePath, pwd);
            Log.v("PageView", "validatePdfPwd(), ret = {}", ret);
            // A result of 0 from checkPassword opens the PDF viewer after the helper is closed.
            // Any other value shows the binder details instead. An empty path does nothing.
            if (ret == 0) {
                permissionHelper.close();
                openPdfViewer(document, filePath, pwd);
            } else {
                showBinderDetails(document);
            }
        }
    }

    public boolean switchToAnnotationTray2(boolean force) {
        Log.d("PageView", "switchToAnnotationTray(), force={}", force);
        if (actionPanel == null) {
            return false;
        }

        // This returns true whenever the switch is forced or the tools panel is showing, even when
        // the primary page is not ready yet. In that case the switch is retried on the main
        // handler after the current message.
        if (force || actionPanel.isToolsPanelVisible()) {
            if (getPrimaryPage() != null) {
                // The primary item is cast to PageFragment, so the pager must only hold
                // PageFragment instances here.
                PageFragment pageFragment = (PageFragment) pagerAdapter.getPrimaryItem();
                pageFragment.onPageExited();

                // make sure the tool panel is visible
                actionPanel.showToolsPanel();
                // set annotation mode
                actionPanel.enterAnnotationMode();
            } else {
                Log.i("PageView", "Primary item is null");
                mainHandler.post(() -> retrySwitchToAnnotationTray());
            }

            return true;
        }

        return false;
    }

    @Override
    public void onStampSelected(SignatureHelper signatureHelper) {
        // The helper is kept so the stamp result can be applied when the launched activity
        // returns. resultLauncher must already be registered.
        this.signatureHelper = signatureHelper;
        Intent intent = new Intent(requireContext(), StampActivity.class);
        resultLauncher.launch(intent);
    }
}
