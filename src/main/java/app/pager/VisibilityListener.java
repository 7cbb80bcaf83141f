/*
 * Single-method listener told when something becomes visible or hidden.
 */
package app.pager;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
