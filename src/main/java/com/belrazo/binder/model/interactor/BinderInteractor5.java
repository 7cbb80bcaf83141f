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
    void requestPageEditor(Callback<Void> callback);

    void clearListeners();

    void deleteComment(Post comment, Callback<Void> callback);

    void uploadSignatureElementResource(SignatureElement element, String svgTag, String resourceName, String resourcePath, boolean isLocalSigned, Callback<Void> callback);

    void createComment(String text, String richText, List<String> mentions, String path, long mediaLength, Callback<Post> callback);

    void updateComment(Post comment, String text, String richText, List<String> mentionedUserIds, Callback<Void> callback);

    void signElementOffline(SignatureElement element, String svgTag, String resourceName, String resourcePath, Callback<Void> callback);

    void updateNoteAutoSaveSettings(Page page, boolean enabled, Callback<Void> callback);

    void createCalriZo(int x, int y, String text, String richText, String path, long mediaLength, List<String> mentionedUserIds, ChatInfo publisher, ChatMessageDraft draft, Callback<Position> callback);

    void updateVector(String filePath, boolean generateFeed, Callback<Void> callback);

    void removePageEditor(Callback<Void> callback);

    void createSignee(User2 member, Callback<Signature> callback);

    void deleteElement(Element2 element, Callback<Void> callback);

    void subscribeElements(Callback<List<Element2>> callback);

    void submitSigneeViewTime(Signature signature, Callback<Void> callback);

    void rename(String name, Callback<Void> callback);

    void subscribePositionComments(Callback<List<Position>> callback);

    void updateEditorType(int type, Callback<Void> callback);

    /**
     * Unlike most methods here, the callback comes before the trailing hasCover flag, so keep that
     * argument order when calling.
     */
    void createElement(String svgTag, int type, Callback<Element2> callback, boolean hasCover);

    void updateComment(Post comment, int indexX, int indexY, String text, String richText, List<String> mentionedUserIds, ChatInfo publisher, ChatMessageDraft draft, Callback<Void> callback);

    void updateSigneeSignature(Signature signature, String resourcePath, String resourceName, String initial, int size, Callback<Void> callback);

    void deleteSignatureElements(List<Element2> elements, Callback<Void> callback);

    /**
     * Takes the same arguments as the shorter createComment, plus the original comment, publisher and draft to
     * create from.
     */
    void createComment(String text, String richText, List<String> mentionedUserIds, String path, long mediaLength, Post originalComment, ChatInfo publisher, ChatMessageDraft draft, Callback<Post> callback);

    /**
     * Same order as the four-argument createElement: the callback comes first and the hasCover flag last.
     */
    void createElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths, Callback<Element2> callback, boolean hasCover);

    /**
     * Takes the rotation as a number, whereas createSignatureElement takes an svgTag string.
     */
    void rotate(long rotate, Callback<Void> callback);

    void updateElement(Element2 element, String svgTag, List<String> resourceNames, List<String> resourcePaths, Callback<Element2> callback);

    void assignSignatureElementTo(Element2 element, Signature signature, Callback<Void> callback);

    void observe(ConfirmationListener<ChatMessageDraft> listener);

    void createSignatureElement(String svgTag, int type, Callback<Element2> callback);

    void subscribe();

    void unsubscribe();

    /** The teardown name the presenters call; hands on to unsubscribe(). */
    default void cleanup() {
        unsubscribe();
    }

    void updateSignatureElement(Element2 element, String svgTag, List<String> resourceNames, List<String> resourcePaths, Callback<Void> callback);

    void unassignSignatureElement(Element2 element, Callback<Void> callback);

    /**
     * The listener is tied to a page, while unregisterListener takes no arguments.
     */
    void registerListener(Page page, ActionListener listener);

    void setListener(ActionDispatcher session);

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
