/*
 * Subtypes report their type, append themselves to a Path, and shift or scale their coordinates in
 * place.
 */
package com.annotation.svg;

import android.graphics.Path;

import java.io.Serializable;

/**
 * One command of a path element's outline, in page coordinates.
 */
public abstract class PathSegment implements Serializable, Cloneable {
    public enum SegmentType {
        moveTo,
        lineTo,
        curveToCubic,
        closePath
    }

    public abstract SegmentType getType();

    abstract void addTo(Path path);

    abstract void offset(float dx, float dy);

    abstract void scale(float factor);

    /**
     * The class implements Cloneable, so clone does not throw here; the shown subclasses hold only
     * floats, so each copy is independent.
     */
    PathSegment copy() {
        try {
            return (PathSegment) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
