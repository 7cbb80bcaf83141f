/*
 * Abstract base for drawable annotation elements. It holds shared editing state (modified flag,
 * z-order, selection, visibility, lock) and undo bookkeeping, and leaves bounds to subclasses.
 * Hit-testing goes through getBounds, and copyFrom carries state from one element to another.
 */
package com.annotation.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.Element2;

import java.util.ArrayList;

public abstract class SvgElement implements Cloneable {
    protected Element2 mPageElement;
    private boolean modified = false;
    private int zOrder = 0;
    private boolean selected = false;
    private boolean visible = false;
    private boolean locked = false;
    private boolean deletable = false;

    public boolean containsPoint(PointF touchPoint) {
        // A null point never hits; otherwise the subclass's rectangle decides what counts as a
        // touch.
        if (touchPoint == null) return false;
        return getBounds().contains(touchPoint.x, touchPoint.y);
    }

    /**
     * Copies the modified, z-order, selection, visibility, lock and undo fields from source;
     * mPageElement is left untouched.
     */
    public void copyFrom(SvgElement source) {
        this.modified = source.modified;
        this.zOrder = source.zOrder;
        this.selected = source.selected;
        this.visible = source.visible;
        this.locked = source.locked;
        this.undoType = source.undoType;
        this.undoIndex = source.undoIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract RectF getBounds();

    public Element2 getPageElement() {
        return null;
    }

    /**
     * Records how the element last changed for undo: not at all, added, removed or updated.
     */
    public enum UndoType {
        kUndoTypeNone,
        kUndoTypeAdded,
        kUndoTypeRemoved,
        kUndoTypeUpdate
    }

    private UndoType undoType;
    private int undoIndex;

    /**
     * Does nothing and reports false unless a subclass overrides it.
     */
    public boolean applyChanges(ArrayList<String> ids, ArrayList<String> urls) {
        return false;
    }

    public boolean canDelete() {
        return false;
    }
}
