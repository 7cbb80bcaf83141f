/*
 * Groups an optional text, audio and image child into one tag bubble, finding each child by its
 * exact class. buildTagData reads the text styling and audio path back out of the children, and
 * that data also picks the draw order and whether a click view attribute is written. setText,
 * setLabel and placeTagData create a missing child on demand, copy this element's stroke and fill
 * into it, attach it, and then update it. Moves and scaling apply to the center point and are
 * passed down to every child.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.ArrayList;
import java.util.HashMap;

import annotation.ElementType2;
import util.FileNames;

public class BubbleTagElement extends ContainerElement {

    private float bubbleRadius = 50f;

    private void copyStyleTo(SvgElement2 other) {
        other.setStrokeColor(getStrokeColor());
        other.setStrokeWidth(getStrokeWidth());
        other.setFillColor(getFillColor());
    }

    @Override
    public int getDrawOrder() {
        BubbleTagData data = buildTagData();
        if (data.isRecording) {
            return 0;
        } else if (data.isEditing) {
            return 40;
        }
        return 50;
    }

    @Override
    public String getSvgAttributes() {
        BubbleTagData data = buildTagData();
        if (!data.isEditing && !data.isRecording) {
            // The attribute map is created lazily. The view entry is the element id plus .click
            // and is added only when neither editing nor recording.
            if (this.otherAttributes == null) {
                this.otherAttributes = new HashMap<String, String>();
            }
            this.otherAttributes.put("view", this.getElementId() + ".click");
        }
        return super.getSvgAttributes();
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Children move by the same delta, so the bubble's parts keep their layout relative to the
        // center.
        this.centerPt.x += dx;
        this.centerPt.y += dy;

        for (SvgElement2 child : getChildren()) {
            child.moveBy(dx, dy);
        }
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.AudioBubble;
    }

    /**
     * Matches the exact runtime class, so subclasses are not found. A null child list is replaced
     * by an empty one, which lets callers add a newly created child right after a null result.
     */
    public SvgElement2 findChildOfClass(Class clazz) {
        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement2>());
            return null;
        }
        for (SvgElement2 child : getChildren()) {
            if (child.getClass() == clazz) {
                return child;
            }
        }
        return null;
    }

    public BubbleTagData buildTagData() {
        // Text fields keep BubbleTagData's defaults when no text child exists. A missing text
        // alignment is reported as center.
        BubbleTagData data = new BubbleTagData(true);

        data.elementId = this.getElementId();
        data.parseElementId();

        SvgTextElement textChild = (SvgTextElement) findChildOfClass(SvgTextElement.class);
        if (textChild != null) {
            data.text = textChild.getText();
            data.fillColor = textChild.getFillColor();
            data.strokeColor = textChild.getStrokeColor();
            data.isBold = textChild.isBold();
            data.isItalic = textChild.isItalic();
            data.fontFamily = textChild.fontFamily;
            data.fontSize = textChild.getEffectiveFontSize();
            data.textAlign = textChild.textAlign == null ? "center" : textChild.textAlign;
            data.strokeWidth = textChild.getStrokeWidth();
        }

        SvgAudioElement audioChild = (SvgAudioElement) findChildOfClass(SvgAudioElement.class);
        if (audioChild != null) {
            data.audioPath = audioChild.getLocalPath();
        }

        return data;
    }

    public void setBubbleRadius(float bubbleRadius) {
        this.bubbleRadius = bubbleRadius;
    }

    /**
     * Despite the name, this manages the audio child. An empty or null path removes it; otherwise
     * the child is created if needed and given the path plus the file name derived from it.
     */
    public void setText(String audioPath) {
        SvgAudioElement audioChild = (SvgAudioElement) findChildOfClass(SvgAudioElement.class);
        if (TextUtils.isEmpty(audioPath)) {
            if (audioChild != null) {
                getChildren().remove(audioChild);
            }
        } else {
            if (audioChild == null) {
                audioChild = new SvgAudioElement();
                copyStyleTo(audioChild);
                audioChild.setParent(this);
                getChildren().add(audioChild);
            }
            audioChild.setLocalPath(audioPath);
            audioChild.setHref(FileNames.toFileName(audioPath));
        }
    }

    public void setLabel(String labelId, PointF centerPt, int width, int height) {
        SvgImageElement imageChild =
                (SvgImageElement) findChildOfClass(SvgImageElement.class);
        // Size and position are set only when the image child is first created; later calls just
        // swap the linked label and refresh its path. x and y center the image on centerPt using
        // integer halves, so width 25 gives an offset of 12.
        if (imageChild == null) {
            imageChild = new SvgImageElement();
            copyStyleTo(imageChild);
            imageChild.setParent(this);
            getChildren().add(imageChild);

            imageChild.setWidth(width);
            imageChild.setHeight(height);

            imageChild.setX(centerPt.x - width / 2);
            imageChild.setY(centerPt.y - height / 2);

            PointF imageCenter = new PointF(width / 2, height / 2);
            imageChild.setCenter(imageCenter);
        }
        imageChild.setLocalLink(labelId);
        imageChild.setHref(FileNames.toFileName(labelId));

        imageChild.updatePath();
    }

    public void placeTagData(BubbleTagData data, PointF posPt, int width, int height) {
        SvgTextElement textChild = (SvgTextElement) findChildOfClass(SvgTextElement.class);
        if (textChild == null) {
            textChild = new SvgTextElement();
            copyStyleTo(textChild);
            textChild.setParent(this);
            getChildren().add(textChild);
        }

        textChild.setWidth(width);
        textChild.setHeightValue(height);
        textChild.setText(data.text);

        // Measured after setText so the height reflects the new text. When recording, the text
        // sits a further 64 above center: posY 300 and height 41 give 300-20-64=216. While
        // editing, the position is left unchanged.
        int centerY = textChild.measureContentHeight();
        if (data.isRecording) {
            textChild.setPosX(posPt.x - width / 2);
            textChild.setPosY(posPt.y - centerY / 2 - 64);
        } else if (!data.isRecording && !data.isEditing) {
            textChild.setPosX(posPt.x - width / 2);
            textChild.setPosY(posPt.y - centerY / 2);
        }

        // did we get a colour?
        if (data.strokeColor == null || data.strokeColor == Integer.MIN_VALUE) {
            textChild.setStrokeColor(null);
        } else {
            textChild.setStrokeColor(data.strokeColor);
        }
        textChild.setStrokeWidth(data.strokeWidth);
        textChild.setFillColor(data.fillColor);

        textChild.setFontWeight(data.isBold ? "bold" : "normal");
        textChild.setFontStyle(data.isItalic ? "italic" : "normal");
        textChild.setFontSize(data.fontSize);
        textChild.setTextAlign(data.textAlign);
        textChild.setFontFamily(data.fontFamily == null ? "sans-serif" : data.fontFamily);

        textChild.updatePath();
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);

        // The base scale is followed by scaling the center point and each child by the same
        // factor.
        this.centerPt.x *= scale;
        this.centerPt.y *= scale;

        for (SvgElement2 child : getChildren()) {
            child.scale(scale);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawContent(canvas, true);
    }

}
