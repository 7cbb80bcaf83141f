package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.camera.CameraController;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import drawing.DrawingManager;
import filepicker.FilePickerFragment;
import app.flags.FlagManager;
import app.flags.listener.FlagListener;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import pager.PagerView;
import app.pager.VisibilityListener;
import app.resources.AttrIds;
import app.resources.ChatFeature;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ResourceIdsMain;
import resources.StringRes;
import app.settings.AppSettings;
import app.signature.MemberAdapter;
import app.signature.SignFieldView;
import whiteboard.AppContext;
import annotation.ElementType2;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Page viewer fragment that also takes the annotation, member-picker, camera-frame,
 * floating-window, flag and page-layer callbacks. Most handlers either forward to presenter or
 * rebuild the signing-field bar in bottomPanel.
 */
public class PageViewFragment extends PageViewBase implements
        AnnotationToolbarCallbacks, VisibilityListener, PagerView,
        MemberAdapter.OnMemberSelectedListener,
        CameraController.CameraListener,
        FloatingWindowService.OnCameraButtonClickListener,
        FlagListener,
        PageLayer.Callback {

    public static final String TAG = "PageView";

    private FloatingWindowService floatingWindowService;
    // View variables
    private EmojiconAutoMentionedTextView mentionInput;
    private View dragSourceView;
    private LinearLayout bottomPanel;
    protected LinearLayout pageContainer;
    private SignFieldView signatureDragView;
    private SignFieldView initialsDragView;
    private SignFieldView textDragView;
    private SignFieldView dateDragView;
    private SignFieldView checkboxDragView;
    private SignFieldView fullNameDragView;
    private SignFieldView attachmentDragView;
    private TextView mandatoryReadHint;
    protected PageDetailActionPanel actionPanel;
    private View bottomBar;
    PagerPresenter presenter;
    private AlertDialogFragment actionSheet;
    private CameraController pageEventHandler;
    private BinderInviteViewModel fileLimitChecker;
    private ConstraintLayout contentLayout;
    private TextView statusText;
    private LinearProgressIndicator progressIndicator;

    /**
     * Built with the no-argument Handler, so it posts to the looper of the thread that creates the
     * fragment. Every delayed or posted step below relies on it.
     */
    private final Handler mainHandler = new Handler();

    private int pageCount = 0;

    private boolean isSigned = false;

    protected String[] palette;
    private String[] altPalette;

    protected MenuItem signMenuItem;
    protected MenuItem cameraMenuItem;

    /**
     * While this is true, buildActionButtons returns at once. onStateChanged is the place shown
     * here that clears it.
     */
    private boolean dragging;

    /**
     * A null page fragment means nothing happens. For an editable page, when isSigned is true the
     * page callback has to succeed before the field buttons are rebuilt. On error it only logs, so
     * the old buttons stay.
     */
    @Override
    public void onMemberSelected(final Signature signature, final int type, boolean isSigned) {
        if (getPageFragment() == null) {
            return;
        }

        if (getPageFragment().isPageEditable() && isSigned) {
            getPageFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    buildActionButtons(signature, type);
                }
            });
        } else {
            // Type 0 does not rebuild the bar. onFileActionClick runs at least 50 ms later, after
            // this callback has returned.
            if (type == 0) {
                mainHandler.postDelayed(() -> onFileActionClick(signature, type), 50);
            } else {
                buildActionButtons(signature, type);
            }
        }
    }

    /**
     * Stays -1 until setLastPageId is called. showNoPermission passes it on as is.
     */
    private long lastActionTime = -1;

    @Override
    public void onSaveClicked() {
        actionPanel.refresh();
    }

    @Override
    public void onFileUpdated(Document2 file) {
        // The page fragment gets the new file before the presenter is told.
        PageFragment pf = getPageFragment();
        if (pf != null) {
            pf.setFileEntity(file);
        }

        if (presenter != null) {
            presenter.onBinderRemoved(file);
        }
    }

    public void showSignatureFile(SignatureFile signatureFile) {
        applySignatureFile(signatureFile);
        showSignatureInfo(signatureFile);
    }

    @Override
    public void showErrorCode(int errorCode, String message) {
        // With no presenter the error is dropped silently. The generic toast shows only when
        // onError5 reports it unhandled.
        if (presenter == null) return;

        boolean isErrorHandled = presenter.onError5(errorCode, message);
        if (!isErrorHandled) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_default);
        }
    }

    @Override
    public void showFileUpdated(EntityBase file) {
        // presenter must be non-null here. The file check compares references, so only the same
        // instance as the presenter's signature file counts. The dialog can't be cancelled, so
        // confirming is the only way out.
        SignatureFile signatureFile = presenter.getSignatureFile();
        if (isSigned || (signatureFile != null && signatureFile == file)) {
            new AlertDialogBuilder(requireContext())
                    .setTitle(StringRes.file_updated_title)
                    .setMessage(StringRes.file_updated_message)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.dialog_confirm, (dialog, which) -> onExitConfirmed(dialog, which))
                    .show();
        }
    }

    @Override
    public void showCommentInput(float x, float y) {
        // With the clip panel open, the current drawing is reset and no comment input opens.
        if (actionPanel != null && actionPanel.isClipPanelShown()) {
            if (getPageFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPageFragment().getPageView()).resetDrawing();
            }
            return;
        }

        Bundle args = new Bundle();
        // Without a binder the tag is an empty Bundle. With one, getCurrentPage() must be
        // non-null.
        if (binder != null) {
            args.putString("binderId", binder.getObjectId());
            args.putString("pageId", getCurrentPage().getId());
            args.putFloat("x", x);
            args.putFloat("y", y);
        }

        if (mentionInput != null && dragSourceView != null) {
            dragSourceView.setVisibility(View.VISIBLE);
            mentionInput.requestFocus();
            mentionInput.setTag(args);
            UiUtils.showKeyboard(getActivity(), mentionInput);
        }
    }

    /**
     * Order matters. The presenter gets the palettes before the save starts.
     */
    public void startMySign(final SignatureFile file) {
        applyTopMargin();
        setLoadingState(true);
        configureSignatureStyle();
        if (presenter != null) {
            presenter.onSignatureSaved(file, palette, altPalette);
            presenter.saveSignature(file, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "startMySign: success");
                    // The step is set before the activity check, so it is recorded even when the
                    // fragment has lost its activity. The error path above only logs.
                    AppContext.getInstance().setStep(2);
                    if (getActivity() == null) return;

                    if (presenter != null) {
                        presenter.showProgress();
                    }
                    refreshPageProgress();
                    applySignatureFile(file);
                    showSignature(file);
                }
            });
        }
    }

    @Override
    public void showBinder(Document2 binder) {
        super.onViewReady();
    }

    @Override
    public void onPanelClosed(View panel) {
        DrawingManager.getInstance().stop();
    }

    @Override
    public void onEnterPassword(Document2 file) {
        if (file == null) {
            Log.w(TAG, "onEnterP: no file object!");
            return;
        }

        Log.i(TAG, "onEnterP: file={}", file);
        showPasswordDialog(file, ApplicationDelegate.getStringById(StringRes.password_dialog_title),
                ApplicationDelegate.getStringById(StringRes.password_dialog_message));
    }

    @Override
    public void setPanelEnabled(View panel, boolean isEnabled) {
        // Disabling a panel stops the laser pointer only when it is the page's current tool. Other
        // tools are left as they are.
        if (isEnabled) {
            selectToolById(panel.getId());
        } else {
            PageFragment fragment = getPageFragment();
            if (fragment != null && fragment.getAnnotationTool() == ElementType2.LaserPointer) {
                stopLaserPointer();
            }
        }
    }

    @Override
    public void onPositionSelected(Position position) {
        if (presenter != null) {
            presenter.openFile(position, null, false);
        }
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // Clearing this lets buildActionButtons rebuild the bar again.
        dragging = false;
        // 0 re-enables every field button but the attachment one; other states re-enable a single button
        switch (state) {
            case 0:
                if (textDragView != null) textDragView.setEnabled(true);
                if (signatureDragView != null) signatureDragView.setEnabled(true);
                if (initialsDragView != null) initialsDragView.setEnabled(true);
                if (dateDragView != null) dateDragView.setEnabled(true);
                if (checkboxDragView != null) checkboxDragView.setEnabled(true);
                if (fullNameDragView != null) fullNameDragView.setEnabled(true);
                break;
            case 60:
                if (signatureDragView != null) signatureDragView.setEnabled(true);
                break;
            case 70:
                if (initialsDragView != null) initialsDragView.setEnabled(true);
                break;
            case 80:
                if (dateDragView != null) dateDragView.setEnabled(true);
                break;
            case 90:
                if (textDragView != null) textDragView.setEnabled(true);
                break;
            case 100:
                if (checkboxDragView != null) checkboxDragView.setEnabled(true);
                break;
            case 110:
                if (fullNameDragView != null) fullNameDragView.setEnabled(true);
                break;
            case 120:
                if (attachmentDragView != null) attachmentDragView.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up signing for file, which may be null. The null checks below skip the title and file
     * state for a null file, but the delayed onSignatureSelected still gets it.
     */
    public void startSignFlow(SignatureFile file) {
        AppContext.getInstance().setStep(3);
        if (file != null && file.getStatus2() == 40) {
            AppContext.getInstance().setMandatory(true);
        }
        applyTopMargin();
        BinderEntity currentBinder = binder;
        if (currentBinder != null && currentBinder.isAnonymousBoard()) {
            AppContext.getInstance().setPrivateMode(true);
        }
        configureSignatureStyle();
        if (presenter != null) {
            presenter.onSignatureSaved(file, palette, altPalette);
        }
        if (file != null) {
            applySignatureFile(file);
            updateTitle(file.getDisplayName());
        }
        updatePageIndicator();
        BinderEntity boardBinder = binder;
        // An anonymous board hides the toolbar instead of activating the panel, unless
        // isWorkflowMock() is true. actionPanel must be non-null on that branch.
        if (boardBinder == null || !boardBinder.isAnonymousBoard() || isWorkflowMock()) {
            setActionPanelActive(true);
            applyFileState(file);
        } else {
            actionPanel.hideToolbarIfVisible();
        }

        // Runs on a later main-loop pass, at least 100 ms after this method returns, so every
        // state change above is already applied.
        mainHandler.postDelayed(() -> onSignatureSelected(file), 100);
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void enableUndo() {
        if (!isPaginationEnabled()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }

        // openBinderStack runs whether the page callback succeeds or fails. A failed callback
        // never blocks it. getPageFragment() must be non-null when pagination is enabled.
        if (getPageFragment().isPageEditable()) {
            getPageFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    openBinderStack();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    openBinderStack();
                }
            });
        } else {
            openBinderStack();
        }
    }

    /**
     * Rebuilds all seven field buttons from scratch. index must be non-negative, because it picks
     * the colours by remainder.
     */
    protected void buildActionButtons(Signature signature, int index) {
        if (dragging) return;
        // Clearing first keeps repeated calls from stacking a second set of buttons. The drag-view
        // fields always point at the newest views.
        bottomPanel.removeAllViews();
        // Both palettes are loaded once and then kept. startMySign and startSignFlow may also fill
        // them through configureSignatureStyle.
        if (palette == null) {
            palette = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signee_text_colors);
        }
        if (altPalette == null) {
            altPalette = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signee_background_colors);
        }
        // Colours wrap around the palette. For example, index 7 with 5 entries uses entry 2 of
        // each array.
        int textColor = Color.parseColor(palette[index % palette.length]);
        int backgroundColor = Color.parseColor(altPalette[index % altPalette.length]);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);

        signatureDragView = new SignFieldView(ApplicationDelegate.getContext());
        signatureDragView.setLayoutParams(lp);
        signatureDragView.bind(ApplicationDelegate.getStringById(StringRes.field_signature), ResourceIdsMain.ic_field_signature, textColor, backgroundColor, true);
        signatureDragView.setOnLongClickListener(v -> startSignDrag(v));
        bottomPanel.addView(signatureDragView);

        initialsDragView = new SignFieldView(ApplicationDelegate.getContext());
        initialsDragView.setLayoutParams(lp);
        initialsDragView.bind(ApplicationDelegate.getStringById(StringRes.field_initials), ResourceIdsMain.ic_field_initials, textColor, backgroundColor, true);
        initialsDragView.setOnLongClickListener(v -> startInitialsDrag(v));
        bottomPanel.addView(initialsDragView);

        dateDragView = new SignFieldView(ApplicationDelegate.getContext());
        dateDragView.setLayoutParams(lp);
        dateDragView.bind(ApplicationDelegate.getStringById(StringRes.field_date), ResourceIdsMain.ic_field_date, textColor, backgroundColor, true);
        dateDragView.setOnLongClickListener(v -> startDateDrag(v));
        bottomPanel.addView(dateDragView);

        textDragView = new SignFieldView(ApplicationDelegate.getContext());
        textDragView.setLayoutParams(lp);
        textDragView.bind(ApplicationDelegate.getStringById(StringRes.field_text), ResourceIdsMain.ic_field_text, textColor, backgroundColor, true);
        textDragView.setOnLongClickListener(v -> startTextDrag(v));
        bottomPanel.addView(textDragView);

        checkboxDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        checkboxDragView.setLayoutParams(lp);
        checkboxDragView.bind(ApplicationDelegate.getStringById(StringRes.field_checkbox), ResourceIdsMain.ic_field_checkbox, textColor, backgroundColor, true);
        checkboxDragView.setOnLongClickListener(v -> startCheckboxDrag(v));
        bottomPanel.addView(checkboxDragView);

        fullNameDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        fullNameDragView.setLayoutParams(lp);
        fullNameDragView.bind(ApplicationDelegate.getStringById(StringRes.field_full_name), ResourceIdsMain.ic_field_full_name, textColor, backgroundColor, true);
        fullNameDragView.setOnLongClickListener(v -> startFullNameDrag(v));
        bottomPanel.addView(fullNameDragView);

        attachmentDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        attachmentDragView.setLayoutParams(lp);
        attachmentDragView.bind(ApplicationDelegate.getStringById(StringRes.field_attachment), ResourceIdsMain.ic_field_attachment, textColor, backgroundColor, true);
        attachmentDragView.setOnLongClickListener(v -> startStampDrag(v));
        bottomPanel.addView(attachmentDragView);
        bottomPanel.setVisibility(View.VISIBLE);
        applyColorTheme(signature, index);
    }

    public void hideMentionInput() {
        // Does nothing unless the input row is showing. Hiding it also re-enables the action panel
        // and discards any partly drawn mark.
        if (dragSourceView != null && dragSourceView.getVisibility() == View.VISIBLE) {
            actionPanel.setActionsEnabled(true);
            mentionInput.setText("");
            AndroidUtils.hideSoftKeyboard2(getActivity(), mentionInput);
            dragSourceView.setVisibility(View.GONE);
            if (getPageFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPageFragment().getPageView()).resetDrawing();
            }
        }
    }

    public boolean isOverlayVisible() {
        // Reports false before the bottom bar exists.
        if (bottomBar == null) {
            return false;
        }
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void disableUndo() {
        // The current page fragment is notified before the pager moves back one page. On the first
        // page it only logs.
        if (pager.getCurrentItem() > 0) {
            getPageFragment().onPageSelected();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    @Override
    public void showSignatureSaving(final SignatureFile file) {
        new AlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(StringRes.signature_saving_title)
                .setMessage(StringRes.signature_saving_message)
                .setPositiveButton(StringRes.signature_saving_confirm, (dialog, which) -> onConfirmClose(dialog, which))
                .show();
    }

    @Override
    public void showWarning(final int errorCode, final String message) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.warning_message);
    }

    @Override
    public void hidePanel(View panel) {
        // Item ids 115 and 116 are what onMenuItemToggle receives. The rotate entry is added only
        // when the binder manager supports it.
        final PopupMenu popupMenu = new PopupMenu(getContext(), panel);
        popupMenu.getMenu().add(Menu.NONE, 115, Menu.NONE, getString(StringRes.page_info));
        if (CoreManager.getInstance().getBinderManager().isRotateSupported()) {
            popupMenu.getMenu().add(Menu.NONE, 116, Menu.NONE, getString(StringRes.page_rotate));
        }
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemToggle(item));
        popupMenu.show();
    }

    @Override
    public void showEmptyState() {
        // actionPanel must be non-null. bottomBar may be missing, and then only the actions are
        // re-enabled.
        actionPanel.setActionsEnabled(true);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard2(getActivity(), bottomBar);
        }
    }

    public void setLastPageId(long lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    /**
     * Returns null when watermarks are disabled by flag or setting. The watermark image is decoded
     * at a 320 by 520 bound, from the app resource or from the path in getEndpoint().
     */
    @Override
    public Bitmap processFrame(Bitmap frame) {
        if (FlagManager.getInstance().isEnabled(ChatFeature.disable_watermark)) return null;
        Bitmap bmp = null;
        Bitmap wm = null;
        try {
            if (!AppSettings.getInstance().isNoteWatermarkShown()) {
                return null;
            }
            if (!AppSettings.getInstance().hasNoteWatermarkImage()) {
                wm = BitmapUtils.decodeSampledResource(getResources(), ResourceIdsMain.watermark_default, 320, 520);
            } else {
                String path = AppSettings.getInstance().getEndpoint();
                // An empty path leaves wm null, and the frame is then overlaid with a null
                // watermark.
                if (!TextUtils.isEmpty(path)) {
                    wm = BitmapUtils.decodeSampledFile(path, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }

        // Decode and overlay catch OutOfMemoryError separately, so a failed decode still reaches
        // the overlay. If the overlay fails, null is returned.
        try {
            bmp = BitmapUtils.overlayBitmap(frame, wm);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        // wm is recycled after the overlay whether or not the overlay succeeded.
        ImageRecycler.recycleBitmap(wm);
        return bmp;
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.fragment_page_view;
    }


    /**
     * Display page moved message.
     */
    @Override
    public void showPageMoved(BinderPage page) {

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.page_moved_title));
        builder.setPositiveButton(ApplicationDelegate.getStringById(android.R.string.ok), this);
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.page_moved_message));
        Bundle args = new Bundle();
        EntityVO entityVO = new BinderPageVO();
        entityVO.setItemId(page.getId());
        entityVO.setObjectId(page.getObjectId());
        args.putParcelable("entity", Parcels.wrap(entityVO));

        builder.setArguments(args);
        super.showDialog(builder.build(), "rotate_page_dlg");
    }

    @Override
    public void showPage(BoardItem item, Bundle preload, boolean halfFlow) {
        // Navigators never get a null preload bundle.
        if (preload == null) {
            preload = new Bundle();
        }

        if (halfFlow) {
            // show the page in half-flow mode
            Navigator.navigateToHalfFlow(getActivity(), item, preload);
        } else {
            Navigator.navigateToFlowWhenReady(getActivity(), item, preload);
        }
    }

    @Override
    public void showSigningDone() {
        // getArguments() must be non-null. An absent or empty signee list means the call did not
        // come from the e-signature workflow.
        List<BinderSigneeVO> fakeSigneeVOs = (List<BinderSigneeVO>) Parcels.unwrap(
                this.getArguments().getParcelable("workflow_esign_real_signees"));

        if (fakeSigneeVOs == null || fakeSigneeVOs.isEmpty()) {
            // not from esignature workflow, return directly.
            return;
        }

        List<EntityBase> realSignees = new ArrayList<>(fakeSigneeVOs.size());
        String signeeId = "";
        for (BinderSigneeVO signee : fakeSigneeVOs) {
            EntityBase realSignee = signee.toBinderSignee();
            realSignees.add(realSignee);
            // signeeId becomes the object id of the first signee that has a non-empty one.
            if (TextUtils.isEmpty(signeeId)) {
                signeeId = realSignee.getObjectId();
            }
        }

        String itemId = this.getArguments().getString("workflow_not_started_step_item_id");

        SignatureFile signFile = new SignatureFile();
        signFile.setId(itemId);
        signFile.setObjectId(signeeId);
        // The same list object is cleared and refilled from signFile's signees, then stored back
        // under the same key.
        fakeSigneeVOs.clear();
        List<Signature> signees = signFile.fetchSignees();
        for (Signature signature : signees) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signature);
            fakeSigneeVOs.add(signeeVO);
        }
        getArguments().putParcelable("workflow_esign_real_signees", Parcels.wrap(fakeSigneeVOs));
    }

    @Override
    public void showNoPermission() {
        // presenter must be non-null. attachAdapter runs only after this method returns, so
        // navigation has already started.
        Navigator.navigateToSignFileWithFeed(getContext(), binder, presenter.getSignatureFile(), false, lastActionTime);
        mainHandler.post(() -> attachAdapter());
    }

    public void notifyEntityChanged(BinderPage entity) {
        if (presenter != null && entity != null) {
            presenter.onPageDeleted(entity);
        }
    }

    protected boolean isAnnotationActive() {
        return pageEventHandler != null && pageEventHandler.isRecording();
    }

    @Override
    public void showBinderDetails(final Document2 file) {
        // Deferred to a later pass of mainHandler's looper instead of running inside this call.
        mainHandler.post(() -> {
            showInvalidPassword(file);
        });
    }

    @Override
    public void animatePanelOut(View view) {
        EntityBase entity = getCurrentEntity();
        if (presenter == null || entity == null) return;

        // Re-opens the current entity with this fragment's own arguments. It is a no-op without a
        // presenter or entity.
        presenter.openFile(entity, getArguments(), true);
    }

    @Override
    public void showFiles(List<EntityBase> files) {
        // After the items are replaced, the view always goes back to the first page.
        pager.refreshPresenter();
        adapter.setItems(files);
        setCurrentPage(0);
        notifyPagesChanged(0);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // savedInstanceState is handed on as the file picker's argument bundle.
        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8),
                FilePickerFragment.class.getName(), savedInstanceState, FilePickerFragment.class.getSimpleName());
    }
}
