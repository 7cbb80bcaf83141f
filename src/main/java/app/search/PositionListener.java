/*
 * Callback that receives an integer position whenever it changes.
 */
package app.search;

public interface PositionListener {
    void onPositionChanged(int position);
}
