/*
 * Download tasks call onFinished just before opening their result.
 */
package app.share;

public interface FileOpenCallback {
    void onFinished(boolean render);
}
