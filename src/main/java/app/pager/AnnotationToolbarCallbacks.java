/*
 * Declares the contract between an annotation toolbar and its host: undo and redo availability and
 * actions, stroke width and color, tool selection driven by camera events, and the showing,
 * hiding, animating and enabling of side panels. No behavior lives here, so every rule about call
 * order and state belongs to the implementation.
 */
package app.pager;

import android.view.View;

import com.belrazo.meetsdk.MeetCameraHost;

public interface AnnotationToolbarCallbacks {
    boolean canUndo();
    boolean canRedo();

    /**
     * Width and color are plain ints; nothing here fixes their range or encoding.
     */
    void setWidth(int width);
    void onStrokePicked(MeetCameraHost.CameraEvent cameraEvent);
    void setColor(int color);
    void onColorPicked(MeetCameraHost.CameraEvent cameraEvent);



    void onPanelItemClicked(View view, int position);

    void resetTools();
    void onToolSelected(MeetCameraHost.CameraEvent cameraEvent);



    void showColorPicker();
    /**
     * Panel methods identify a panel only by the View passed in, with no id or index.
     */
    void bindPanel(View panelView);
    void unbindPanel(View panelView);
    void togglePanel(View panelView);
    void animatePanelIn(View panelView);
    void animatePanelOut(View panelView);

    void showPanel(View panelView);
    void dismissPanel(View panelView);


    void clearSelection();

    boolean isExpanded();
    void saveState();
    void collapseToolbar();
    void refresh();
    void expandToolbar();
    void selectPanel(View panelView);
    void showToolbar();
    void resetPosition();
    void showPanelDelayed(View panelView);
    void enableUndo();

    void onPanelClosed(View panelView);
    void onPanelOpened(View panelView);
    void onScrolled(int dx, int dy);
    void onPanelAttached(View panelView);
    void onPanelDetached(View panelView);
    void hideToolbar();
    void disableUndo();
    void hidePanels();
    void hidePanel(View panelView);
    void setMode(int mode);

    boolean isToolbarVisible();
    void setPanelEnabled(View panelView, boolean enabled);



    void undo();
    void redo();
    void setLocked(boolean locked);
    void setEnabled(boolean enabled);
}
