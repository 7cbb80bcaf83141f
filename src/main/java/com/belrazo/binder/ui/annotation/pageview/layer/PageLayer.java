/*
 * Declares only the nested Callback, the single route by which the annotation layer reports events
 * to its hosting screen and reads values back from it.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Position;

import java.util.List;

import annotation.ElementType2;
import model.TextTagData;
import selection.SignatureHelper;

/**
 * The annotation layer over a page.
 */
public interface PageLayer {

    /**
     * What the layer asks of the screen that hosts it (PageViewFragment): element, tag, stamp,
     * media and camera events, the signer's data for signature fields, and the bar heights it lays
     * fields out against.
     */
    interface Callback {
        /**
         * Receives plain float coordinates; the caller decides which space they are in.
         */
        void updateTagPosition(float x, float y);
        void showToastTip();
        void showCommentInput(float x, float y);
        /**
         * The undo and redo flags are pushed separately, so the host must track both.
         */
        void setUndoEnabled(boolean enabled);
        void setRedoEnabled(boolean enabled);
        void setShapeDrawTool(ElementType2 toolType);
        void onTextTagPlaced(TextTagData tag, float x, float y);
        void onSvgElementUpdated(SvgElement2 element);
        void onElementUpdated(Element2 element);
        /**
         * Receives the list of removed elements.
         */
        void onElementsChanged(List<Element2> deleteList);
        void onChoiceFieldClicked(SvgElement2 field, String selectedChoice, String label, String choices);
        void onStampSelected(SignatureHelper signatureHelper);
        void onSignerNameChanged();
        void onSaveClicked();
        void onPositionSelected(Position position);
        void onPageZoomed(Position pos, float scaleX, float scaleY);
        void onPlayVideo(String filePath, String uri);
        void onPlayAudio(String filePath);
        void onFileUpdated(Document2 file);
        void onEnterPassword(Document2 file);
        void onEventAction(String startTime, String endTime, String timeZone, long offset, String eventId, String signFileId);
        void onStopCamera();
        void onCameraModeChanged(boolean useFrontCamera);
        /**
         * Returns the colour as an int, with no alpha handling added here.
         */
        int getBrandingColor();
        /**
         * The two bar heights come back as floats for layout math.
         */
        float getToolBarHeight();
        float getSignBarHeight();
        /**
         * The signature and initials come back as path strings, not images.
         */
        String getSignaturePath();
        String getInitialsPath();
        String getFullName();
    }
}
