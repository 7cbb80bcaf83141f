/*
 * Carries out the message detail screen's server actions through the inherited messageInteractor
 * and reports results to the MessageDetailView. It deletes the comment or its link preview, links
 * a bot account and sends bot postbacks. On a code-179 action result, it forwards a message's text
 * to another binder using interactors created just for that call. The feed set by setBinder
 * filters feed callbacks: onLoaded and onChanged react only to feeds with the same id, and cleanup
 * drops it.
 */
package app.message;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.chat3.BinderService;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import app.feed.model.ActionResult;
import app.feed2.BinderPresenter;
import app.livechat.MEPClientDelegate;

public class MessageDetailPresenter extends BinderPresenter<MessageDetailView, Post> {
    static final String TAG = "b";
    /**
     * Feed of the displayed message, set by the fragment in onCreate. While it is null, onLoaded
     * and onChanged ignore every update.
     */
    private BinderFeed binder;

    /**
     * Requests a web-app token for the feed and shows the returned string as a toast. An error
     * only hides the progress indicator, and no request is made without an interactor.
     */
    public void linkBotAccount(BinderFeed feed) {
        showProgress();
        if (messageInteractor != null) {
            messageInteractor.createWebappToken(feed, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    hideProgress();
                    if (view != null) {
                        ((MessageDetailView) view).showToast(s);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Hands the postback to a BinderService together with the view, after showing the progress
     * indicator.
     */
    public void sendPostback(final BinderFeed board, String title, String postback, String mep, String domainUrl) {
        showProgress();
        new BinderService(board, title, postback, mep, domainUrl, view).execute();

    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onBinderTooManyFeeds()");
    }

    /**
     * Deletes the loaded comment. Success and failure are only logged, and nothing happens without
     * a loaded object or an interactor.
     */
    public void deleteComment() {
        if (baseObject == null) {
            return;
        }

        if (messageInteractor != null) {
            messageInteractor.deleteComment(baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteComment: success");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Receives action results through the event bus. For code 179 it reads the text, preview and
     * custom info from the Bundle tag and forwards the text to the binder in the payload. When the
     * text is missing or empty, it returns before calling the base handler. Every other code goes
     * straight to the base class.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(final ActionResult result) {
        // 179: copy a chat message to another binder
        if (result.getCode() == 179) {
            UserBinder binder = (UserBinder) result.getPayload();
            Bundle args = (Bundle) result.getTag();
            String text = null;
            String oldCustomInfo = "";
            String urlPreview = "";
            if (args != null) {
                text = args.getString("data");
                urlPreview = args.getString("url_preview");
                // A missing key gives null for the text and the preview, but an empty string for
                // the custom info.
                oldCustomInfo = args.getString("old_custom_info", "");
            }

            if (TextUtils.isEmpty(text)) {
                return;
            }
            Log.d(TAG, "chat copy \"{}\" to binder {}:", text, binder.getDisplayName());

            BinderEntity board = new BinderEntity();
            // The target board is identified only by the board id of the chosen binder.
            board.setObjectId(binder.getBoardId());

            // A fresh pair of interactors is set up for the target binder, so the screen's own
            // messageInteractor is not redirected.
            BinderInteractor binderInteractor = new BinderInteractor2();
            binderInteractor.addBinderListener(null);
            binderInteractor.loadAccount(binder.getBoardId(), null);

            BinderItemInteractor messageInteractor = new BinderFeedsInteractor();
            messageInteractor.addItemsListener(board, null);
            // The chat content handler is attached as event listener before the forward request is
            // sent.
            messageInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
            showProgress();
            messageInteractor.forwardTextMessage(text, null, urlPreview, oldCustomInfo, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, msg);
                    hideProgress();
                }
            });

            // Listeners are cleared and the interactor is cleaned up right after the request is
            // issued, not in its callback.
            binderInteractor.clearListeners();
            messageInteractor.cleanup();
        }
        super.onSubscribeEvent(result);
    }

    /**
     * Removes the link preview of the loaded comment. Success tells the view to refresh its menu,
     * and failure asks it for the retry dialog.
     */
    public void deleteUrlPreview() {
        if (baseObject == null) {
            return;
        }

        if (messageInteractor != null) {
            messageInteractor.deleteURLPreview(baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        ((MessageDetailView) view).onUrlPreviewDeleted();
                    }
                    Log.i(TAG, "deleteURLPreview: success");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (view != null) {
                        ((MessageDetailView) view).showDeleteUrlPreviewConfirm();
                    }
                    Log.e(TAG, "deleteURLPreview: errorCode = {}, message = {}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Subscribes to all feeds through the interactor, or only logs a warning when none exists.
     */
    public void subscribeFeeds() {
        if (messageInteractor != null) {
            messageInteractor.subscribeAllFeeds(null);
        } else {
            Log.w(TAG, "subscribeFeeds: no base object!");
        }
    }

    /**
     * Shows the empty state and refreshes the menu for each loaded feed whose id equals the
     * displayed one, so a matching id listed twice triggers this twice.
     */
    @Override
    public void onLoaded(List<BinderFeed> boards) {
        if (boards == null || binder == null) {
            return;
        }
        for (BinderFeed board : boards) {
            if (TextUtils.equals(board.getId(), binder.getId())) {
                if (view != null) {
                    ((MessageDetailView) view).showEmptyState();
                    view.refreshOptionsMenu();
                }
            }
        }
    }

    protected void setBinder(BinderFeed binder) {
        this.binder = binder;
    }

    /**
     * Roster status changes are ignored.
     */
    @Override
    public void onStatusChanged(int roster) {

    }

    @Override
    public void onOfflineChanged(boolean offline) {
        super.onOfflineChanged(offline);
    }

    /**
     * Resets the view's data for each changed feed matching the displayed one.
     */
    @Override
    public void onChanged(List<BinderFeed> boards) {
        if (boards == null || binder == null) {
            return;
        }
        for (BinderFeed board : boards) {
            if (TextUtils.equals(board.getId(), binder.getId())) {
                if (view != null) {
                    ((MessageDetailView) view).onDataReset();
                }
            }
        }
    }

    /**
     * Removals and refresh requests are ignored by this presenter.
     */
    @Override
    public void onRemoved(List<BinderFeed> boards) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Drops the feed reference after the base cleanup, so later feed callbacks do nothing.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        binder = null;
    }
}
