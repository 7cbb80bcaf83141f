package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.annotation.AnnotationToolsFragment;
import app.ApplicationDelegate;
import app.BroadcastActions;
import app.camera.CameraController;
import capture.CameraSession;
import clip.ClipCreateFragment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.MeetCameraHost;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.SignHelper;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;
import core.AppContext;
import dialog.AlertDialogBuilder;
import app.feed.model.ActionResult;
import app.flags.FlagManager;
import app.flags.listener.FlagListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.parceler.Parcels;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import pager.PagerView;
import app.pager.VisibilityListener;
import recorder.ScreenRecorder;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import resources.StringRes;
import app.resources.ViewIds;
import selection.SelectionState;
import app.chat.settings.ChatConfig;
import app.signature.MemberAdapter;
import theme.ThemeColors;
import time.DateFormatter;

public class PageViewFragment extends PageViewBase
        implements AnnotationToolbarCallbacks, VisibilityListener, PagerView, MemberAdapter.OnMemberSelectedListener, CameraController.CameraListener, FloatingWindowService.OnCameraButtonClickListener, FlagListener, PageLayer.Callback {
    private static final String TAG = "PageView";

    /**
     * Size limit in megabytes; it is formatted as "%dMB" in the warnings and clip message.
     */
    private static final long CAMERA_MAX_SIZE = 500L;

    // keys
    private static final String KEY_ENTITY = "entity";

    private final Handler mainHandler = new Handler();
    protected MemberAdapter pageAdapter;
    // ui component
    protected LinearLayout pageContainer;
    protected PageDetailActionPanel actionPanel;
    private boolean actionActive = false;
    private int pageCount = 0;
    protected MenuItem cameraMenuItem;
    private boolean cameraStarted = false;
    private EntityBase currentEntity;
    private boolean actionsDisabled = false;

    PagerPresenter presenter;
    private ChatConfig annotationConfig;
    private BinderInviteViewModel fileLimitChecker;

    private boolean isViewMode = true;
    private boolean isSigned = false;
    private PingUserAlertsManager pageSelection;
    private View dimView;
    private TextView mandatoryReadHint;
    private Button mandatoryReadButton;
    private ConstraintLayout contentLayout;
    private AlertDialog confirmDialog;
    private PopupWindow popupWindow;
    private CameraSession cameraSession;
    private long lastActionTime = -1;
    private AlertDialogFragment actionSheet;
    private CameraController pageEventHandler;
    private int cameraId;
    private boolean dragging;
    /**
     * file saved callback
     */
    @Override
    public void onFileSaved(String path, long startTime) {
        // Releases the orientation lock first, so it is undone even when the path is empty or
        // reading metadata fails.
        AndroidUtils.lockOrientation(false, getActivity());

        if (!TextUtils.isEmpty(path)) {
            long duration = 0L;
            int videoWidth = 0;
            int videoHeight = 0;
            /* calculate duration */
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The descriptor is only needed while setDataSource runs; the stream is closed
                // right after.
                try (FileInputStream inputStream = new FileInputStream(path)) {
                    retriever.setDataSource(inputStream.getFD());
                }

                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);


                // extractMetadata may return null, which the parse methods reject with
                // NumberFormatException. Values are parsed in order, so a failure keeps the ones
                // already parsed and leaves the rest at 0.
                try {
                    duration = Long.parseLong(dur);
                    videoWidth = Integer.parseInt(width);
                    videoHeight = Integer.parseInt(height);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }

            } catch (Throwable t) {
                Log.e(TAG, "onRecordStopped() - ", t);

                UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.record_failed);

                return;
            } finally {
                // Runs before the early return too. close() exists only from API 29 (Q); older
                // releases use release().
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
            Bundle args = new Bundle();

            args.putLong("startTime", startTime);
            args.putLong("duration", duration);
            // The clip name is the formatted date, as MM-dd-yyyy, plus ".mp4".
            String timeString = ApplicationDelegate.getStringWithArgs(StringRes.clip_name_format,
                    DateFormatter.format(System.currentTimeMillis(), "MM-dd-yyyy"));
            args.putString("recordName", timeString + ".mp4");
            args.putString("path", path);
            args.putInt("video_width", videoWidth);
            args.putInt("video_height", videoHeight);

            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binder.getId());
            args.putParcelable(KEY_ENTITY, Parcels.wrap(entityVO));

            // Falls back to the application context when the fragment is already detached, so the
            // clip editor still opens.
            Context context = getActivity();
            if (context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // Only pages and files are passed on, under separate keys; any other entity adds
            // nothing.
            if (currentEntity != null) {
                if (currentEntity instanceof BinderPage) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom(((BinderPage) currentEntity));
                    args.putParcelable("BinderPageVO", Parcels.wrap(binderPageVO));
                } else if (currentEntity instanceof Document2) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((Document2) currentEntity);
                    args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                }
            }

            if (pageCount == 1) {
                args.putString("message", ApplicationDelegate.getStringWithArgs(StringRes.clip_size_limit_message,
                        String.format("%dMB", CAMERA_MAX_SIZE)));
            }

            if (getFolderParcel() != null)
                args.putParcelable("folder", getFolderParcel());

            args.putBoolean("Show_Share", presenter != null && presenter.canShare());

            UiUtils.startFragmentActivity(context,
                    Navigator.getActivityClass(8), ClipCreateFragment.class, args);

        }

        // Reached when the path is empty too, so the progress indicator is always cleared on this
        // path.
        hideProgress();
        if (isBinderClip())
            getActivity().finish();
    }

    @Override
    public void showFailure(int errorCode, String errorMessage) {
        // The error code and message are not used; every failure offers the web editor instead.
        AlertDialogFragment.Builder builder =
                new AlertDialogFragment.Builder(getActivity());
        final int positiveButtonId = StringRes.open_in_web_editor;
        String msg = getResources().getString(StringRes.open_in_web_editor_message);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveButtonId, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    public void exitPageView() {
        onPanelDetached(null);
        setToolbarVisible(false);
    }

    @Override
    public void onCameraModeChanged(boolean useFrontCamera) {
        // useFrontCamera is not read; camera mode is forced on only in app mode 1 or for a content
        // library binder.
        if (AppContext.getInstance().getAppMode() == 1) {
            setCameraMode(true);
        } else if (binder.isContentLibrary()) {
            setCameraMode(true);
        }
    }

    @Override
    public void onPanelAttached(View panel) {

        // init button visibility
        pageCount = 0;
        checkButtons(getSelectedEntity());
        setRecording(false);
    }

    public void checkAndSave() {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        // Pending edits on an editable page are saved first; signing starts only when that save
        // succeeds, and an error just closes the progress and dialog.
        if (getPrimaryFragment().isPageEditable()) {
            showProgress();
            getPrimaryFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError(int i, String s) {
                    hideProgress();
                    dismissDialog();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    startCreateSign();
                }
            });
        } else {
            startCreateSign();
        }
    }

    @Override
    public void onCameraButtonClick(View view, int type) {
        stopFloatingCamera();
        startCameraCapture(type);
    }

    public void doneSelectedElement(final View view) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        // Same order as checkAndSave: save an editable page before confirming the sign element,
        // and stop on error.
        if (getPrimaryFragment().isPageEditable()) {
            showProgress();
            getPrimaryFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}", i, s);
                    hideProgress();
                    dismissDialog();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    onSignConfirmAction(view, false, false, null);
                }
            });
        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    @Override
    public void showSelection(List<String> allSelectedUserIds, List<BoardUser> selectedUsers) {
        // Created lazily and reused, so it keeps the dimView it was given on first use.
        if (pageSelection == null)
            pageSelection = new PingUserAlertsManager(getActivity(), dimView);
        if(binder != null) {
            pageSelection.checkIfNeedShowAlert(binder.getUserBoard(), allSelectedUserIds, selectedUsers, user -> {
                checkUploadLimit(selectedUsers, user);
            }, false);
        }
    }

    public void showPopupWindow() {
        // Without a signature flow that includes a signing request for this user, the page view is
        // left instead of showing the popup.
        boolean showCallback = binder.isSignatureFlow() && hasSelfSignRequest();
        if (!showCallback) {
            onPanelDetached(null);
            PageFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                pageFragment.setModeDefault();
            }
            setToolbarVisible(false);
        } else {
            popupWindow = AndroidUtils.showPopupMenu(getActivity(), this);
            if (null != popupWindow) {
                popupWindow.showAtLocation(rootView.findViewById(ViewIds.popup_anchor),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    @Override
    public void onPanelDetached(View panel) {
        resetDrawingSettings();
        // Always finishes the host activity, so callers should not expect the fragment to stay
        // usable afterwards.
        getActivity().finish();
    }

    @Override
    public void bindPanel(View panel) {
        ScreenRecorder.getInstance().start();
    }

    @Override
    public void showSignatureResult(SignatureFile sign, boolean shouldNotify) {
        if (pageContainer != null)
            pageContainer.setVisibility(View.GONE);
        hideSignatureOverlay();

        PageFragment fragment = getPrimaryFragment();
        if (fragment == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            fragment.clearAnnotationTool(false);
        }

        // ACD and signature-flow binders report the result and leave the page view; other binders
        // open the signed file and keep this view.
        if (binder.isAcd()) {
            jv.c_2.c().j(new ActionResult(217));
            onPanelDetached(null);
        } else if (binder.isSignatureFlow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_SIGN_FILE_UPDATED);
            s0.a_2.b(getContext()).d(intent);
            onPanelDetached(null);
        } else {
            Navigator.navigateToSignFile(getContext(), binder, sign, false);
            // Posted so the adapter is reattached after the current call and the navigation it
            // starts have returned.
            mainHandler.post(this::reattachAdapter);
        }
    }


    @Override
    public void expandToolbar() {
        if (actionPanel != null) {
            actionPanel.dismissOverlay();
        }

        if (presenter != null) {
            presenter.setLoading(false);
        }

        // Cameras are stopped only while an action is active; the other resets always run.
        if (actionActive) {
            stopFloatingCamera();
            stopFullscreenCamera(false);
        }
        if (pageEventHandler != null) {
            pageEventHandler.reset();
        }
    }

    @Override
    public void setRefreshing(boolean value) {
        int message = value ? StringRes.refresh_enabled : StringRes.refresh_disabled;
        SnackbarUtils.showSnackbarFromResId(dimView, message, 0);
    }

    @Override
    public void showNoBinder() {
        checkButtons(getSelectedEntity());
        updatePageState();
    }

    @Override
    public void showInvalidRequestDialog() {
        Log.d(TAG, "showInvalidRequestDialog: ");
        AndroidUtils.showInvalidRequestDialog(requireContext(), null);
    }

    @Override
    public void onCameraEvent(MeetCameraHost.CameraEvent cameraEvent) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", cameraEvent);
        // The camera id and started flag are stored before asking for storage permission, so they
        // are set whatever the permission result.
        cameraId = cameraEvent.getCameraId();
        cameraStarted = true;
        requestStoragePermission();
    }

    @Override
    public int getBrandingColor() {
        return ThemeColors.getColor(requireContext(), ColorIds.branding_color, 0);
    }

    @Override
    public String getFullName() {
        return presenter.getOwnerName();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getCurrentName();
    }

    @Override
    public float getSignBarHeight() {
        if (contentLayout != null) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                return contentLayout.getHeight();
            }
        }

        return 0;
    }

    @Override
    public String getSignaturePath() {
        return presenter.getBinderName();
    }

    @Override
    public float getToolBarHeight() {
        if (actionPanel.getToolbar() != null) {
            if (actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
                return actionPanel.getToolbar().getHeight();
            }
        }

        return 0;
    }

    public void applyCurrentField() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            String uuid = fragment.getCurrentElementId();
            // Nothing is switched when the current element id matches no signature element.
            SignatureElement elementUuid = presenter.findBinder(uuid);
            if (elementUuid == null)
                return;

            switchToObject(elementUuid);
        }
    }

    @Override
    public void showMenu() {
        // The dialog is built once and reused, so the workspace or standard message is fixed by
        // the first call. The isShowing check stops it being shown twice.
        if (confirmDialog == null) {
            AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
            String message = getString(binder.isWorkspace()
                    ? StringRes.exit_confirm_message_workspace : StringRes.exit_confirm_message);
            builder.setTitle(getString(StringRes.exit_confirm_title_format, getString(StringRes.exit_confirm_subject)))
                    .setDismissible(false)
                    .setMessageText(message)
                    .setNegativeButton(StringRes.exit, (dialog, which) -> finishOnConfirm(dialog, which));
            confirmDialog = builder.create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onFlagChanged(int type) {
        PageDetailActionPanel panel = actionPanel;
        if (panel != null && panel.isFullscreenCameraOpen()) {
            long size = pageEventHandler.getTimestamp();
            // warn once the recording reaches 450 MB
            if (size >= 471859200L) {
                // Counts whole half-megabytes (524288 bytes each), then rounds half-MB up:
                // 471859200 gives 900 halves, shown as 450MB; 472383488 gives 901, shown as 451MB.
                int halfMegabytes = (int) (size / 524288L);
                int megabytes = halfMegabytes / 2 + halfMegabytes % 2;
                actionPanel.setStorageWarning(ApplicationDelegate.getStringWithArgs(StringRes.recording_size_warning,
                        String.format("%dMB", megabytes),
                        String.format("%dMB", CAMERA_MAX_SIZE)));
                Log.d(TAG, "current size = " + size);
            }

            // stop the recording at 495 MB
            if (size >= 519045120L) {
                resetTools();
                checkButtons(getSelectedEntity());
                // pageCount of 1 marks a stop at the size limit; onFileSaved then adds the
                // size-limit message for the clip editor, and onPanelAttached resets it to 0.
                pageCount = 1;
                setRecording(false);
            }
        }
    }

    @Override
    public void showBinders(List<Document2> files) {
        Log.d(TAG, "showFile, count={}", files.size());
        // Pages of all files are flattened in file order; the first page is shown and loaded even
        // when the list is empty.
        List<EntityBase> pages = new ArrayList<>();
        for (Document2 file : files) {
            pages.addAll(file.getPages());
        }
        pager.refreshPresenter();
        pagerAdapter.setPages(pages);

        showPageAt(0);
        ensurePageLoaded(0);

        if (this.isBinderClip()) {
            actionPanel.onClipFileOpened();
        }
    }

    @Override
    public void showPageCount(int count) {
        // Count updates that arrive after the activity is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (actionPanel != null) {
            actionPanel.setCommentsCount(count);
        }
    }

    @Override
    public void collapseToolbar() {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }

        SignHelper.startSigning(binder, presenter.getSignatureFile(), lastActionTime, getActivity(), true);
    }

    @Override
    public boolean isExpanded() {
        EntityBase entity = getSelectedEntity();
        // True only for a BinderPage whose page type is not 1; files and other entities are never
        // expanded.
        return entity instanceof BinderPage && ((BinderPage) entity).getPageType() != 1;
    }

    @Override
    public void showPermissionDenied() {
        jv.c_2.c().j(new ActionResult(233));
        onPanelDetached(null);
    }

    public void showPopupOrConfirm() {
        if (binder.isSignatureFlow()) {
            popupWindow = AndroidUtils.showPopupMenu(getActivity(), this);
            if (null != popupWindow) {
                popupWindow.showAtLocation(rootView.findViewById(ViewIds.popup_anchor),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new AlertDialogBuilder(requireActivity())
                    .setTitleRes(StringRes.clear_page_title)
                    .setMessageRes(StringRes.clear_page_message)
                    .setDismissible(false)
                    .setNegativeButton(StringRes.cancel, null)
                    .setPositiveButton(StringRes.clear, this::onClearConfirmed)
                    .showDialog();
        }
    }

    public void startMySign(BinderPage page) {

        applyTopMargin();
        setToolbarVisible(true);
        refreshPageProgress();
        configureSignatureStyle();
        presenter.saveSignature(page.getSignatureFile(), new Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startMySign: success");
                // The save may complete after the fragment is detached; nothing is applied then.
                if (getActivity() == null) {
                    return;
                }

                applySignatureFile(page.getSignatureFile());
                pager.selectPage(page);

                showSignature(page.getSignatureFile());
            }
        });
    }

    @Override
    public void hideToolbarIfVisible() {
        actionPanel.hideToolbarIfVisible();
    }

    @Override
    public void onPageTouchEvent(MotionEvent event) {
        super.onPageTouchEvent(event);
    }

    /**
     * Early returns run in priority order: content library, workflow mock, archived binder, then
     * no selection. Each leaves the panel in its own fixed state, so later rules never override
     * them.
     */
    protected void checkButtons(EntityBase selectedEntity) {
        if (actionPanel == null) {
            return;
        }
        if (binder.isContentLibrary()) {
            actionPanel.hideFlipper();
            actionPanel.setViewOnly(true);
            return;
        }

        if (isWorkflowMock()) {
            actionPanel.hideFlipper();
            return;
        }

        if (binder.isArchived()) {
            actionPanel.setClipButtonVisible(false);
            actionPanel.setCameraButtonEnabled(false);
            actionPanel.setFlipCameraEnabled(false);
            actionPanel.setPrimaryButtonsEnabled(false, false);
            actionPanel.updateRecordButton(false);
            return;
        } else if (binder.isAcd()) {
            actionPanel.setRecordButtonVisible(true);
        }
        SelectionState permissions = null;
        if (presenter != null) {
            permissions = presenter.getPermissions();
        }
        boolean canAnnotate = isPageSelectable();

        if (selectedEntity == null) {
            actionPanel.setPrimaryButtonsEnabled(false, false);
            actionPanel.setCameraButtonEnabled(false);
            actionPanel.setFlipCameraEnabled(false);
            return;
        }

        if (presenter != null)
            presenter.onFileDeleted(getCurrentEntity());
        // In app mode 3 a signature file turns off everything but the camera, which also depends
        // on the camera flag and the binder not being private. No later rule runs.
        if (selectedEntity instanceof SignatureFile || presenter.getSignatureFile() != null) {
            if (AppContext.getInstance().getAppMode() == 3) {
                actionPanel.setPrimaryButtonsEnabled(false, false);
                actionPanel.setCameraButtonEnabled(FlagManager.getInstance().isEnabled(ChatFeature.enable_camera_on_signature_file)
                        && isNotPrivateBinder());
                actionPanel.setFlipCameraEnabled(false);
                actionPanel.updateRecordButton(false);
                actionPanel.setClipButtonVisible(false);
                actionPanel.toggleActionPanel();
                return;
            } else if (AppContext.getInstance().getAppMode() == 2) {
                actionPanel.toggleActionPanel();
                actionPanel.hideFlipper();
            }
        } else if (AppContext.getInstance().getAppMode() != 3) {
            actionPanel.updateRecordButton(canAnnotate && canRecord());
        }

        boolean isCameraEnable = true;
        if (selectedEntity instanceof Document2 && ((Document2) selectedEntity).isProcessing()) {
            isCameraEnable = false;
        }

        actionPanel.setCameraButtonEnabled(isCameraEnable && isNotPrivateBinder());

        boolean canSign = false;
        boolean clipImageExists = false;
        boolean canShowClip = false;
        if (selectedEntity instanceof BinderPage) {
            BinderPage page = (BinderPage) selectedEntity;
            // Pages of type 20 are gated by canStartCamera, other pages by isSignatureAllowed.
            if (page.getPageType() == 20) {
                canSign = canStartCamera();
            } else {
                canSign = isSignatureAllowed();
            }

            // With permissions known, signing also needs an editable page and a selection; with no
            // presenter the earlier result stands.
            if (permissions != null) {
                if (PageHelper.isPageEditable(page) && permissions.hasSelection() && canSign) {
                    canSign = true;
                } else {
                    canSign = false;
                }
            }

            clipImageExists = PageHelper.hasClipImage(page);

            canShowClip = PageHelper.canShowClip(page);
        }

        // Signing is also blocked while isLocked is set.
        actionPanel.setPrimaryButtonsEnabled(canSign && !isLocked, canAnnotate && clipImageExists);
        actionPanel.setClipButtonVisible(canAnnotate && canShowClip);

        // The flip state is left alone while the fullscreen camera is open.
        if (!actionPanel.isFullscreenCameraOpen()) {
            actionPanel.setFlipCameraEnabled(isReadOnlyMode());
        }

        if (selectedEntity instanceof BinderPage && !PageHelper.isPageEditable((BinderPage) selectedEntity) &&
                canShowAnnotations()) {
            actionPanel.showPlaceholder();
        }

        // Flipping is allowed only for the selected page; a file is checked by its first page.
        if (selectedEntity instanceof BinderPage) {
            if (!presenter.isPageSelected((BinderPage) selectedEntity)) {
                actionPanel.setFlipCameraEnabled(false);
            }
        } else if (selectedEntity instanceof Document2) {
            if (!presenter.isPageSelected(((Document2) selectedEntity).getFirstPage())) {
                actionPanel.setFlipCameraEnabled(false);
            }

            if (!FlagManager.getInstance().isEnabled(ChatFeature.enable_comment_on_non_preview_file)) {
                actionPanel.setCameraButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // The panel visibility is adjusted only outside app modes 1, 2 and 4.
        if (AppContext.getInstance().getAppMode() != 2 && AppContext.getInstance().getAppMode() != 4
                && AppContext.getInstance().getAppMode() != 1) {
            if (actionsDisabled)
                actionPanel.showPanel();
            else
                actionPanel.toggleActionPanel();
        }
    }

    @Override
    public boolean isNameTaken(String name) {
        return presenter.isNameTaken(name);
    }

    public void showPositionTips() {
        // The tip is shown at most once: the flag is stored only after the toast is shown, and
        // only when no signature file exists yet and signing can start.
        boolean hasBeenShown = ConfigPrefs.getBoolean("ever_show_position_tips", false);
        if (hasBeenShown) {
            return;
        }
        if (null == presenter || null != presenter.getSignatureFile()) {
            return;
        }
        if (canStartSign()) {
            Toast.makeText(getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
            ConfigPrefs.putBoolean("ever_show_position_tips", true);
        }
    }

    @Override
    public void setPageColor(int color) {
        getPrimaryFragment().setPageColor(color);
    }

    @Override
    public void showPageRemoved(BinderPage removedPage) {
        int currentPage = -1;
        if (pagerAdapter != null) {
            // indexOf returns -1 when the page is not in the adapter; the pager then stays where
            // it is.
            currentPage = pagerAdapter.indexOf(removedPage);
        }

        if (currentPage != -1 && pager != null) {
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void unbindPanel(View panel) {
        Bundle args = new Bundle();
        // The tools screen gets the annotation config only when one is set; otherwise it starts
        // with empty args.
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getAnnotationToolsConfig());
        }

        UiUtils.startStackActivity(getActivity(),
                Navigator.getActivityClass(8),
                AnnotationToolsFragment.class.getName(), args);
    }

    @Override
    public void showBinderRemoved(Document2 file) {
        jv.c_2.c().j(new ActionResult(file, 213));
        getActivity().finish();
    }

    @Override
    public void onSignerNameChanged() {
        // Posted to the main handler so the name is updated on the UI thread after the current
        // call returns.
        mainHandler.post(this::updateSignerName);
    }

    @Override
    public void onBackKeyPressed() {
        // The action panel handles back first, such as closing its own overlays; only unhandled
        // presses reach the base class.
        if (!actionPanel.handleBackPressed()) {
            super.onBackKeyPressed();
        }
    }

    @Override
    public void onSignatureFileUpdated(SignatureFile file) {
        // Updates are skipped before the action panel exists.
        if (actionPanel != null) {
            updateTitle(file.getDisplayName());
            updateSignButtons(file);
            updatePageIndicator();
        }
    }

}
