/*
 * Hosts a shared meeting page with an annotation action panel and a floating presenter video
 * frame. onViewCreated inflates the panel, wires container taps and layout changes, and calls
 * refreshAnnotationToolbar. That method chooses live screen-share tools or file-share tools from
 * the meeting state held by LiveMeetManager. Panel events arrive through actionListener and go to
 * whichever file-share or screen-share annotator exists, and to the PageCallback the host
 * supplied. The annotating, toolbarExpanded and isLandscape flags together decide the video
 * frame's margins, and each margin method recomputes them from marginUnit and the shared
 * drawableWidth.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.annotation.AnnotationToolsFragment;
import app.annotation.ToolItem;
import app.binder.support.SharedCache;
import core.AppContext;
import annotation.ElementType2;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.talvavia.AnnotationTool;
import app.talvavia.AnnotationTool.ToolType;
import app.flags.FlagManager;
import app.meet.MeetSessionController;
import app.resources.ChatFeature;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.undo.UndoRedoManager;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.meet.video.main.VideoContainerView;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.meetsdk.TalvaViaComponent;
import com.belrazo.meetsdk.MeetAnnotator;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.screenshare.ScreenShareAnnotator;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import meet.video.state.VideoWindowMode;

import java.util.ArrayList;
import java.util.List;

public abstract class PageViewFragment extends BaseFragment2 {
    private static final String logTag = "a";
    /**
     * Pixel width of the annotation tool icon bitmap. It is static, so all instances share it, and
     * it is added to the video frame's right and bottom margins.
     */
    private static int drawableWidth;
    /**
     * Set by onAnnotationStarted and cleared by onAnnotationStopped and refreshAnnotationToolbar.
     * It selects the annotation margins and stops container taps from toggling the panel.
     */
    private boolean annotating;
    /**
     * Last expand state the panel reported. It chooses expanded or compact margins while
     * annotating and in showPresenterVideo.
     */
    private boolean toolbarExpanded;
    /**
     * Read only in onStart, through setShowVideoOnStart.
     */
    private boolean showVideoOnStart = false;
    private ProgressBar progressBar;
    private LiveSharingActionPanel actionPanel;
    private PageCallback pageCallback;
    /**
     * Tracked from root view layout changes. Only a change of orientation triggers
     * updateVideoFrameMargins.
     */
    private boolean isLandscape = false;
    /**
     * Pixel size of the video_frame_margin dimension. Each video frame margin is a multiple of it,
     * sometimes plus drawableWidth.
     */
    private int marginUnit;
    private LiveMeetFragmentContainer fragmentContainer;
    private MXVideoFrame videoFrame;
    private LiveMeetFragmentContainer.MotionEventListener containerListener;
    private ActionPanelVisibilityProvider actionPanelVisibilityProvider;
    /**
     * Receives the action panel's events. configureActionPanel installs it on the panel, so it
     * starts getting events only after inflateActionPanel has run.
     */
    private LiveSharingActionPanel.ActionEventListener actionListener = new LiveSharingActionPanel.ActionEventListener() {
        // Leaves annotation mode and notifies the callback before the annotators are touched.
        // Afterwards restoreVideoMargins puts the video frame back at its non-annotating position.
        @Override
        public void onAnnotationStopped() {
            Log.d(logTag, "onAnnotationStopped");
            annotating = false;
            if (pageCallback != null) {
                pageCallback.onAnnotationModeExited();
            }
            // Each annotator that exists is switched off, so a screen-share annotator is stopped
            // even when a file-share annotator exists.
            MeetAnnotator meetAnnotator = getMeetAnnotator();
            ScreenShareAnnotator screenShareAnnotator = getScreenShareAnnotator();
            if (meetAnnotator != null) {
                meetAnnotator.setMode(MeetAnnotator.AnnotatorMode.None);
            }
            if (screenShareAnnotator != null) {
                screenShareAnnotator.stop();
            }
            restoreVideoMargins();
        }

        // Marks annotation mode and positions the video frame for the toolbar: compact margins
        // when it is collapsed, expanded margins when it is expanded. Only the screen-share
        // annotator is started here; a file-share annotator is not touched.
        @Override
        public void onAnnotationStarted(int toolId) {
            Log.d(logTag, "onAnnotationStarted");
            annotating = true;
            if (pageCallback != null) {
                pageCallback.onAnnotationModeEntered();
            }
            if (!toolbarExpanded) {
                setCompactVideoMargins();
            } else {
                setExpandedVideoMargins();
            }
            ScreenShareAnnotator screenShareAnnotator = getScreenShareAnnotator();
            if (screenShareAnnotator != null) {
                screenShareAnnotator.start();
            }
        }

        @Override
        public void onAnnotationClicked() {
            Log.d(logTag, "onAnnotationClicked");
        }

        // Records the toolbar state on every call but moves the video frame only while annotating.
        // Outside annotation mode the stored value is used the next time annotation starts.
        @Override
        public void onExpandStateChanged(boolean expanded) {
            toolbarExpanded = expanded;
            if (annotating) {
                if (!toolbarExpanded) {
                    setCompactVideoMargins();
                } else {
                    setExpandedVideoMargins();
                }
            }
        }

        // Loads the vector path of the callback's current page; on success this locks the page and
        // opens the web note editor. Nothing happens without a callback.
        @Override
        public void onWebPageEditStarted() {
            Log.d(logTag, "onWebPageEditStarted");
            if (pageCallback != null) {
                Page page = pageCallback.getCurrentPage();
                loadVectorPath(page);
            }
        }

        // Looks up the element type the panel registered for actionId in toolKeys and translates
        // it to the annotator's tool type. An id with no entry, or a type not listed, leaves
        // ToolType.None. For example, an id mapped to Rect selects RoundRect.
        @Override
        public void onAnnotationToolSelected(int actionId) {
            Log.d(logTag, "onAnnotationToolSelected id=" + actionId);
            ElementType2 elementType = actionPanel.toolKeys.get(actionId);
            ToolType tool = ToolType.None;
            if (elementType == ElementType2.Points) {
                tool = ToolType.Handwriting;
            } else if (elementType == ElementType2.Highlight) {
                tool = ToolType.Highlight;
            } else if (elementType == ElementType2.Line) {
                tool = ToolType.Line;
            } else if (elementType == ElementType2.Rect) {
                tool = ToolType.RoundRect;
            } else if (elementType == ElementType2.ArrowLine) {
                tool = ToolType.Arrow;
            } else if (elementType == ElementType2.Eraser) {
                tool = ToolType.Eraser;
            } else if (elementType == ElementType2.LaserPointer) {
                tool = ToolType.LaserPointer;
            } else if (elementType == ElementType2.Ellipse) {
                tool = ToolType.Ellipse;
            } else if (elementType == ElementType2.Select) {
                tool = ToolType.Select;
            } else if (elementType == ElementType2.Text) {
                tool = ToolType.Text;
            } else if (elementType == ElementType2.Image) {
                tool = ToolType.Image;
            } else if (elementType == ElementType2.Signature) {
                tool = ToolType.Signature;
            } else if (elementType == ElementType2.AudioBubble) {
                tool = ToolType.AudioBubble;
            } else if (elementType == ElementType2.VoiceTag) {
                tool = ToolType.VoiceTag;
            } else if (elementType == ElementType2.UserPointer) {
                tool = ToolType.UserPointer;
            }

            // The file-share annotator takes precedence; the screen-share annotator receives the
            // tool only when no file share exists. The callback is notified and the panel hidden
            // whichever annotator received the tool.
            AnnotationTool meetAnnotator = (AnnotationTool) getMeetAnnotator();
            ScreenShareAnnotator screenShareAnnotator = getScreenShareAnnotator();
            if (meetAnnotator != null) {
                meetAnnotator.setTool(tool);
            } else if (screenShareAnnotator != null) {
                screenShareAnnotator.setTool(tool);
            }
            if (pageCallback != null) {
                pageCallback.onToolActivated();
            }
            if (actionPanel != null) {
                actionPanel.hidePanel();
            }
        }

        // A picked color goes to the file-share annotator when one exists. Only in the
        // screen-share branch are the panel's pen, highlight and arrow defaults also set to the
        // picked color.
        @Override
        public void onColorPicked(int color) {
            Log.d(logTag, "onColorPicked");
            MeetAnnotator meetAnnotator = getMeetAnnotator();
            ScreenShareAnnotator screenShareAnnotator = getScreenShareAnnotator();
            if (meetAnnotator != null) {
                meetAnnotator.setColor(color);
            } else if (screenShareAnnotator != null) {
                screenShareAnnotator.setColor(color);
                actionPanel.setDefaultArrowColor(color);
                actionPanel.setDefaultHighlightColor(color);
                actionPanel.setDefaultPenColor(color);
            }
        }

        // Returns true only when a callback exists, it has a current page, and that page's type
        // code equals 20. Every other case returns false.
        @Override
        public boolean isWebNotePage() {
            Log.d(logTag, "isWebNotePage");
            if (pageCallback != null) {
                Page page = pageCallback.getCurrentPage();
                if (page != null && page.getPageType() == 20) {
                    return true;
                }
            }
            return false;
        }

        // Applies size to the file-share annotator and also to the screen-share annotator when
        // each exists. Tool and color, by contrast, go to only one annotator.
        @Override
        public void onStrokeSizeChanged(int alpha, int size) {
            Log.d(logTag, "onStrokeSizeChanged");
            if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setStrokeWidth(size);
            }
            ScreenShareAnnotator screenShareAnnotator = getScreenShareAnnotator();
            if (screenShareAnnotator != null) {
                screenShareAnnotator.setStrokeWidth(size);
            }
        }

        @Override
        public void onStrokeSizeWindowClosed() {
            Log.d(logTag, "onStrokeSizeWindowClosed");
        }

        // Undo goes to the screen-share annotator when one exists; otherwise the app-wide
        // UndoRedoManager handles it. Redo below follows the same rule.
        @Override
        public void onUndoButtonClicked(View view) {
            Log.d(logTag, "onUndoButtonClicked");
            ScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null)
                annotator.undo();
            else
                UndoRedoManager.getInstance().undo();
        }

        @Override
        public void onRedoButtonClicked(View view) {
            Log.d(logTag, "onRedoButtonClicked");
            ScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null)
                annotator.redo();
            else
                UndoRedoManager.getInstance().redo();
        }

        @Override
        public void onColorSelectButtonClicked(View view) {
            Log.d(logTag, "onColorSelectButtonClicked");
        }

        // Opens the annotation tools screen in a stack activity. If the meeting's session
        // controller is cached under the meet id and has a config, its annotation config is passed
        // as extra_annotation_config; otherwise the bundle is sent empty.
        @Override
        public void onMoreButtonClicked(View view) {
            Log.d(logTag, "onMoreButtonClicked");
            Bundle bundle = new Bundle();
            MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (controller != null && controller.getConfig() != null)
                bundle.putInt("extra_annotation_config", controller.getConfig().getAnnotationConfig());
            UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), AnnotationToolsFragment.class.getName(), bundle);
        }

        @Override
        public void onDoneButtonClicked(View view) {
            Log.d(logTag, "onDoneButtonClicked");
        }

        @Override
        public void onSnapButtonClicked(View view) {
            Log.d(logTag, "onSnapButtonClicked");
            if (pageCallback != null) {
                pageCallback.onSnapshotRequested();
            }
        }

        // b selects the laser pointer. True switches the file-share annotator to LaserPointer mode
        // and reports a tool activation; false returns it to None and reports leaving annotation
        // mode. The screen-share annotator is not changed in either case.
        @Override
        public void onLaserPointerClicked(View view, boolean b) {
            Log.d(logTag, "onLaserPointerClicked");
            if (b) {
                MeetAnnotator.AnnotatorMode mode = MeetAnnotator.AnnotatorMode.LaserPointer;
                if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                    LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setMode(mode);
                }
                if (pageCallback != null) {
                    pageCallback.onToolActivated();
                }
            } else {
                MeetAnnotator.AnnotatorMode mode = MeetAnnotator.AnnotatorMode.None;
                if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                    LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setMode(mode);
                }
                if (pageCallback != null) {
                    pageCallback.onAnnotationModeExited();
                }
            }
        }

        @Override
        public void onToolSelectedClicked(View view) {
            Log.d(logTag, "onToolSelectedClicked");
        }

        @Override
        public void onDeleteButtonClicked(View view) {
            Log.d(logTag, "onDeleteButtonClicked");
            // Confirming stops the file share. The result of stopShare is ignored and a failure is
            // logged.
            MXAlertDialog.showConfirmDialog(getContext(), null,
                    getString(StringRes.delete_annotations_message), StringRes.delete_annotations_button, new MXAlertDialog.ConfirmCallback() {
                        @Override
                        public void onPositiveClick() {
                            if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                                LiveMeetManager.getInstance().getFileShareProvider().stopShare(new MeetCallback<Boolean>() {
                                    @Override
                                    public void onCompleted(Boolean result) {
                                    }

                                    @Override
                                    public void onFailed(MeetError error) {
                                        Log.e(logTag, "stopShare failed, error={}", error);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
        }
    };
    /**
     * True when the current user may edit others' content, or the user is host or presenter.
     * refreshAnnotationToolbar shows annotation buttons only when this holds.
     */
    private boolean isAnnotationRestricted() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().canEditOthersContent() || LiveMeetManager.getInstance().isHost() || LiveMeetManager.getInstance().isPresenter();
    }

    /**
     * Returns null when no file share is running, so callers check before use.
     */
    private MeetAnnotator getMeetAnnotator() {
        TalvaViaComponent fileShareProvider = LiveMeetManager.getInstance().getFileShareProvider();
        return fileShareProvider != null ? fileShareProvider.getAnnotator() : null;
    }

    /**
     * Returns null when no screen-share provider exists.
     */
    private ScreenShareAnnotator getScreenShareAnnotator() {
        ScreenShareProvider screenshareProvider = LiveMeetManager.getInstance().getScreenShareProvider();
        return screenshareProvider != null ? screenshareProvider.getAnnotator() : null;
    }

    /**
     * Live annotation on a shared screen is allowed only for a viewer. The screen must be shared,
     * the user must not be the presenter, a primary roster must exist, and an existing
     * screen-share provider must report ready. A missing provider does not block it: a
     * non-presenter viewing a share with no provider yet gets true.
     */
    private static boolean isLiveAnnotationAllowed() {
        // check if sharing screen
        if (!LiveMeetManager.getInstance().isScreenSharing())
            return false;
        if (LiveMeetManager.getInstance().isPresenter())
            return false;
        if (LiveMeetManager.getInstance().getPrimaryRoster() == null) {
            return false;
        }
        if (LiveMeetManager.getInstance().getScreenShareProvider() != null
                && !LiveMeetManager.getInstance().getScreenShareProvider().isReady()) {
            return false;
        }
        return true;
    }

    /**
     * False without a callback or a current page; otherwise PageHelper decides whether the page
     * takes annotations.
     */
    private boolean isPageAnnotatable() {
        if (pageCallback != null) {
            Page page = pageCallback.getCurrentPage();
            if (page == null)
                return false;

            return PageHelper.isAnnotatable(page);
        }

        return false;
    }

    /**
     * Laser support follows whether PageHelper can render the current page. Returns false without
     * a callback or a page.
     */
    private boolean isPageLaserSupported() {
        if (pageCallback != null) {
            Page page = pageCallback.getCurrentPage();
            if (page == null)
                return false;

            return PageHelper.isRenderable(page);
        }

        return false;
    }

    /**
     * Reads the page being shared from LiveMeetManager rather than the callback's page. It is true
     * only when that page's creator is the current user.
     */
    private static boolean isSessionNoteEditable() {
        Page page = LiveMeetManager.getInstance().getSharingPage();
        if (page == null)
            return false;

        BoardUser creator = page.getCreator();
        if (creator != null && creator.isMyself2())
            return true;
        return false;
    }

    /**
     * True only when the current page has type 0, the current user created it, and the primary
     * roster entry is also the current user. refreshAnnotationToolbar uses this to start
     * annotation automatically.
     */
    private boolean isFirstPageAnnotatable() {
        if (pageCallback != null) {
            Page page = pageCallback.getCurrentPage();
            if (page == null)
                return false;

            if (page.getPageType() == 0 && page.getCreator() != null && page.getCreator().isMyself2() && LiveMeetManager.getInstance().getPrimaryRoster() != null && LiveMeetManager.getInstance().getPrimaryRoster().isMyself2())
                return true;
        }

        return false;
    }

    /**
     * Requests the page's vector path asynchronously and, on success, opens the web note editor
     * with it. Pages with no original resource name, or with a name ending in .eml or .html, are
     * skipped without any message. Errors are only logged, and progress reports are ignored.
     */
    private void loadVectorPath(final Page page) {
        if (page != null) {
            String resourceName = page.getOriginalResourceName();
            if (resourceName != null && !resourceName.endsWith(".eml") && !resourceName.endsWith(".html")) {
                page.createVectorPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onIntProperty(String property, int errorCode, String errorMessage) {
                        Log.e(logTag, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                    }

                    @Override
                    public void onLongProperty(String property, long bytesDone, long bytesTotal) {

                    }

                    @Override
                    public void onStringProperty(String property, String vectorPath) {
                        Log.i(logTag, "downloadVectorPath(), result={}", vectorPath);
                        openWebNoteEditor(page, vectorPath);
                    }
                });
            }
        }
    }

    /**
     * Hands the meeting's shared video container to videoFrame in presenting mode and positions
     * the frame for the current toolbar state. When video is not joined, the frame is hidden
     * instead. Returns early if the frame or the container does not exist yet.
     */
    public void showPresenterVideo() {
        if (videoFrame == null)
            return;
        VideoContainerView videoContainer = LiveMeetManager.getInstance().getVideoContainer();
        if (videoContainer == null)
            return;

        if (LiveMeetManager.getInstance().isVideoJoined()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoContainer.setOwnerView(videoFrame);
            videoContainer.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModePresenting);
            if (toolbarExpanded)
                setExpandedVideoMargins();
            else
                setCompactVideoMargins();
        } else {
            videoFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a single tap on the page container. Outside annotation mode it toggles the action
     * panel: a visible panel without its top icon is hidden, and any other state shows it, subject
     * to the visibility provider when one is set. During annotation, taps only reach
     * containerListener.
     */
    private void onContainerTouched() {
        // ignore touch events for co-browsing
        if (LiveMeetManager.getInstance().isCoBrowsing()) {
            return;
        }

        if (containerListener != null) {
            containerListener.onSingleTap();
        }
        if (!annotating) {
            if (actionPanel.getVisibility() == View.VISIBLE && !actionPanel.isTopIconShown()) {
                actionPanel.setVisibility(View.GONE);
            } else {
                if (actionPanelVisibilityProvider != null) {
                    actionPanel.setVisibility(actionPanelVisibilityProvider.shouldShowActionPanel() || actionPanel.isTopIconShown() ? View.VISIBLE : View.GONE);
                } else {
                    actionPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Compares width and height to detect orientation and re-lays out the video frame only when
     * the orientation flips. For example, a root view 1920 wide and 1080 high is landscape, so a
     * change from portrait updates the margins once, and later resizes that stay landscape do
     * nothing.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean landscape = v.getWidth() > v.getHeight();
        if (landscape != isLandscape) {
            isLandscape = landscape;
            updateVideoFrameMargins();
        }
    }

    /**
     * Takes the web editor lock on the page before opening anything. On success the editor opens
     * with request code 302 and reports to the parent fragment if there is one, otherwise to this
     * fragment. A lock error shows the editing-conflict dialog, with this fragment as its button
     * listener.
     */
    private void openWebNoteEditor(final Page page, final String vectorPath) {
        LiveMeetManager.getInstance().lockWebEditor2(page, true, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                BinderPageVO binderPage = new BinderPageVO();
                binderPage.setItemId(page.getId());
                binderPage.setObjectId(page.getObjectId());
                Fragment webNoteTargetFragment = (getParentFragment() == null ? PageViewFragment.this : getParentFragment());
                WebNoteFragment.startUpdateWebNote(getActivity(), webNoteTargetFragment, 302, PageHelper.getPageName(page), vectorPath, binderPage);
            }

            @Override
            public void onError3(int i, String s) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                builder.setMessage(ApplicationDelegate.getStringById(StringRes.note_editing_conflict))
                        .setPositiveButton(StringRes.ok, PageViewFragment.this);
                showDialog3(builder.build(), "dlg_tag_note_editing_conflict");
            }
        });
    }

    /**
     * In portrait the frame sits bottom-right with a right margin of two units and a bottom margin
     * of three units plus the icon width. In landscape the expanded margins are used. For example,
     * with marginUnit 8 and drawableWidth 48, the portrait margins are right 16 and bottom 72.
     */
    private void restoreVideoMargins() {
        if (isLandscape) {
            setExpandedVideoMargins();
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0, 0, marginUnit * 2, marginUnit * 3 + drawableWidth);
            videoFrame.setLayoutParams(params);
        }
    }

    /**
     * Produces the same margins as restoreVideoMargins; it is called while annotating with a
     * collapsed toolbar.
     */
    private void setCompactVideoMargins() {
        if (isLandscape) {
            setExpandedVideoMargins();
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0, 0, marginUnit * 2, marginUnit * 3 + drawableWidth);
            videoFrame.setLayoutParams(params);
        }
    }

    /**
     * Applies regardless of orientation, widening the right margin by two more units plus the icon
     * width. With marginUnit 8 and drawableWidth 48, the right margin is 80 and the bottom margin
     * 72.
     */
    private void setExpandedVideoMargins() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, marginUnit * 4 + drawableWidth, marginUnit * 3 + drawableWidth);
        videoFrame.setLayoutParams(params);
    }

    /**
     * Must be set before the fragment starts to take effect on that start.
     */
    public void setShowVideoOnStart(boolean enable) {
        showVideoOnStart = enable;
    }

    /**
     * Outside annotation mode only the right margin changes: four units plus the icon width in
     * landscape, two units in portrait. Left, top, bottom and gravity are kept. In annotation mode
     * the toolbar-dependent margins are applied instead.
     */
    public void updateVideoFrameMargins() {
        if (videoFrame != null) {
            if (annotating) {
                if (toolbarExpanded)
                    setExpandedVideoMargins();
                else
                    setCompactVideoMargins();
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                int right = isLandscape ? marginUnit * 4 + drawableWidth : marginUnit * 2;
                params.setMargins(params.leftMargin, params.topMargin, right, params.bottomMargin);
                videoFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Works like updateVideoFrameMargins but also sets the bottom margin to marginPx. During
     * annotation marginPx is ignored and the annotation margins are applied.
     */
    public void setVideoBottomMargin(int marginPx) {
        if (videoFrame != null) {
            if (annotating) {
                if (toolbarExpanded)
                    setExpandedVideoMargins();
                else
                    setCompactVideoMargins();
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                int right = isLandscape ? marginUnit * 4 + drawableWidth : marginUnit * 2;
                params.setMargins(params.leftMargin, params.topMargin, right, marginPx);
                videoFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Resets the file-share annotator. Requires an active file share, because the provider
     * returned by LiveMeetManager is used directly.
     */
    public void clearAnnotations() {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).reset();
    }

    /**
     * Passes the item id to the file-share annotator's onTextChanged; requires an active file
     * share.
     */
    public void selectAnnotationItem(String id) {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).onTextChanged(id);
    }

    /**
     * Calls finish on the file-share annotator; requires an active file share.
     */
    public void resetSelection() {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).finish();
    }

    /**
     * Calls clear on the file-share annotator; requires an active file share.
     */
    public void deleteSelectedItem() {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).clear();
    }

    /**
     * Null until onViewCreated has inflated the panel.
     */
    public LiveSharingActionPanel getActionPanel() {
        return actionPanel;
    }

    /**
     * Forwards the bubble tag to the file-share annotator; requires an active file share.
     */
    public void showBubbleTag(BubbleTagData bubbleTagData) {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).onBubbleTag(bubbleTagData);
    }

    /**
     * Only inflates and stores the root view; the child views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "PageViewFragment onCreateView");

        this.rootView = inflater.inflate(LayoutRes.fragment_live_page_view, container, false);
        return rootView;
    }

    /**
     * When the frame holds a child, the shared video container's owner is cleared before the view
     * is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (videoFrame != null && videoFrame.getChildCount() != 0) {
            // release current container
            VideoContainerView container = LiveMeetManager.getInstance().getVideoContainer();
            if (container != null)
                container.setOwnerView(null);
        }
        super.onDestroyView();
    }

    /**
     * Shows presenter video at each start only when setShowVideoOnStart requested it; by then
     * onViewCreated has set videoFrame.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (showVideoOnStart)
            showPresenterVideo();
    }

    /**
     * The order matters: the panel is inflated before refreshAnnotationToolbar reads it, and
     * marginUnit and drawableWidth are set before any margin is computed. The layout listener is
     * added last, so orientation tracking starts only after the toolbar is configured.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initActionPanel(view);
        progressBar = view.findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.GONE);
        fragmentContainer = view.findViewById(ViewIds.fragment_container);
        videoFrame = view.findViewById(ViewIds.video_frame);
        // Container taps go through onContainerTouched, which notifies containerListener and
        // toggles the panel.
        fragmentContainer.setMotionEventListener(() -> onContainerTouched());
        videoFrame.clearClickListener();

        marginUnit = ApplicationDelegate.getDimensionPixelSize2(DimenRes.video_frame_margin);
        // Because drawableWidth is static, the icon bitmap is measured once per process and reused
        // by later instances. A measured width of 0 would cause it to be measured again on each
        // view creation.
        if (drawableWidth == 0) {
            drawableWidth = ((BitmapDrawable) ApplicationDelegate.getDrawable3(ResourceIdsMain.annotation_tool_icon)).getBitmap().getWidth();
        }

        refreshAnnotationToolbar();
        rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    private void initActionPanel(View view) {
        inflateActionPanel(view);
    }

    /**
     * This setter and setUndoEnabled do nothing before the panel is inflated.
     */
    public void setRedoEnabled(boolean isEnabled) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(isEnabled);
        }
    }

    public void setUndoEnabled(boolean isEnabled) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(isEnabled);
        }
    }

    /**
     * A ViewStub can be inflated only once, so this must run once per view. It swaps in the live
     * sharing panel layout, keeps the inflated panel and applies the default configuration.
     */
    private void inflateActionPanel(View view) {
        ViewStub actionView = view.findViewById(ViewIds.action_panel_stub);
        actionView.setLayoutResource(LayoutRes.live_sharing_action_panel);
        actionPanel = (LiveSharingActionPanel) actionView.inflate().findViewById(ViewIds.action_panel);
        configureActionPanel();
    }

    /**
     * Sets file-share defaults (pen size 4, palette colors at indexes 3 and 6) and installs
     * actionListener again on every call. An attendee gets the panel hidden here when recording is
     * not allowed; otherwise visibility follows the provider or defaults to visible. The toolbar
     * is reset last, after visibility is settled.
     */
    private void configureActionPanel() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AppContext.COLOR_PALETTE[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AppContext.COLOR_PALETTE[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AppContext.COLOR_PALETTE[6]);
        actionPanel.setOnActionEventListener(actionListener);
        actionPanel.setAnnotationMoreButtonVisibility(true);
        if (!MeetFeatureConfig.isRecordingAllowed() && LiveMeetManager.getInstance().isAttendee()) {
            actionPanel.setVisibility(View.GONE);
        } else {
            if (actionPanelVisibilityProvider != null) {
                actionPanel.setVisibility(actionPanelVisibilityProvider.shouldShowActionPanel() || actionPanel.isTopIconShown() ? View.VISIBLE : View.GONE);
            } else {
                actionPanel.setVisibility(View.VISIBLE);
            }
        }
        actionPanel.resetToolbar();
    }

    /**
     * Live screen-share defaults: all three tools use yellow, arrow size 1, undo and redo are
     * enabled, and the more button is hidden. Six ToolItems, all marked true, are passed to
     * setActiveTools in the order listed.
     */
    private void setupDefaultTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);
        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);
        setUndoEnabled(true);
        setRedoEnabled(true);
        actionPanel.setAnnotationMoreButtonVisibility(false);

        List<ToolItem> list = new ArrayList<>(8);
        list.add(new ToolItem(11, true));
        list.add(new ToolItem(4, true));
        list.add(new ToolItem(5, true));
        list.add(new ToolItem(3, true));
        list.add(new ToolItem(2, true));
        list.add(new ToolItem(0, true));
        actionPanel.setActiveTools(list);
    }

    /**
     * Rebuilds the panel from meeting state. Any annotation in progress is ended first and the
     * callback told. Co-browsing hides the panel and stops here. Otherwise the panel is shown,
     * switched to screen-share mode when sharing, and given the presenter state and the
     * controller's tool mask, and then set up for live or file-share tools.
     */
    public void refreshAnnotationToolbar() {
        if (annotating) {
            annotating = false;
            if (pageCallback != null) {
                pageCallback.onAnnotationModeExited();
            }
        }

        if (actionPanel != null) {
            if (LiveMeetManager.getInstance().isCoBrowsing()) {
                actionPanel.setVisibility(View.GONE);
                return;
            }

            actionPanel.setVisibility(View.VISIBLE);
            if (LiveMeetManager.getInstance().isScreenSharing())
                actionPanel.enterScreenShareMode();
            actionPanel.setPresenterState(LiveMeetManager.getInstance().isPresenter(), isSessionNoteEditable());
            actionPanel.setEditing(false);
            MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (controller != null && controller.getConfig() != null)
                actionPanel.setToolMask(controller.getConfig().getAnnotationConfig());

            boolean showAnnoButton = true;
            boolean showLaserButton = false;
            // The live path keeps showAnnoButton true and showLaserButton false; the file-share
            // path derives both from the current page.
            if (FlagManager.getInstance().isEnabled(ChatFeature.live_annotation) && isLiveAnnotationAllowed()) {
                setupDefaultTools();
            } else {
                configureActionPanel();
                showAnnoButton = isPageAnnotatable();
                showLaserButton = isPageLaserSupported();
            }
            // A controller config replaces the page-based annotation result entirely, including a
            // false result from isPageAnnotatable.
            if (controller != null && controller.getConfig() != null) {
                showAnnoButton = controller.getConfig().isAnnotationEnabled();
            }

            // Both buttons still need isAnnotationRestricted, and annotation additionally needs
            // the room repository loaded. For example, a host on an annotatable page with no
            // controller config, while rooms are still loading, gets showAnnoButton false.
            if (showAnnoButton && (isAnnotationRestricted()) && (CoreManager.getInstance().getRoomRepository().isLoaded())) {
                showAnnoButton = true;
            } else {
                showAnnoButton = false;
            }
            if (showLaserButton && isAnnotationRestricted())
                showLaserButton = true;
            else
                showLaserButton = false;

            Log.d(logTag, "refreshAnnotationToolbar: showAnnotation={}, showLaser={}", showAnnoButton, showLaserButton);
            actionPanel.updateUndoRedo(showAnnoButton, showLaserButton);
            // When the current user created a type 0 page and is the primary roster, annotation
            // starts on its own after 100 ms, posted to this thread's handler.
            if (isFirstPageAnnotatable())
                new Handler().postDelayed(() -> refreshActionPanelDelayed(), 100);
        }
    }

    /**
     * Animates the panel in, collapses it and then enters annotation mode.
     */
    private void refreshActionPanelDelayed() {
        actionPanel.animateView(true);
        actionPanel.hidePanel();
        actionPanel.startAnnotation();
    }

    /**
     * Asks the file-share annotator to save; requires an active file share.
     */
    public void saveAnnotations() {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).save();
    }


    /**
     * The listener receives onSingleTap for every container tap except during co-browsing,
     * including taps while annotating.
     */
    public void setContainerListener(LiveMeetFragmentContainer.MotionEventListener containerListener) {
        this.containerListener = containerListener;
    }

    /**
     * When set, the provider decides panel visibility in configureActionPanel and on container
     * taps. A shown top icon keeps the panel visible regardless of its answer.
     */
    public void setActionPanelVisibilityProvider(ActionPanelVisibilityProvider actionPanelVisibilityProvider) {
        this.actionPanelVisibilityProvider = actionPanelVisibilityProvider;
    }

    /**
     * Until a callback is set, the page checks return false and the annotation notifications are
     * skipped.
     */
    public void setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Passes colors to the file-share annotator's onSelectionChanged; requires an active file
     * share.
     */
    public void setColorPalette(int[] colors) {
        ((AnnotationTool) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).onSelectionChanged(colors);
    }

    /**
     * Supplied by the host through setPageCallback. getCurrentPage feeds the page checks, and the
     * other methods report annotation mode changes, tool activation and snapshot requests.
     */
    public interface PageCallback {
        Page getCurrentPage();

        void onToolActivated();

        void onAnnotationModeEntered();

        void onSnapshotRequested();

        void onAnnotationModeExited();
    }

    /**
     * Lets the host hide the action panel. Its answer is overridden whenever the panel's top icon
     * is shown.
     */
    public interface ActionPanelVisibilityProvider {
        boolean shouldShowActionPanel();
    }
}
