/*
 * Adds nothing to FeedView; gives this screen its own view type.
 */
package app.calrizo;

import app.feed2.FeedView;

public interface CalriZoView extends FeedView {
}
