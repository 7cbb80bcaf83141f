package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.ApplicationDelegate;
import app.camera.CameraController;
import capture.CameraSession;
import core.AppContext;
import core.TextTagData;
import dialog.AlertDialogBuilder;
import app.files.AttachmentProvider;
import app.flags.listener.FlagListener;
import app.mention.MentionSuggestionAdapter;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import app.pager.PagerView;
import app.pager.VisibilityListener;
import permission.PermissionHelper;
import app.resources.ColorIds;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.share.ShareManager;
import app.signature.MemberAdapter;
import app.signature.TextSignatureFragment;
import theme.ThemeColors;
import app.ui2.ActionTextView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Hosts the pager of binder pages and takes the callbacks for annotation tools, camera and
 * floating-window capture, flags, page layers and member selection. It routes confirmed dialogs to
 * the presenter and drives the signing flow.
 */
public class PageViewFragment extends PageViewBase implements AnnotationToolbarCallbacks, VisibilityListener, PagerView,
        MemberAdapter.OnMemberSelectedListener, CameraController.CameraListener, FloatingWindowService.OnCameraButtonClickListener, FlagListener, PageLayer.Callback {
    private static final String TAG = "PageView";
    private static final int REQUEST_PERMISSION_ANY = 20160;
    /**
     * Delay in milliseconds before folder pages are expanded after a page change.
     */
    private static final long EVENT_DELAY = 300;

    private ObjectRef currentEntity;
    protected MenuItem signMenuItem;
    protected MenuItem cameraMenuItem;
    PagerPresenter presenter;
    protected MemberAdapter pageAdapter;
    protected PageDetailActionPanel actionPanel;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Posts
     * through it run after the current message finishes.
     */
    private final Handler mainHandler = new Handler();
    private boolean actionActive = false;
    private boolean entityChanged = false;
    private ServiceConnection serviceConnection;
    private int pageCount = 0;
    private boolean actionsDisabled = false;
    private boolean cameraActive = false;
    private boolean pendingSignRequest;
    private Button mandatoryReadButton;
    private AlertDialogFragment actionSheet;
    private boolean dragging;
    private CameraController pageEventHandler;
    private CameraSession cameraSession;
    private View dragSourceView;

    private MentionSuggestionAdapter pageActionHelper;
    private EmojiconAutoMentionedTextView mentionInput;
    private View bottomBarView;
    private androidx.appcompat.app.c_2 activeDialog;

    private PermissionHelper permissionHelper;
    private String signFileKey;

    /**
     * A content library always takes precedence. It gets a custom action view and returns before
     * the binder type is checked. Binder types other than 1, 2 and 4 leave both menu items as they
     * are.
     */
    protected void updateSignMenu(boolean enabled) {
        if (binderEntity.isContentLibrary()) {
            if (actionPanel != null) {
                actionPanel.hideDefaultActions();
            }
            if (cameraMenuItem != null) {
                cameraMenuItem.setVisible(false);
            }
            if (signMenuItem != null) {
                signMenuItem.setVisible(true);
                Context context = requireContext();
                ActionTextView actionTextView = new ActionTextView(context);
                actionTextView.setText(getString(StringRes.content_library_action));
                actionTextView.setOnClickListener(this::onMenuClick);
                actionTextView.setEnabled(enabled);
                signMenuItem.setActionView(actionTextView);
            }
            return;
        }
        switch (AppContext.getInstance().getBinderType()) {
            case 1:
            case 4:
                if (cameraMenuItem != null) {
                    cameraMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                }
                // For types 1 and 4, only the title colour reflects `enabled`. The menu item's own
                // enabled state is not changed here.
                String inviteTxt = ApplicationDelegate.getStringById(StringRes.sign_menu_title);
                SpannableString ss1 = new SpannableString(inviteTxt);
                int enableColor = enabled ? ThemeColors.getColor(requireContext(), ColorIds.enabled_color, 0) :
                        ThemeColors.getColor(requireContext(), ColorIds.disabled_color, 0);
                ForegroundColorSpan textSpan = new ForegroundColorSpan(enableColor);
                // The colour span covers the whole title, from index 0 to its length.
                ss1.setSpan(textSpan, 0, ss1.length(), 0);
                if (signMenuItem != null) {
                    signMenuItem.setTitle(ss1);
                }
                break;

            case 2:
                if (cameraMenuItem != null) {
                    cameraMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                    // Type 2 sets the enabled state as well as the title colour.
                    signMenuItem.setEnabled(enabled);
                    String inviteTxtE = ApplicationDelegate.getStringById(StringRes.event_menu_title);
                    SpannableString ss2 = new SpannableString(inviteTxtE);
                    int enableColorE = enabled ? ThemeColors.getColor(requireContext(), ColorIds.enabled_color, 0) :
                            ThemeColors.getColor(requireContext(), ColorIds.disabled_color, 0);
                    ForegroundColorSpan textSpanE = new ForegroundColorSpan(enableColorE);
                    ss2.setSpan(textSpanE, 0, ss2.length(), 0);
                    signMenuItem.setTitle(ss2);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onEventAction(String startTime, String endTime, String timeZone, long offset, String eventId, String signFileId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The granted request code is passed on to showMessage together with the start and end
        // times.
        PermissionUtil.request(activity, REQUEST_PERMISSION_ANY, requestCode -> showMessage(startTime, endTime, requestCode));
    }

    @Override
    public void hidePanels() {
        checkButtons(getCurrentPage());
        pageEventHandler.stop();
    }

    @Override
    public void showSignDialog() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onPageStart();
        }
    }

    protected BinderEntity resolveBinder() {
        BinderEntity binder = binderEntity;
        Bundle bundle = getArguments();
        // A workflow binder id in the arguments replaces the fragment's own binder.
        if (bundle != null && bundle.containsKey("workflow_binder_id")) {
            binder = new BinderEntity(bundle.getString("workflow_binder_id", ""));
        }
        // When editing an e-sign outside a user binder, use the original org binder
        if (!binder.isTypeUser() && getArguments().getBoolean("e_sign_is_edit", false)) {
            String orgBinderId = getArguments().getString("edit_org_binder_id");
            // The adapter receives the org binder id even when it is empty or null. The binder
            // itself is replaced only for a non-empty id.
            pageAdapter.setBinderId(orgBinderId);
            if (!TextUtils.isEmpty(orgBinderId)) {
                binder = new BinderEntity(orgBinderId);
            }
        }
        return binder;
    }

    @Override
    public void setSigningEnabled(boolean enabled) {
        Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", enabled);
        refreshPageProgress();
    }

    @Override
    public void onCaptureStarted() {
        AndroidUtils.keepScreenOn(true, getActivity());
        if (actionPanel != null) {
            actionPanel.onRecordingStarted();
        }
        currentEntity = getCurrentPage();
    }

    @Override
    public void clearSelection() {
        onPanelDetached(null);
    }

    @Override
    public void setMode(int mode) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
        } else {
            pageFragment.onPageExited();
            // `mode` indexes the panel's tool mode list. The page is exited before the new tool
            // mode is applied.
            pageFragment.setAnnotationToolMode(actionPanel.toolModes.get(mode));
        }
    }

    @Override
    public void dismissPanel(View view) {
        // Both guards return before the screen is kept on. The record permission is checked first,
        // then an active meet that is sharing.
        if (!isRecordAllowed()) {
            UiUtils.showError(getActivity(), ApplicationDelegate.getFormattedString(StringRes.record_not_allowed, getBinderName()));
            return;
        }
        if (LiveMeetManager.hasActiveMeet() && LiveMeetManager.getInstance().isSharing()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.meet_in_progress), null);
            return;
        }
        AndroidUtils.keepScreenOn(true, getActivity());
        // The record service is bound only while an action is active. Screen recording starts in
        // either case.
        if (actionActive) {
            Intent floatService = new Intent(getContext(), RecordService.class);
            getContext().bindService(floatService, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startScreenRecording();
    }

    @Override
    public void showToolbar() {
        if (presenter != null) {
            ObjectRef entity = getCurrentPage();
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (canAccessEntity(page)) {
                    presenter.onPageDeleted(page);
                } else {
                    showOffline();
                }
            }
        }
    }

    @Override
    public void showLoading() {
        updateTitleFor(getCurrentPage());
    }


    @Override
    public void resetTools() {
        pageEventHandler.switchCamera();
    }

    @Override
    public void onDialogConfirmed(AlertDialogFragment dialog) {
        super.onDialogConfirmed(dialog);
        // The dialog tag selects the handler. Each dialog stores its target as a Parcels-wrapped
        // VO under "entity". Only the item id and object id are copied into the rebuilt entity.
        final String tag = dialog.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            if (arguments != null) {
                Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                if (objectRef instanceof BinderPageVO) {
                    BinderPage page = new BinderPage();
                    BinderPageVO pageVo = (BinderPageVO) objectRef;
                    page.setId(pageVo.getItemId());
                    page.setObjectId(pageVo.getObjectId());
                    if (presenter != null) {
                        presenter.onPageMoved(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.rename_edit_text);
            UiUtils.hideKeyboard(getActivity(), editText);
            String newName = editText.getText().toString();
            // A blank or whitespace-only name is ignored, and the dialog closes with nothing sent.
            if (newName.trim().length() > 0) {
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                    if (objectRef instanceof BinderPageVO) {
                        BinderPage page = new BinderPage();
                        BinderPageVO pageVo = (BinderPageVO) objectRef;
                        page.setId(pageVo.getItemId());
                        page.setObjectId(pageVo.getObjectId());
                        if (presenter != null) {
                            presenter.onPageRotated(page, newName);
                        }
                    } else if (objectRef instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        BinderFileVO fileVo = (BinderFileVO) objectRef;
                        file.setId(fileVo.getItemId());
                        file.setObjectId(fileVo.getObjectId());
                        // Sign files are converted so that the presenter receives a SignatureFile.
                        if (fileVo.isSignFile()) {
                            file = file.createSignatureFile();
                        }
                        if (presenter != null) {
                            presenter.onBinderUpdated(file, newName);
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.input_edit_text);
            UiUtils.hideKeyboard(getActivity(), editText);
            String content = editText.getText().toString();
            // Blank content is ignored. File targets and page targets go to different presenter
            // calls.
            if (content.trim().length() > 0) {
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                    if (objectRef instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        BinderFileVO fileVo = (BinderFileVO) objectRef;
                        file.setId(fileVo.getItemId());
                        file.setObjectId(fileVo.getObjectId());
                        if (presenter != null) {
                            presenter.onPagesImported(content, null, file);
                        }
                    } else if (objectRef instanceof BinderPageVO) {
                        BinderPage page = new BinderPage();
                        BinderPageVO pageVo = (BinderPageVO) objectRef;
                        page.setId(pageVo.getItemId());
                        page.setObjectId(pageVo.getObjectId());
                        if (presenter != null) {
                            presenter.addPages(content, null, page);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.input_edit_text);
            UiUtils.hideKeyboard(getActivity(), editText);
            String password = editText.getText().toString();
            Bundle arguments = dialog.getArguments();
            Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
            // `file` is null when the stored entity is not a BinderFileVO.
            BinderFile file = objectRef instanceof BinderFileVO ? ((BinderFileVO) objectRef).toBinderFile() : null;
            // An empty password reopens the password dialog for the same file.
            if (!TextUtils.isEmpty(password)) {
                if (presenter != null) {
                    presenter.onBinderRenamed(file, password);
                }
            } else {
                showPasswordDialog(file);
            }
        } else if ("rearrange_pages_dlg".equals(tag)) {
            performRearrange();
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);

        // The mention input is hidden before any page-dependent state is refreshed.
        hideMentionInput();

        updateActions();

        ObjectRef curEntity = null;
        if (pagerAdapter != null) {
            Log.i(TAG, "onPageSelected: count={}", pagerAdapter.getCount());
            curEntity = pagerAdapter.getPage(position);
            // A missing entity, or a whole file rather than a page, shows the empty state. Any
            // other entity hides a visible overlay instead.
            if (curEntity == null || curEntity instanceof BinderFile) {
                showEmptyState();
            } else {
                if (isOverlayVisible()) {
                    animatePanelOut(null);
                }
            }
            updateTitleFor(curEntity);
            checkButtons(curEntity);
        }
        if (actionPanel != null) {
            // hide or show record button
            if (AppContext.getInstance().getBinderType() != 3) {
                actionPanel.updateRecordButton(!binderEntity.isSr() && canRecord());
            }
            // Runs after the update above, so an ACD binder always ends with the record button
            // visible.
            if (binderEntity.isAcd()) {
                actionPanel.setRecordButtonVisible(true);
            }
        }

        PageDetailActionPanel pnlAction = actionPanel;
        if (pnlAction != null) {
            if (!pnlAction.hasDetailView()) {
                int total = 0;
                int current = 0;
                if (curEntity instanceof BinderPage) {
                    BinderPage binderPage = (BinderPage) curEntity;
                    // Page type 1 counts as a single page, and its pagination is hidden.
                    if (binderPage.getPageType() == 1) {
                        pnlAction.setPaginationVisible(false);
                        total = 1;
                        current = 1;
                    } else {
                        BinderFile pageFile = binderPage.getFile();
                        if (pageFile != null) {
                            total = pageFile.getPageCount();
                            // The total comes from the file and the position from the adapter. For
                            // example, the third page of a 5-page file yields current 3 and total
                            // 5. The indicator then allows navigation because the total is not 1.
                            current = pagerAdapter.getPageNumber(curEntity);
                        } else {
                            total = 1;
                            current = 1;
                        }
                        pnlAction.setPaginationVisible(true);
                    }
                    // A pending signature file takes precedence over the selected entity.
                    if (presenter != null && presenter.getSignatureFile() != null) {
                        presenter.onFileUpdated(presenter.getSignatureFile());
                    } else if (presenter != null) {
                        presenter.onFileUpdated(curEntity);
                    }
                } else {
                    pnlAction.setPaginationVisible(false);
                    if (presenter != null) {
                        presenter.onFileUpdated(curEntity);
                    }
                    total = 1;
                    current = 1;
                }
                // A file reporting 0 pages leaves total at 0, so no indicator text is shown.
                if (total != 0) {
                    String pageText = getString(StringRes.page_indicator_format, current, total);
                    pnlAction.showPaginationText(pageText, total != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        // afterPageSelected runs once this call returns. Folder expansion waits EVENT_DELAY, which
        // is 300 ms.
        mainHandler.post(this::afterPageSelected);
        viewPager.postDelayed(() -> expandFolderPages(position), EVENT_DELAY);
        if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();
            // Passes the number of pages after the current one. For example, count 10 at position
            // 7 gives 2, and the last page gives 0.
            updateMandatoryRead(count - 1 - position);
        }
    }

    protected void startSignNow(SignatureFile signatureFile) {
        applyTopMargin();
        // Signing state and style are applied before the save request, so the UI is already in
        // signing mode while it is pending.
        setSigning(true);
        configureSignatureStyle();

        presenter.saveSignature(signatureFile, new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                Log.i(TAG, "startSignNow: success");
                // The activity is checked again in onSigned, because that runs in a later message
                // after the fragment may have been detached.
                if (getActivity() == null) {
                    return;
                }
                applySignatureFile(signatureFile);
                mainHandler.post(() -> onSigned(signatureFile));
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the error is only logged.
                Log.e(TAG, "startSignNow: errorCode={}, message={}", errorCode, message);
            }

            private void onSigned(SignatureFile signatureFile) {
                if (getActivity() == null) {
                    return;
                }
                updatePages(true, signatureFile);
                getPrimaryFragment().setAnnotationEditMode(true);
                updateSignMenu(true);
                updatePageIndicator();
                updateTitle(ApplicationDelegate.getStringById(StringRes.sign_done));
                actionPanel.hideFlipper();
            }
        });
    }

    @Override
    public void hideLoading() {
        checkButtons(getCurrentPage());
    }

    @Override
    public boolean isToolbarVisible() {
        return PageHelper.isStandaloneWeb(getCurrentPage());
    }

    @Override
    public void showSignatureSaved(SignatureFile file) {
        // With no sign file key, or for a content library, signing completes directly. Otherwise
        // it proceeds only when the file's object is a user binder, and an error dialog is shown
        // for any other binder.
        if (TextUtils.isEmpty(signFileKey) || binderEntity.isContentLibrary()) {
            completeSign();
            return;
        }
        if (new BinderEntity(file.getObjectId()).isTypeUser()) {
            proceedToSign();
        } else {
            showErrorDialog(getString(StringRes.sign_error));
        }
    }

    @Override
    public void showRetry() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.retry_title)
                .setMessage(StringRes.retry_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.positive_button, this::onCancelSign)
                .show();
    }

    public void initMentionInput() {
        dragSourceView = (View) rootView.findViewById(ViewIds.drag_source);
        // initialize the auto mention view.
        this.mentionInput = rootView.findViewById(ViewIds.mention_input);
        mentionInput.setOnFocusChangeListener(this::adjustSoftInputMode);
        mentionInput.setOnEditorActionListener(this::onTextEditorAction);

        // attach the suggestion adapter only when the presenter is not loading
        if (presenter == null || !presenter.isLoading()) {
            mentionInput.setAdapter(pageActionHelper);
        }

        mentionInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMentionTriggered() {
                // Typing the mention trigger loads binder members into the adapter. Later text
                // changes only filter that list.
                if (pageActionHelper != null) {
                    BinderMemberListHelper.queryBinderMembers(pageActionHelper);
                }
            }

            @Override
            public void onFilterTextChanged(CharSequence filter) {
                if (pageActionHelper != null) {
                    pageActionHelper.filter(filter.toString());
                }
            }
        });
    }

    @Override
    public void dismissDialog() {
        Toast.makeText(getContext(), StringRes.toast_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateTagPosition(float x, float y) {
        if (null != mentionInput) {
            // The input's tag must already hold a Bundle. The position is written into that Bundle
            // and set back as the tag.
            Bundle bundle = (Bundle) mentionInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            mentionInput.setTag(bundle);
        }
    }

    @Override
    public void showRename(BinderPage page, String oldName, String newName) {
        if (presenter != null) {
            presenter.onPageUpdated(page, oldName, true, newName);
        }
    }

    @Override
    public void showBinderCreated(BinderFile file, String entityType, String binderName, String allComments) {
        // Sharing runs only when checkName returns false. The presenter is cast to
        // AttachmentProvider, so it must implement that interface.
        if (presenter != null && !presenter.checkName(entityType, binderName, allComments)) {
            // The shared ShareManager is released first, so no session, activity or item from an
            // earlier share carries over.
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(file);
            if (file instanceof SignatureFile) {
                // Signature files always pass false for replies. Other files ask BinderFileUtil
                // whether replies exist.
                ShareManager.getInstance().showShareOptions(true, false, entityType, 2);
                return;
            }
            ShareManager.getInstance().showShareOptions(true, BinderFileUtil.hasReplies((AttachmentProvider) presenter, file), entityType, 3);
        }
    }

    @Override
    public void onCaptureStopped() {
        if (presenter != null) {
            // The loading flag is cleared before the screen-on flag is released.
            presenter.setLoading(false);
        }
        AndroidUtils.keepScreenOn(false, getActivity());
        Toast.makeText(getContext(), StringRes.capture_stopped, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSignatureCreated(SignatureFile file) {
        BinderObjectVO objectVO = new BinderObjectVO();
        objectVO.copyFrom(new BinderEntity(file.getObjectId()));
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(file);
        Bundle argument = new Bundle();
        argument.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
        argument.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        // key_sign_now makes the opened text signature screen start signing. The current panel is
        // detached afterwards.
        argument.putBoolean("key_sign_now", true);
        UiUtils.showFragment(requireActivity(), Navigator.getActivityClass(8), TextSignatureFragment.class.getName(), argument, TextSignatureFragment.class.getSimpleName());
        onPanelDetached(null);
    }

    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullscreenCamera(false);
    }

    @Override
    public void onTextTagPlaced(TextTagData tag, float x, float y) {
        super.onTextTagPlaced(tag, x, y);
        actionPanel.onTagPlaced();
    }

    public void beginSign(SignatureFile signatureFile) {
        // Returns silently when offline. Unlike startSignNow, nothing is saved through the
        // presenter here. The same signing setup is applied, and onSignatureSaved is posted.
        if (!AndroidUtils.isNetworkConnected(getContext()))
            return;
        applyTopMargin();
        setSigning(true);
        configureSignatureStyle();
        applySignatureFile(signatureFile);
        mainHandler.post(() -> onSignatureSaved(signatureFile));
    }

    @Override
    public void showSignatureFile(SignatureFile file, String entityType) {
        getPrimaryFragment().onPageSelected();
        startActivity(ESignActivity.newIntentWithType(requireContext(), binderEntity.getObjectId(), presenter.getSignatureFile(), 4));
    }

}
