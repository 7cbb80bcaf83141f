package com.belrazo.binder.model.interactor;

import draft.ChatMessageDraft;
import app.chat.settings.ActionDispatcher;
import chat.ChatInfo;
import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureElement;

import java.util.List;

/**
 * Binder operations. Each reports its outcome through the Callback it is given. Void
 * callbacks carry only success or error, with no payload.
 */
public interface BinderInteractor5 {
    void connect(Callback<Void> callback);

    void clearListeners();

    void publish(Post post, Callback<Void> callback);

    void createRecord(SignatureElement element, String creator, String role, String recordId, boolean effective, Callback<Void> callback);

    void findEntries(String creator, String role, List<String> states, String targetId, long limit, Callback<Post> callback);

    void updateStatus(Post post, String status, String title, List<String> ids, Callback<Void> callback);

    void modifyRecord(SignatureElement element, String creator, String role, String entryId, Callback<Void> callback);

    void setEnabled(Page page, boolean enabled, Callback<Void> callback);

    void submitRequest(int type, int id, String title, String targetId, String parentId, long index, List<String> assignees, ChatInfo session, ChatMessageDraft draft, Callback<Position> callback);

    void markRead(String announcementId, boolean enabled, Callback<Void> callback);

    void refresh(Callback<Void> callback);

    void loadDetails(User2 contact, Callback<Signature> callback);

    void leave(Element2 element, Callback<Void> callback);

    void listMembers(Callback<List<Element2>> callback);

    void acceptInvite(Signature signature, Callback<Void> callback);

    void dismiss(String requestId, Callback<Void> callback);

    void listEvents(Callback<List<Position>> callback);

    void selectTab(int tab, Callback<Void> callback);

    /**
     * Unlike most methods here, the callback comes before the trailing refresh flag, so keep that
     * argument order when calling.
     */
    void loadItem(String itemId, int loadMode, Callback<Element2> callback, boolean refresh);

    void postComment(Post post, int type, int parentId, String code, String name, List<String> attachments, ChatInfo session, ChatMessageDraft draft, Callback<Void> callback);

    void changeState(Signature signature, String newState, String oldState, String reason, int code, Callback<Void> callback);

    void removeMembers(List<Element2> members, Callback<Void> callback);

    /**
     * Takes the same filter arguments as findEntries, plus the post, session and draft to create
     * from.
     */
    void createEntry(String creator, String role, List<String> states, String targetId, long limit, Post post, ChatInfo session, ChatMessageDraft draft, Callback<Post> callback);

    /**
     * Same order as loadItem: the callback comes first and the refresh flag last.
     */
    void searchItems(String creator, int type, List<String> states, List<String> roles, Callback<Element2> callback, boolean refresh);

    /**
     * Identifies its target by a numeric padId, whereas fetchPage takes a padUrl string.
     */
    void removeById(long padId, Callback<Void> callback);

    void fetchItems(Element2 parent, String uuid, List<String> client, List<String> subtype, Callback<Element2> callback);

    void setOwner(Element2 target, Signature grantee, Callback<Void> callback);

    void observe(ConfirmationListener<ChatMessageDraft> registration);

    void fetchPage(String padUrl, int roomId, Callback<Element2> callback);

    void subscribe();

    void release();

    /** The teardown name the presenters call; hands on to release(). */
    default void cleanup() {
        release();
    }

    void updateItem(Element2 target, String creator, List<String> states, List<String> roles, Callback<Void> callback);

    void archive(Element2 target, Callback<Void> callback);

    /**
     * The listener is tied to a page, while unregisterListener takes no arguments.
     */
    void registerListener(Page page, ActionListener listener);

    void setListener(ActionDispatcher res);

    /**
     * Receives load progress through onLoadStart, onComplete and onEmpty. Item, member and event
     * lists arrive both when first loaded and when later updated or changed.
     */
    public interface ActionListener {
        void onLoadStart();

        void onItemsLoaded(List<Element2> itemList);

        void onEventsLoaded(List<Position> eventList);

        void onEmpty();

        void onMembersUpdated(List<Element2> members);

        void onEventsUpdated(List<Position> events);

        void onItemsChanged(List<Element2> items);

        void onComplete();

        void onEventsChanged(List<Position> events);
    }
}
