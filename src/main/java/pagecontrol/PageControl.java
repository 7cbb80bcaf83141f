/*
 * Defines the callbacks a hosted page uses to read its host's signer details and layout measures,
 * and to report editing, page, text, bubble, signature and media events. Eleven members are
 * abstract, so every implementer must supply the signature and initials paths, full name, date
 * formatting, branding color, both bar heights, the undo and redo toggles, the shape tool setter
 * and the SVG-added callback. Every other member has a default body: each boolean query returns
 * false and each void callback does nothing, so a host overrides only the events it handles. The
 * interface holds no state.
 */
package pagecontrol;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.annotation.svg.BubbleTagElement;
import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.Date;
import java.util.List;

import annotation.ElementType2;
import model.TextTagData;
import selection.SignatureHelper;

/**
 * What a page view or page fragment asks of the screen that hosts it (PageView.setPageControl,
 * PageFragment.attachPageControl, CorePagerAdapter.setPageEventListener): the signer's data and
 * bar heights it lays out against, and its page, drawing, text, bubble and media events. The
 * hosts (the meet's SharingPageFragment, the floating meet preview) each handle a part of the
 * events; the rest do nothing for them.
 */
public interface PageControl {

    /**
     * The signer getters have no default, so even a host with no signer must implement each of
     * them.
     */
    String getSignaturePath();

    String getInitialsPath();

    String getFullName();

    String formatDate(Date date);

    int getBrandingColor();

    /**
     * Both bar heights are abstract, so the page can always read them; no unit or range is fixed
     * here.
     */
    float getToolBarHeight();

    float getSignBarHeight();

    /**
     * Undo and redo are toggled separately, so a host may enable one while the other stays off.
     */
    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void setShapeDrawTool(ElementType2 type);

    void onSvgElementAdded(SvgElement2 element);

    /**
     * Defaults to false, so a host that does not override it reports page data as disabled.
     */
    default boolean isPageDataEnabled() {
        return false;
    }

    default void refreshPageItems() {}

    default void onWebOrLocationPageShown() {}

    default void updateLaserPointer(String id, int x, int y) {}

    default void onElementTapped(String elementId) {}

    /**
     * These four flag queries all default to false, so an implementer that overrides none of them
     * reports a page that is neither editing-enabled, view-only, editable nor selection-enabled;
     * override the ones the host supports.
     */
    default boolean isEditingEnabled() {
        return false;
    }

    default boolean isViewOnly() {
        return false;
    }

    default boolean isEditable() {
        return false;
    }

    default boolean isSelectionEnabled() {
        return false;
    }

    /**
     * Returns false for any path, null included, unless overridden.
     */
    default boolean isSignatureValid(String path) {
        return false;
    }

    /**
     * Returns false for every comment, null or empty included, unless a host overrides it.
     */
    default boolean addComment(String comment) {
        return false;
    }

    default void onDismiss() {}

    default void onZoomChanged(boolean isZoom, RectF rect) {}

    default void onPageSwitched(String uuid) {}

    default void onPageRefresh() {}

    default void refreshPage() {}

    default void onPageLoaded() {}

    default void onPageRendered() {}

    default void onPageCleared() {}

    default void onPageUnlocked() {}

    /**
     * Width and height arrive as long values alongside the page id; the default ignores them.
     */
    default void onPageSizeChanged(String pageId, long width, long height) {}

    default void onClearRequested() {}

    default void onAnnotationUpdated(String userId, long updatedTime, long capturedTime) {}

    default void onWatermarkUpdated() {}

    default void onFullScreenChanged(boolean isFullScreen) {}

    default void onPan(float dx, float dy) {}

    default void onTouchPositionChanged(float x, float y) {}

    default void onPositionUpdated(Position newPosition) {}

    default void scrollToPosition(Position position) {}

    default void showDocumentInfo(Document2 file) {}

    default void onFileLoaded(Document2 file) {}

    default void onFileAdded(String pageId, String pageObjectId, String mime, long width, String name, String thumbnailUrl) {}

    default void onElementsLoaded(List<Element2> elements) {}

    default void onElementAdded(Element2 element) {}

    default void selectElement(Element2 element) {}

    default void selectElements(List<Element2> elements) {}

    default void onDrawingStarted() {}

    default void onDrawingCancelled() {}

    /**
     * The default drops every argument, so draw feedback reaches a host only if it overrides this.
     */
    default void onDrawRect(RectF rect, ElementType2 drawType, boolean firstMove, int currentPadding, boolean invalidateRect, boolean isClear) {}

    default void setDrawColor(Integer colorIndex, float alpha) {}

    default void onStrokeWidthChanged(Integer color, float strokeWidth) {}

    default void onToolModeChanged(ToolMode mode) {}

    default void setTheme(String themeType) {}

    default void showToolbar(boolean show) {}

    default void showShapeTools() {}

    default void hideKeyboard() {}

    /**
     * The default ignores every argument; colorIndex and color are boxed Integer values, so an
     * override must check them for null before unboxing.
     */
    default void showTextEditor(String action, float scaleX, float scaleY, Integer colorIndex, float alpha, Integer color, float lineWeight, Typeface typeface) {}

    default void showTextStyleBar(RectF zoomToRect, ElementType2 elementType, boolean bold, int textSize, boolean italic, boolean underline) {}

    default void onTextStyleChanged(String family, float fontSize, float fontYOffset, Integer color, float baseline, Integer synthesize, float letterSpacing, Typeface typeface) {}

    default void showTextTag(TextTagData textTagData, float offsetX, float offsetY) {}

    default void onTextTagPlaced(TextTagData textTagData, float startX, float startY) {}

    default void showTextSelection(boolean haveSelectedText, RectF location) {}

    default void clearTextSelection() {}

    default void showBubbleTag(BubbleTagData tagData) {}

    default void editBubbleTag(BubbleTagData tagData) {}

    default void hideBubbleTag() {}

    default void onBubbleTagAdded(BubbleTagData tagData) {}

    default void onBubbleTagUpdated(BubbleTagData tagData) {}

    default void onBubbleTextChanged(BubbleTagElement bubbleElement, String oldText) {}

    default void dismissBubbleEditor() {}

    default void showBubbleInfo(BubbleInfo bubbleInfo) {}

    default void onSignClicked() {}

    default void showSignaturePad() {}

    default void showInitialsPad() {}

    default void onSignatureSelected(SignatureHelper signature, String signatureSvgPath) {}

    default void onSignBarShown() {}

    default void onSignBarHidden() {}

    default void onSignBarAccepted() {}

    /**
     * The default ignores the session and its identifying strings and stores nothing.
     */
    default void onCameraSessionStarted(CameraSession session, String userId, String computerName, String sessionObjectId) {}

    default void showMessageInfo(CameraSession session, String ownerId, String postTime, String threadId) {}

    default void playVideo(String videoUrl) {}

    default void openMedia(String url, String title, String ownerName, long duration, String pageId, String elementId) {}

    /**
     * Like the other media callbacks, this does nothing unless overridden.
     */
    default void openFile(Document2 file) {}
}
