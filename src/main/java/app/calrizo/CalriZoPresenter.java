/*
 * Carries out the reads and writes for one position comment and its replies through a
 * PageProfileInteractor built for the base object's page. attachView stores the view and then
 * builds the interactor. Building it registers a load listener, installs a content handler and an
 * optional third-party observer, and only then subscribes to the position comments. Create and
 * edit share one text step: emoji replacements are applied, and the unaltered text is kept as a
 * fallback only when that step changed something. detachView clears the interactor's listeners and
 * drops it, after which every write method does nothing.
 */
package app.calrizo;

import android.text.TextUtils;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.util.Log;

import app.feed2.BinderPresenter;

import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;

import richtext.EmojiReplacer;

import draft.ChatMessageDraft;

import app.thirdparty.ThirdPartyCallback;

import java.util.List;
import java.util.Map;

public class CalriZoPresenter extends BinderPresenter<CalriZoView, Position> {
    private static final String TAG = "b";

    /**
     * Null before attachView, when the page was null, and after detachView. Every operation checks
     * it and silently skips its work while it is null.
     */
    private PageProfileInteractor commentInteractor;

    /**
     * Wraps the draft's message in an MEPChatFeed and the attachable in a ModelHolder, then hands
     * both to the host callback's onAction with a null first argument.
     */
    private static void bindMeetingCallback(ThirdPartyCallback mc, ChatMessageDraft msg, Attachable am) {
        MEPChatFeed chatFeed = new MEPChatFeed(msg.getMessage());
        ModelHolder target = new ModelHolder(am);
        mc.onAction(null, chatFeed, target);
    }

    private void initCommentInteractor(Page page) {
        // At most one interactor is built per attach. A null page leaves it unset, which turns
        // every later write into a no-op.
        if (commentInteractor != null) {
            return;
        }

        if (page == null) {
            return;
        }
        commentInteractor = new PageProfileInteractorImpl();
        commentInteractor.registerListener(page, new PageProfileInteractor.ActionListener() {
            @Override
            public void onLoadStart() {
                // Callbacks may arrive after detachView has cleared view, hence the null checks. A
                // load start dismisses the view and loaded events show the empty state; the other
                // callbacks do nothing.
                if (view != null) {
                    view.dismiss();
                }
            }

            @Override
            public void onEventsLoaded(List<Position> commentList) {
                if (view != null) {
                    view.showEmptyState();
                }
            }

            @Override
            public void onMembersUpdated(List<Element2> memberList) {

            }

            @Override
            public void onItemsLoaded(List<Element2> itemList) {

            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onEventsUpdated(List<Position> commentList) {
            }

            @Override
            public void onItemsChanged(List<Element2> itemList) {

            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onEventsChanged(List<Position> commentList) {
            }
        });
        // Listener and observer are set before subscribePositionComments, so the listing starts with them in
        // place.
        commentInteractor.setListener(MEPClientDelegate.getChatContentHandler());
        ThirdPartyCallback mc = MEPClientDelegate.getThirdPartyCallback();
        if (mc != null) {
            // The observer is installed only when the host set a third-party callback; otherwise observe
            // gets null.
            commentInteractor.observe((msg, am) -> bindMeetingCallback(mc, msg, am));
        } else {
            commentInteractor.observe(null);
        }
        commentInteractor.subscribePositionComments(null);
    }

    @Override
    public void detachView() {
        super.detachView();
        // Listeners are cleared before the reference is dropped, so the interactor stops calling
        // back into this presenter.
        if (commentInteractor != null) {
            commentInteractor.clearListeners();
            commentInteractor = null;
        }
    }

    /**
     * Edits a reply. A null feed, or a feed without a page comment, returns without doing
     * anything. The result is only logged; the view is not refreshed here.
     */
    public void updateComment(BinderFeed feed, String content, List<String> mentionedIds) {
        if (null == feed) {
            return;
        }
        Post reply = feed.getPageComment();
        if (null == reply) {
            return;
        }
        String msg = content;
        String fall_back = content;
        // Example: if no replacement pattern matches, msg equals the input and fall_back becomes
        // empty; if one matches, msg holds the replaced text. An empty or null input skips the
        // step, and both values stay as given.
        if (!TextUtils.isEmpty(msg)) {
            Map<String, String> map = EmojiReplacer.getReplacements();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each key is used as a regular expression by replaceAll, and a $ or backslash in
                // a value is read as replacement syntax, so map entries must be written in that
                // form.
                msg = msg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            // the original text is only sent as fallback when replacements changed it
            if (msg.equals(fall_back) ) {
                fall_back = "";
            }
        }
        if (commentInteractor != null) {
            commentInteractor.updateComment(reply, msg, fall_back, mentionedIds, new Callback<Void>() {
                @Override
                public void onSuccess(Void d) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    public void deleteComment(BinderFeed feed) {
        if (null == feed) {
            return;
        }
        Post reply = feed.getPageComment();
        if (null == reply) {
            return;
        }
        if (commentInteractor != null) {
            commentInteractor.deleteComment(reply, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Creates a new comment under baseObject. With no interactor nothing happens, not even
     * showShareResult. showShareResult runs right after the request is sent, without waiting for
     * the callback.
     */
    @Override
    public void sendTextMessage(String text, List<String> mentionedIds) {
        String msg = text;
        String fall_back = text;
        if (commentInteractor != null) {
            if (!TextUtils.isEmpty(msg)) {
                Map<String, String> map = EmojiReplacer.getReplacements();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    msg = msg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                if (msg.equals(fall_back) ) {
                    fall_back = "";
                }
            }
            commentInteractor.createComment(msg, fall_back, mentionedIds, null, 0L, baseObject, null, null, new Callback<Post>() {
                @Override
                public void onSuccess(Post comment) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, msg);
                }
            });

            if (view != null) {
                view.showShareResult(mentionedIds, members);
            }
        }
    }

    /**
     * Edits the position comment itself, using the same replacement step; without baseObject it
     * only logs a warning. On success the view is asked to show its feed items again, with null.
     */
    public void updateCalriZo(String content) {
        if (baseObject == null) {
            Log.w(TAG, "updateCalriZo: no base object!");
            return;
        }
        String msg = content;
        String fall_back = content;
        if (commentInteractor != null) {
            if (!TextUtils.isEmpty(msg)) {
                Map<String, String> map = EmojiReplacer.getReplacements();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    msg = msg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                if (msg.equals(fall_back) ) {
                    fall_back = "";
                }
            }
            commentInteractor.updateComment(baseObject, msg, fall_back, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.showFeedItems(null);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, msg);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * view is set before the interactor is built so that its listener can reach the view.
     * baseObject must be set before attach, because its page is read here.
     */
    @Override
    public void attachView(CalriZoView v) {
        super.attachView(v);
        this.view = v;
        initCommentInteractor(baseObject.getPage());
    }

    /**
     * Deletes the position comment itself, passing baseObject as a Post, and dismisses the view
     * once the callback reports success.
     */
    public void deleteCalriZo() {
        if (baseObject == null) {
            Log.w(TAG, "deleteCalriZo: no base object!");
            return;
        }
        if (commentInteractor != null) {
            commentInteractor.deleteComment((Post) baseObject, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.dismiss();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", i, s);
                }
            });
        }
    }
}
