/*
 * Feed presenter bound to a FeedView and initialized with a binder id.
 */
package app.binder.feed;

import app.ui.Presenter;

public interface FeedPresenter extends Presenter<FeedView, String> {
    public void updateDescription(String s,String description);
}
