/*
 * Receives ActionResults forwarded by BinderEventRelay, one method per result code; each method's
 * number is the code whose switch case in the relay calls it.
 */
package app.binder;

import app.feed.model.ActionResult;

public interface BinderEventListener {
    void onEvent123(ActionResult actionResult);
    void onEvent165(ActionResult actionResult);
    void onEvent145(ActionResult actionResult);
    void onEvent132(ActionResult actionResult);
    void onEvent198(ActionResult actionResult);
    void onEvent162(ActionResult actionResult);
    void onEvent136(ActionResult actionResult);
    void onEvent128(ActionResult actionResult);
    void onEvent215(ActionResult actionResult);
    void onEvent129(ActionResult actionResult);
}
