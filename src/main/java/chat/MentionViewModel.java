/*
 * Runs the meeting chat panel on top of the live meet's chat component. initialize registers this
 * object on the meet event bus and joins the chat, and cleanup unregisters it, so the two must be
 * paired. Between them, attachView seeds the view with a copy of the current messages, and each
 * incoming chat event appends one message while a view is attached. Text and files go straight to
 * the chat component, whose failures come back through ErrorToView. The view field is the only
 * shared state: detachView clears it, and each callback that reaches the screen checks it first.
 */
package chat;

import android.text.TextUtils;

import app.files.AttachmentProvider;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.ChatComponent;
import com.belrazo.meetsdk.ChatItem;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import files.FileInfo;

/**
 * The meeting chat panel's presenter: the live meet's chat (LiveMeetManager's chat component)
 * gives the messages and takes what is typed or attached; new messages arrive through the meet's
 * event bus. Share links of a file are opened through the view.
 */
public class MentionViewModel implements ChatPresenter, AttachmentProvider {
    private static final String TAG = "MentionViewModel";

    private ChatView view;

    @Override
    public void initialize(String binderId) {
        Log.d(TAG, "initialize: binderId={}", binderId);
        MeetEventBus.register(this);
        LiveMeetManager.getInstance().joinChat2();
    }

    @Override
    public void attachView(ChatView view) {
        this.view = view;
        ChatComponent chat = LiveMeetManager.getInstance().getChatComponent();
        if (chat != null) {
            // The messages are copied into a new list, so the view does not hold the component's
            // own list; with no chat component the view keeps whatever it had.
            view.setListItems(new ArrayList<>(chat.getChatMessages()));
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        MeetEventBus.unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ChatMessageEvent event) {
        // Only code 2306 events that carry data are taken, their data cast to ChatItem; events
        // arriving while no view is attached are dropped, and the next attachView reloads the full
        // list instead.
        if (event.getCode() == 2306 && view != null && event.data != null) {
            view.addMessages(Collections.singletonList((ChatItem) event.data));
        }
    }

    @Override
    public boolean isSendEnabled() {
        return LiveMeetManager.getInstance().getChatComponent() != null;
    }

    @Override
    public void sendText(String msg) {
        ChatComponent chat = LiveMeetManager.getInstance().getChatComponent();
        if (chat != null && !TextUtils.isEmpty(msg)) {
            chat.sendMessage(msg, null, new ErrorToView());
        }
    }

    @Override
    public void sendAttachment(FileInfo fileInfo) {
        ChatComponent chat = LiveMeetManager.getInstance().getChatComponent();
        if (chat != null && fileInfo != null) {
            chat.sendFile(fileInfo, new ErrorToView());
        }
    }

    @Override
    public void onFileResult(String toBinderId, Resource item, Document2 entity) {
        if (view != null) {
            view.openAttachment(toBinderId, entity != null ? entity.getName() : null, entity);
        }
    }

    @Override
    public void onMembersSelected(String toBinderId, List<Page> pages, boolean isShareLink) {
        if (view != null && pages != null && !pages.isEmpty()) {
            // Only the first selected page's name is shown, with no document; with no pages
            // nothing opens.
            view.openAttachment(toBinderId, pages.get(0).getName(), null);
        }
    }

    @Override
    public List<Element2> getAttachments(Page page) {
        // Starts with an empty list, so getAttachments returns it unchanged when onError fires or
        // when onSuccess has not run by the time subscribeElements returns.
        final AtomicReference<List<Element2>> attachments = new AtomicReference<>(new ArrayList<>());
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.registerListener(page, null);
        interactor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> result) {
                attachments.set(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getAttachments: errorCode={}, message={}", errorCode, message);
            }
        });
        return attachments.get();
    }

    /**
     * Ignores success; on error it reads the view field at that moment, so errors that arrive
     * after detachView are dropped.
     */
    private class ErrorToView implements MeetCallback<Void> {
        @Override
        public void onCompleted(Void result) {
        }

        @Override
        public void onError(MeetError error) {
            if (view != null) {
                view.onError(error.getCode(), error.getMessage());
            }
        }
    }
}
