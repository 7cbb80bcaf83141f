/*
 * Reads a post's comment index and x and y coordinates, narrowing each stored long to int.
 */
package com.belrazo.binder.model.entity;

public class Position extends Post {
    public int getCommentIndex() {
        return (int)super.getLong2("position_comment_index");
    }

    public int getX() {
        return (int)super.getLong2("x");
    }

    public int getY() {
        return (int)super.getLong2("y");
    }
}
