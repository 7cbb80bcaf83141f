package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import app.ApplicationDelegate;
import appcontext.AppContext;
import org.greenrobot.eventbus.EventBus;
import app.camera.CameraController;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.feed.model.ActionResult;

import files.FileActionPresenter;
import app.files.FileDetailFragment;

import app.flags.listener.FlagListener;

import java.util.List;

import org.parceler.Parcels;

import app.pager.AnnotationToolbarCallbacks;
import app.pager.FilePreviewFragment;
import app.pager.PagerPresenter;
import app.pager.PagerView;
import app.pager.VisibilityListener;

import app.resources.ClientInternal;
import app.resources.DimenRes;
import app.resources.MepClient;
import resources.StringRes;

import app.signature.MemberAdapter;

import signature.SignStatusFragment;

import stamp.StampListener;

/**
 * Full-screen viewer for binder pages, files and signature files. It routes the more-action and
 * signature-action menus, camera modes, sharing and comment saving, and branches on AppContext
 * mode throughout.
 */
public class PageViewFragment extends PageViewBase
        implements AnnotationToolbarCallbacks, VisibilityListener, PagerView, MemberAdapter.OnMemberSelectedListener,
        CameraController.CameraListener, FloatingWindowService.OnCameraButtonClickListener, FlagListener, PageLayer.Callback {

    private AlertDialogFragment actionSheet;

    protected String[] palette;

    private String[] altPalette;

    private View bottomBarView;
    protected androidx.appcompat.app.a_2 actionBar;

    private final Handler mainHandler = new Handler();

    private int cameraId;

    /**
     * the flag which indicates the entering camera mode
     */
    private boolean cameraStarted = false;

    /**
     * Also initialised to false.
     */
    private boolean isSigned = false;

    /**
     * Stays -1 unless set elsewhere, and is passed as-is when opening chat.
     */
    private long lastActionTime = -1;
    /**
     * -1 means no step position is known for the signature file, so the plain title is shown.
     */
    private int cachedPageIndex = -1;

    protected PageDetailActionPanel actionPanel;
    private PingUserAlertsManager pageSelection;
    PagerPresenter presenter;
    private StampListener signatureHelper;

    private void expandFolderPages(int index) {
        int prev = index - 1;
        int next = index + 1;

        int newPosition = index;
        boolean processed = false;

        // Only the two neighbours of the shown page are expanded. A neighbour is replaced only
        // when it is a Document2 with a non-empty page list.
        if (prev >= 0 && prev < pageAdapter.getCount()) {
            EntityBase entity = pageAdapter.getItem(prev);
            if (entity instanceof Document2) {
                Document2 file = (Document2)entity;
                List<BinderPage> pageList = file.getPages();
                if (pageList != null && !pageList.isEmpty()) {
                    processed = true;
                    // insert folder pages at target location, then remove folder itself
                    pageAdapter.getItems().addAll(index, pageList);
                    pageAdapter.getItems().remove(prev);
                    // Inserting the pages right after the preceding folder and then removing that
                    // folder shifts everything left by one, so the current item ends up at index +
                    // size - 1. Example: index 3 and a folder at 2 with 4 pages gives pages at
                    // 2..5 and the current item at 6.
                    newPosition = index + pageList.size() - 1;
                }
            }
        }

        if (next >= 0 && next < pageAdapter.getCount()) {
            EntityBase entity = pageAdapter.getItem(next);
            if (entity instanceof Document2) {
                Document2 file = (Document2)entity;
                List<BinderPage> pageList = file.getPages();
                if (pageList != null && !pageList.isEmpty()) {
                    processed = true;
                    // insert folder pages at target location, then remove folder itself
                    pageAdapter.getItems().addAll(index + 2, pageList);
                    pageAdapter.getItems().remove(next);
                }
            }
        }

        if (processed) {
            pageAdapter.notifyDataSetChanged();
            // Jump without animation after the list changes, so the same entity stays on screen at
            // its new position.
            pageViewPager.setCurrentItemImmediately(newPosition);
        }
    }

    private boolean isNotPrivateBinder() {
        return !BinderUtil.isGroupConversation(binderObject);
    }

    private void refreshSelectionIfNeeded(List memberList) {
        PingUserAlertsManager pageSelection = this.pageSelection;
        if (pageSelection != null) {
            User2 user2 = pageSelection.getBackupUser();
            // The selection is dismissed only when its backup user appears in the given member
            // list. No selection means nothing to do.
            if (user2 != null && BinderUtil.hasMatchingId(memberList, user2)) {
                this.pageSelection.dismiss();
            }
        }
    }

    private void onSignatureSaved(SignatureFile file) {
        this.presenter.onSignatureSaved(file, this.palette, this.altPalette);
        if (this.getMainActivity() != null) {
            this.getMainActivity().refreshPage();
        }
        this.updateTitle(ApplicationDelegate.getStringById(StringRes.sign_page_title));
        this.actionPanel.hideFlipper();
        this.setControlsVisible(true);
        this.updatePages(false, file);
        // The indicator is refreshed last, so it reads the pager and adapter after updatePages.
        this.updatePageIndicator();
    }

    private void openCurrentFileInfo() {
        EntityBase entity;

        // Mode 3 shows the signature file. Other modes show the current page. An entity that is
        // neither a Document2 nor a BinderPage opens nothing and logs nothing.
        if (AppContext.getInstance().getMode() == 3) {
            entity = presenter.getSignatureFile();
        } else {
            entity = getCurrentPage();
        }

        if (entity != null) {
            Bundle args = new Bundle();
            Document2 file = null;
            if (entity instanceof Document2) {
                file = (Document2)entity;

            } else if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage)entity;
                file = page.getFile();
            }

            if (file != null) {
                BinderFileVO vo = new BinderFileVO();
                // The sign flag is true only when the entity itself is a SignatureFile. A page's
                // parent file is never marked as a sign file.
                vo.setSignFile((entity instanceof SignatureFile));
                vo.copyFrom(file);

                args.putParcelable("vo", Parcels.wrap(vo));
                UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, FileDetailFragment.class, args);
            }

        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    private boolean isOfficeClosed(BinderEntity binder) {
        if (binder != null && binder.isAcd() && !ClientInternal.shouldIgnoreOfficeStatus((int) binder.getAcdSrStatus())) {
            Integer status = (Integer)ApplicationDelegate.getInstance().getState().getValue();
            int value = status;
            Log.d("PageView", "isOfficeClosed: office status={}", status);

            return (value == 60);
        }
        return false;
    }

    private void onCameraPermissionGranted(int index) {
        Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");

        // Whether a full-screen or floating camera opens depends on cameraStarted, and cameraId is
        // reused either way.
        if (cameraStarted) {
            startFullScreenCamera(cameraId);

        } else {
            startFloatingCamera(cameraId);
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int result) {
        // The result event is posted before the activity finishes, so subscribers receive it while
        // the activity still exists.
        EventBus.getDefault().post(new ActionResult(222));
        getActivity().finish();
    }

    private void setActionPanelActive(boolean active) {
        if (actionPanel != null) {
            actionPanel.setActive(active);
        }
    }

    private void openFlowFromArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("autoEnableComment")) {
                boolean autoEnableComment = arguments.getBoolean("autoEnableComment", false);
                // The key is removed before acting, so auto-enabling comments runs at most once
                // for this argument bundle.
                arguments.remove("autoEnableComment");

                EntityBase openedPage = getOpenedPage();
                EntityBase currentPage = getCurrentPage();
                Log.i("PageView", "openFlow: openedPage={}", openedPage);

                if (autoEnableComment) {
                    if (openedPage != null && openedPage.equals(currentPage)) {
                        presenter.openFile(openedPage, arguments, true);
                    } else if (openedPage == null){
                        presenter.openFile(presenter.getSignatureFile(), arguments, true);
                    } else {
                        Log.e("PageView", "openFlow: the opened page is not current page!");
                    }
                }
            }
        }
    }

    private void adjustSoftInputMode(final View root, boolean isSDKCommentInput) {
        if (getActivity() != null) {
            // Resize keeps the SDK comment input above the keyboard. Pan moves the window instead.
            if(isSDKCommentInput) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    private void updateTitle(String title) {
        if (actionBar == null) {
            return;
        }

        int mode = AppContext.getInstance().getMode();
        // Mode 2 always shows the given title and never touches the cached step position.
        if (mode == 2) {
            actionBar.B(title);

        } else {
            // The step position is looked up only while the cache still holds -1. A lookup that
            // returns -1 is retried on the next call.
            if (presenter.getSignatureFile() != null && cachedPageIndex == -1) {
                cachedPageIndex = WorkflowUtil.getStepPosition(binderObject, presenter.getSignatureFile());
            }

            // With no step position the given title is used. Otherwise the signature file's
            // display name replaces it.
            if (cachedPageIndex == -1) {
                actionBar.B(title);

            } else if (presenter.getSignatureFile() != null) {
                actionBar.B(presenter.getSignatureFile().getDisplayName());
            }
        }
    }

    private void onMoreActionItemClick(int action) {
        switch (action) {
            case -10: {
                openCurrentFileInfo();
                break;
            }

            case 13: {
                showRearrangeDialog();
                break;
            }

            case 0: {
                attachEntityToController(getCurrentPage());
                break;
            }

            case 1: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof BinderPage) {
                    BinderPage page = (BinderPage)entity;
                    file = page.getFile();

                } else if (entity instanceof Document2) {
                    file = (Document2)entity;
                }

                performCopy(file);
                break;
            }

            case 2: {
                EntityBase entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    setPageEntity((BinderPage)entity);
                }
                break;
            }

            case 3: {
                EntityBase entity = getCurrentPage();
                prepareVnSignature(entity);
                break;
            }

            case 4: {
                confirmDeletePage(getCurrentPage());
                break;
            }

            case 5: {
                showRenameDialog(getCurrentPage());
                break;
            }

            case 8: {
                refreshCurrentPage();
                break;
            }

            case 9: {
                showAddToDoDialog(getCurrentPage());
                break;
            }

            case 10: {
                final EntityBase entity = getCurrentPage();
                PageHelper.copyLocation((BinderPage)entity);
                break;
            }

            case 11: {
                showSelectionDialog(false);
                break;
            }

            case 15: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof BinderPage) {
                    BinderPage page = (BinderPage)entity;
                    file = page.getFile();

                } else if (entity instanceof Document2) {
                    file = (Document2)entity;
                }

                moveFileToFolder(file);
                break;
            }

            case 16: {
                performEditableBy();
                break;
            }

            case 17: {
                MepClient.openChat(binderObject.getObjectId(), lastActionTime, null);
                break;
            }

            case 18: {
                EntityBase entity = getCurrentPage();
                Document2 file;

                if (entity instanceof BinderPage) {
                    file = ((BinderPage)entity).getFile();
                } else {
                    file = (Document2)entity;
                }

                // The flag is toggled on when the file has no flag id yet, and off otherwise.
                boolean empty = TextUtils.isEmpty(file.getFlagId());
                String id = file.getId();
                presenter.toggleFlag("file", id, empty);
                break;
            }

            case 19:
            case 20: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof Document2) {
                    file = (Document2)entity;

                } else if (entity instanceof BinderPage) {
                    BinderPage page = (BinderPage)entity;
                    file = page.getFile();
                }

                if (file == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");

                } else {
                    Intent intent;
                    // Actions 19 and 20 differ only in the type code passed to the new-action
                    // intent.
                    if (action == 19) {
                        intent = NewActionActivity.createFileIntent(requireContext(), binderObject.getObjectId(), 10, file);
                    } else {
                        intent = NewActionActivity.createFileIntent(requireContext(), binderObject.getObjectId(), 20, file);
                    }

                    startActivity(intent);
                }
                break;
            }

            case 21: {
                EntityBase entity = getCurrentPage();
                if (entity instanceof BinderPage) {
                    BinderPage page = (BinderPage)entity;
                    String sourceUrl = page.getUrl();
                    if (sourceUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
                        // Starting the view intent only when some activity resolves it avoids
                        // ActivityNotFoundException for a URL no app can open.
                        if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
            }

            case 22: {
                openNoteAutoSaveSettings();
                break;
            }

            default:
                break;
        }
    }

    private void onStampResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (signatureHelper != null) {
                String filePath = result.getData().getStringExtra("extra_arg_stamp_path");
                signatureHelper.onStampSelected(filePath);
            }
        }
    }

    private void updatePageIndicator() {
        int current = pageViewPager.getCurrentItem();
        int count = pageAdapter.getCount();
        EntityBase entity = pageAdapter.getItem(current);

        if (entity instanceof BinderPage) {
            BinderPage page = (BinderPage)entity;
            Document2 file = page.getFile();
            if (file != null && file.getPageCount() > 0) {
                // For a page that belongs to a file with pages, the indicator counts within that
                // file rather than across the pager. Example: pager item 7 that is page index 2 of
                // a 5-page file shows 3 of 5.
                current = file.getPages().indexOf(entity);
                count = file.getPageCount();
            }

            actionPanel.setPageMode(true);
        } else {
            actionPanel.setPageMode(false);
        }

        // Bottom offset: modes 2 and 1 use fixed dimensions. Otherwise the offset is the bottom
        // bar height, but only while the bar is shown, and 0 if it is not.
        int padding = 0;
        if (AppContext.getInstance().getMode() == 2) {
            padding = ApplicationDelegate.getDimensionPixelSize2(DimenRes.page_indicator_offset_large);

        } else if (AppContext.getInstance().getMode() == 1) {
            padding = ApplicationDelegate.getDimensionPixelSize2(DimenRes.page_indicator_offset_small);

        }else if (bottomBarView != null && bottomBarView.isShown()) {
            padding = bottomBarView.getMeasuredHeight();
        }
        // The second argument is false only when the count is exactly 1. The text is 1-based, so
        // position 0 shows as 1.
        actionPanel.showPageIndicator(getString(StringRes.page_indicator_format, (current + 1), count), (count != 1), padding);

        if (presenter.getSignatureFile() != null) {
            actionPanel.setPagePosition(current, count);
        }
    }

    private void saveCommentText(String text) {
        if (!AndroidUtils.checkConnectionAndBizReady(ApplicationDelegate.getContext())) {
            // Without a connection nothing is saved. The toast is posted through mainHandler, so
            // it runs on the looper the fragment was created on.
            mainHandler.post(() -> {
                showToastMessage();
            });
            return;
        }

        if (presenter != null) {
            EntityBase entity = getMainActivity().getDisplayedPage();
            // A page saves the comment against its signature file. A Document2 saves against
            // itself. Any other entity is ignored.
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage)entity;
                presenter.onBinderCreated(page.getSignFile(), text);

            } else if (entity instanceof Document2) {
                presenter.onBinderCreated((Document2)entity, text);
            }
        }
    }

    private void confirmDeletePage(final EntityBase entity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(StringRes.delete_dialog_title));
        // Signature files get their own delete message. A null negative listener just dismisses
        // the dialog.
        if (entity instanceof SignatureFile) {
            builder.setMessage(getString(StringRes.delete_signature_file_message));

        } else {
            builder.setMessage(getString(StringRes.delete_file_message));
        }

        builder.setPositiveButton(getString(StringRes.delete_button), (di, which) -> {
            onDeleteConfirmed(entity, di, which);
        });
        builder.setNegativeButton(getString(StringRes.cancel_button), null);

        builder.show();
    }

    private void openNoteAutoSaveSettings() {
        EntityBase entity = getCurrentPage();
        if (entity instanceof BinderPage) {
            Intent intent = NoteAutoSaveSettingsActivity.createIntent(getContext(), (BinderPage) entity);
            startActivity(intent);

        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    private void switchToObject(SignatureElement element) {
        BinderPage targetPage = presenter.findPage(element);
        if (!targetPage.equals(getCurrentPage())) {
            getMainActivity().clearSelection();
            pageViewPager.showPage(targetPage);

            // show sign object after page layer has been changed
            mainHandler.post(()-> {
                showSelectedItem(element);
            });

        } else {
            getMainActivity().clearSelection();
            getMainActivity().selectElement(element.getId());
        }
    }

    private void onSignatureSelected(SignatureFile file) {
        updateSignButtons(file);
    }

    private void onSignatureActionClick(int action) {
        switch (action) {
            case -10: {
                openCurrentFileInfo();
                break;
            }

            case 0: {
                attachEntityToController(presenter.getSignatureFile());
                break;
            }

            case 4: {
                confirmDeletePage(presenter.getSignatureFile());
                break;
            }

            case 5: {
                showRenameDialog(presenter.getSignatureFile());
                break;
            }

            case 11: {
                // The sign mode chooser is offered only when there is no converted file and the
                // file has a signature image. Every other case goes straight to the selection
                // dialog.
                if (TextUtils.isEmpty(presenter.getSignatureFile().getConvertedFile())) {
                    if (BinderFileUtil.hasSignatureImage(presenter.getSignatureFile())) {
                        showSignModeChooser();

                    } else {
                        showSelectionDialog(false);
                    }

                } else {
                    showSelectionDialog(false);
                }
                break;
            }

            case 12: {
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom(presenter.getSignatureFile());
                vo.setSignFile(true);
                // Copies the fragment arguments, so the extras added below do not alter the
                // fragment's own bundle.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", Parcels.wrap(vo));

                /* put binder vo */
                UserBinderVO binderVo = new UserBinderVO();
                binderVo.copyFrom(binderObject.getUserBoard());
                args.putParcelable("UserBinderVO", Parcels.wrap(binderVo));

                UiUtils.startFragmentActivity(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
                break;
            }

            case 17: {
                MepClient.openChat(binderObject.getObjectId(), lastActionTime, null);
                break;
            }

            case 18: {
                SignatureFile file = presenter.getSignatureFile();
                boolean empty = TextUtils.isEmpty(file.getFlagId());
                String id = file.getId();
                presenter.toggleFlag("signature", id, empty);
                break;
            }

            default:
                break;
        }
    }

    private void onFileActionClick(Signature file, int action) {
        buildActionButtons(file, action);
    }

    private void stopFullscreenCamera(boolean animated) {
        Log.i("PageView", "stopFullScreenCamera");
        PageDetailActionPanel actionPanel = this.actionPanel;
        if (actionPanel != null) {
            // Failures while closing the camera are caught and printed, so the camera view is
            // still cleared below.
            try {
                actionPanel.closeCamera();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setCameraView(null);
    }

    private void showErrorDialog(String errorMessage) {
        // Not cancelable, so the dialog closes only through its button.
        new AlertDialogBuilder(requireContext()).setTitle(getString(StringRes.error_title_format, errorMessage)).setCancelable(false).setMessage(StringRes.error_message).setNegativeButton(StringRes.error_dialog_button, (dialog, which) -> {
            onDialogPositive(dialog, which);
        }).show();
    }

    private String getContentLibraryDstBinderId() {
        String dstId = "";
        Bundle args = getArguments();
        if (args != null && args.containsKey("extra_args_content_library_dst_binder_id")) {
            // Bundle.getString returns the default for a missing or null mapping, so the result is
            // never null. It is empty when no destination was passed.
            dstId = args.getString("extra_args_content_library_dst_binder_id", "");
        }
        return dstId;
    }

    private void openBinderStack() {
        EntityBase entity = getCurrentPage();

        Bundle args = null;
        BinderFileVO vo = new BinderFileVO();
        Document2 file = null;

        if (entity instanceof BinderPage) {
            args = new Bundle();

            BinderPage page = (BinderPage)entity;
            // Mode 0 previews the page's own file. Every other mode previews its signature file
            // and marks the VO as a sign file.
            if (AppContext.getInstance().getMode() == 0) {
                file = page.getFile();
                vo.setSignFile(false);

            } else {
                file = page.getSignFile();
                vo.setSignFile(true);
            }
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());

            args.putParcelable("vo", Parcels.wrap(vo));

        } else if (entity instanceof Document2) {
            file = (Document2)entity;
            args = new Bundle();

            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());

            args.putParcelable("vo", Parcels.wrap(vo));
        }

        // The preview opens only for a file with more than one page. A single-page file or an
        // unknown entity opens nothing.
        if (args != null && file != null && file.getPageCount() > 1) {
            BinderObjectVO boVO = new BinderObjectVO();
            boVO.copyFrom(binderObject);
            args.putParcelable("BinderObjectVO", Parcels.wrap(boVO));

            UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, FilePreviewFragment.class, args);
        }
    }

    private void startPageShare(boolean isFile, int mode) {
        EntityBase entity = getCurrentPage();

        if (AppContext.getInstance().getMode() == 3) {
            SignatureFile signatureFile = presenter.getSignatureFile();
            entity = signatureFile;
            // In mode 3 the signature file is shared. If it has a converted file, a Document2
            // holding only that id and the signature file's object id is shared instead.
            final String convFileId = signatureFile.getConvertedFile();
            if (!TextUtils.isEmpty(convFileId)) {
                EntityBase convFile = new Document2();
                convFile.setId(convFileId);
                convFile.setObjectId(entity.getObjectId());

                entity = convFile;
            }
        }

        if (entity != null && entity instanceof BinderPage) {
            FileActions.shareDocument(getActivity(), (FileActionPresenter) presenter, (BinderPage)entity, new PageShareCallback(this, entity));
        }

        if (entity != null && entity instanceof Document2) {
            if (isFile) {
                FileActions.shareSignature(getActivity(), (FileActionPresenter) presenter, (SignatureFile)entity, new SignatureShareCallback(this, entity));

            } else {
                FileActions.shareFile(getActivity(), (FileActionPresenter) presenter, (Document2)entity, new FileShareCallback(this, entity));
            }
        }
    }

}
