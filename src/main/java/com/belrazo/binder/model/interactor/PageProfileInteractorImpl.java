/*
 * Builds server requests for one registered page and turns the replies into caller callbacks and
 * page listener events. registerListener must run before the request methods, because most of them
 * read the page's ids without a null check. One-shot operations each send an ApiRequest under a
 * fresh random id, and a handler maps the reply status to onSuccess or onError3. Subscriptions
 * keep their request ids in fields, so clearListeners and unsubscribe can hand them to
 * setSessionToken. Their push handlers diff ADD, UPDATE and DELETE items against the id-keyed
 * caches before notifying the listener. Comment creation and update can first pass a chat
 * dispatcher and a draft confirmer, and their callbacks re-enter through the static dispatch
 * methods.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import app.chat.settings.ActionDispatcher;
import app.util.FileUtils2;
import app.util2.StringUtils;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;
import chat.ChatInfo;
import chat.CommentBuilder;
import draft.ChatMessageDraft;
import rpc.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Page-level interactor. It builds ApiRequests for one Page and turns replies into callbacks
 * and listener events. Elements and position comments are cached by id, so list reloads and
 * ADD/UPDATE events hand out the same instances for known ids.
 */
public class PageProfileInteractorImpl implements PageProfileInteractor {
    /**
     * Log tag for most log calls in this class; the methods that attach custom info log under
     * their own tag instead.
     */
    private static final String TAG = "PageProfileInteractorImpl";
    /**
     * Taken once when the interactor is built. Every request, subscription and cancellation below
     * goes through this field, although the path resolving calls read the session id from
     * SdkManager directly.
     */
    private BinderService requestClient = SdkManager.getSdk();

    /**
     * Assigned only in registerListener. Many methods dereference it without checking, so calling
     * them before registerListener fails at the first page access.
     */
    private Page page;
    /**
     * Receives element, position comment and page events from the three push handlers. When it is
     * null the diffs are still computed and the caches still change, but no event is delivered.
     */
    private ActionListener listener;
    /**
     * First stage of comment creation and update: while it is set and no publisher is passed, the
     * comment goes to dispatch before any request is built. clearListeners resets it.
     */
    private ActionDispatcher chatSession;
    /**
     * Second stage: while it is set and no draft is passed, a ChatMessageDraft is sent for
     * confirmation before the request. Only observe assigns it; clearListeners leaves it in place.
     */
    private ConfirmationListener<ChatMessageDraft> commentSender;

    /**
     * Id of the active elements RETRIEVE_LIST subscription. Null or empty means none is active,
     * and cancelListRequest relies on that to skip the cancel call.
     */
    private String listRequestId;
    /**
     * Id under which the page event handler was registered. It survives repeated subscribe calls
     * and is cleared only by unsubscribe when a page is set.
     */
    private String subscribeRequestId;
    private String uploadRequestId;
    /**
     * Id of the active page_position_comments subscription. subscribePositionComments replaces it
     * after cancelling the previous one, and clearListeners cancels it.
     */
    private String positionRequestId;

    /**
     * Keyed by server id. elementMap is emptied on each subscribeElements; calriZoMap persists
     * across subscribePositionComments.
     */
    private Map<String, Element2> elementMap = new HashMap<>();
    private Map<String, Post> commentMap = new HashMap<>();
    private Map<String, Position> calriZoMap = new HashMap<>();
    private Map<String, BinderFeed> noteMap = new HashMap<>();

    /**
     * Hands the stored id to setSessionToken and clears it. A repeated call, or a call before
     * subscribePositionComments, does nothing.
     */
    private void cancelPositionRequest() {
        if (!StringUtils.isNullOrEmpty(positionRequestId)) {
            requestClient.setSessionToken(positionRequestId);
            positionRequestId = null;
        }
    }

    /**
     * Reply to CREATE_PAGE_ELEMENT. A known item_id yields the instance already in elementMap. An
     * unknown id gets a new Element2 that is not put into the map, so an ADD push for that id
     * later caches a separate object. When the reply has no data, onSuccess receives null.
     */
    private void handleElementResponse(final Callback<Element2> callback,
                                       final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            Element2 element = null;
            final ResponseData data = response.getData();
            if (data != null) {
                final String elementId = data.getString("item_id");
                element = elementMap.get(elementId);
                if (element == null) {
                    element = new Element2();
                    element.setId(elementId);
                    element.setObjectId(page.getObjectId());
                }
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Applies one push from the elements subscription. Each item carries an id and an operation.
     * ADD reuses or creates and caches an element, UPDATE reports only ids already cached, and
     * DELETE removes the element from the cache and reports it. Other operation values are
     * ignored, and a non-success status changes nothing.
     */
    private void handleElementsUpdate2(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // The items are collected per kind, so the listener gets at most one call per kind for
            // each push, however many items it holds.
            final List<Element2> changed = new ArrayList<>();
            final List<Element2> added = new ArrayList<>();
            final List<Element2> deleted = new ArrayList<>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> items = data.getList("elements");
                if (items != null) {
                    for (final ResponseData elemData : items) {
                        final String elemId = elemData.getString("id");
                        final String operation = elemData.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id the initial list already returned reports that
                            // existing instance, so the listener holds the same object it got from
                            // the list callback.
                            Element2 element = elementMap.get(elemId);
                            if (element == null) {
                                element = new Element2();
                                element.setId(elemId);
                                element.setObjectId(page.getObjectId());
                                elementMap.put(elemId, element);
                            }
                            added.add(element);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id not yet cached is dropped, so the listener is
                            // never handed an object it has not seen before.
                            final Element2 element = elementMap.get(elemId);
                            if (element != null) {
                                changed.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns null for an id that is not cached. A second DELETE
                            // for the same id is therefore not reported again.
                            final Element2 element = elementMap.remove(elemId);
                            if (element != null) {
                                deleted.add(element);
                            }
                        }
                    }
                }
            }

            // Events go out in a fixed order: added to onItemsChanged, then changed to
            // onItemsLoaded, then deleted to onMembersUpdated. An empty list raises no call.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onItemsChanged(added);
                }
                if (!changed.isEmpty()) {
                    listener.onItemsLoaded(changed);
                }
                if (!deleted.isEmpty()) {
                    listener.onMembersUpdated(deleted);
                }
            }
        }
    }

    /**
     * Initial reply to the elements RETRIEVE_LIST. It returns every element in server order and
     * fills elementMap, so later pushes resolve to the same objects. A null response returns
     * without calling the callback. A success with no data or no list gives an empty list.
     */
    private void handleElementsResponse2(ApiResponse response, final Callback<List<Element2>> callback) {
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final List<Element2> result = new ArrayList<>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> items = data.getList("elements");
                if (items != null) {
                    for (final ResponseData elemData : items) {
                        final String elemId = elemData.getString("id");
                        // Duplicate ids in one reply map to one instance, and that instance then
                        // appears twice in the result. For example, ids [a, b, a] give three
                        // entries, the first and third being the same object.
                        Element2 element = elementMap.get(elemId);
                        if (element == null) {
                            element = new Element2();
                            element.setId(elemId);
                            element.setObjectId(page.getObjectId());
                            elementMap.put(elemId, element);
                        }
                        result.add(element);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Each created comment gets a new Position built from comment_id, which is not put into
     * calriZoMap. A later ADD update for the same id therefore caches a different
     * instance.
     */
    private void handleCommentCreated(final Callback<Position> callback,
                                          final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            // The position stays null when the reply has no data, and onSuccess then receives
            // null.
            Position position = null;
            if (data != null) {
                final String elementId = data.getString("comment_id");
                position = new Position();
                position.setId(elementId);
                position.setObjectId(page.getObjectId());
            }
            if (callback != null) {
                callback.onSuccess(position);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Pushes on the page subscription. Each event name maps to one listener call:
     * PAGE_VECTOR_UPDATED to onEmpty, PAGE_UPDATED to onComplete and PAGE_DELETED to onLoadStart.
     * Other names are ignored, and several events in one push raise several calls in list order.
     */
    private void handlePageUpdated2(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> eventList = data.getList("event");
                if (eventList != null) {
                    for (final ResponseData event : eventList) {
                        final String status = event.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(status)) {
                            if (listener != null) {
                                listener.onEmpty();
                            }
                        } else if ("PAGE_UPDATED".equals(status)) {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        } else if ("PAGE_DELETED".equals(status)) {
                            if (listener != null) {
                                listener.onLoadStart();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initial reply to the position comment RETRIEVE_LIST. It follows the same steps as
     * handleElementsResponse2, but reads page_position_comments and resolves ids through
     * calriZoMap, so ids kept from an earlier subscription return their old instances.
     */
    private void handlePositionCommentsResponse2(ApiResponse response, final Callback<List<Position>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final List<Position> result = new ArrayList<>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> items = data.getList("page_position_comments");
                if (items != null) {
                    for (final ResponseData elemData : items) {
                        final String elemId = elemData.getString("id");
                        Position position = calriZoMap.get(elemId);
                        if (position == null) {
                            position = new Position();
                            position.setId(elemId);
                            position.setObjectId(page.getObjectId());
                            calriZoMap.put(elemId, position);
                        }
                        result.add(position);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply to CREATE_PAGE_SIGNATURE_ELEMENT. It reads element_id where handleElementResponse
     * reads item_id. Whenever data is present it builds a new SignatureElement, without looking it
     * up in elementMap or adding it there.
     */
    private void onSignatureElementCreated(final Callback<Element2> callback,
                                           final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            Element2 element = null;
            final ResponseData data = response.getData();
            if (data != null) {
                final String elementId = data.getString("element_id");
                element = new SignatureElement();
                element.setId(elementId);
                element.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same ADD/UPDATE/DELETE rules as handleElementsUpdate2, applied to calriZoMap.
     */
    private void handlePositionCommentsUpdate2(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final List<Position> changed = new ArrayList<>();
            final List<Position> added = new ArrayList<>();
            final List<Position> deleted = new ArrayList<>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> items = data.getList("page_position_comments");
                if (items != null) {
                    for (final ResponseData elemData : items) {
                        final String elemId = elemData.getString("id");
                        final String operation = elemData.getString("operation");
                        if ("ADD".equals(operation)) {
                            Position position = calriZoMap.get(elemId);
                            if (position == null) {
                                position = new Position();
                                position.setId(elemId);
                                position.setObjectId(page.getObjectId());
                                calriZoMap.put(elemId, position);
                            }
                            added.add(position);
                        } else if ("UPDATE".equals(operation)) {
                            final Position element = calriZoMap.get(elemId);
                            if (element != null) {
                                changed.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            final Position position = calriZoMap.remove(elemId);
                            if (position != null) {
                                deleted.add(position);
                            }
                        }
                    }
                }
            }

            // Listener calls follow the element handler's order, using the event methods: added to
            // onEventsChanged, then changed to onEventsLoaded, then deleted to onEventsUpdated.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onEventsChanged(added);
                }
                if (!changed.isEmpty()) {
                    listener.onEventsLoaded(changed);
                }
                if (!deleted.isEmpty()) {
                    listener.onEventsUpdated(deleted);
                }
            }
        }
    }

    /**
     * Returns a Signature once the server has answered. The member is identified by user_id,
     * or by email when the user id is null or empty. Without a page file, or without a member, it
     * returns null and sends nothing.
     */
    private Signature getSignee(final User2 member) {
        if (page != null && page.getFile() != null) {
            if (member == null) {
                Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
                return null;
            }
            // the returned signee gets its id once the server answers
            final Signature signee = new Signature();
            final ApiRequest req = new ApiRequest("GET_SIGNEE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setEntityId(page.getFile().getId());
            req.setObjectId(page.getObjectId());
            // An empty user id falls back to email. For example, a member with user id "" and a
            // set email is looked up by email alone.
            if (StringUtils.isNullOrEmpty(member.getUserId())) {
                req.put("email", member.getEmail());
            } else {
                req.put("user_id", member.getUserId());
            }
            // The reply handler writes the id into this same signee object, so the caller holding
            // the returned Signature sees the id only after onSigneeCreatedResponse has run.
            requestClient.startRequest(req, (rsp, error) -> onSigneeCreatedResponse(signee, rsp, error));
            return signee;
        }
        Log.w(TAG, "getSigneeByUserId: cannot get file object!");
        return null;
    }

    /**
     * Same cancel-and-clear pattern as cancelPositionRequest, applied to uploadRequestId;
     * clearListeners calls it.
     */
    private void cancelUploadRequest() {
        if (!StringUtils.isNullOrEmpty(uploadRequestId)) {
            requestClient.setSessionToken(uploadRequestId);
            uploadRequestId = null;
        }
    }

    /**
     * Online element update, reached only from onSignatureResourceUploaded. svg_tag is put even
     * when null or empty, and isSigned is sent as given. The offline variant instead omits an
     * empty tag and forces true for read-only elements.
     */
    private void updateSignatureElement2(final Element2 element, final String svgTag, final boolean isSigned, final Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("is_signed", isSigned);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, error) -> onSignatureElementUpdateResult(callback, rsp, error));
    }

    private static void onSignatureElementAssigned(final Callback<Void> callback,
                                                   final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // the signature element has been assigned to the signee now
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * chatInfo must be a CommentBuilder. Custom info and geotagging are set on it, and it is then
     * passed on as publisher so createCalriZo skips the chat stage this time.
     */
    private void createCalriZoWithInfo(ChatInfo chatInfo, final int x, final int y, final String text, String richText,
                                               final String path, final long mediaLength, final List<String> mentionedUserIds, ChatMessageDraft draft,
                                               final Callback<Position> callback, String customInfo) {
        Log.i("Geotagging", "createCalriZo(), customInfo={}", customInfo);
        ((CommentBuilder) chatInfo).setCustomInfo(customInfo);
        ((CommentBuilder) chatInfo).setGeotagging(true);
        // draft is passed through unchanged. If it was still null when the chat stage ran, it is
        // null here too, so draft confirmation can still run before the request is sent.
        createCalriZo(x, y, text, richText, path, mediaLength, mentionedUserIds, chatInfo, draft, callback);
    }

    /**
     * Same as createCalriZoWithInfo, re-entering updateComment with chatInfo as publisher.
     */
    private void updateCommentWithInfo(ChatInfo chatInfo, final Post comment, final int x, final int y,
                                       final String text, String richText, final List<String> mentionedUserIds, ChatMessageDraft draft,
                                       final Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "updateComment(), customInfo={}", customInfo);
        ((CommentBuilder) chatInfo).setCustomInfo(customInfo);
        ((CommentBuilder) chatInfo).setGeotagging(true);
        updateComment(comment, x, y, text, richText, mentionedUserIds, chatInfo, draft, callback);
    }

    /**
     * Same as createCalriZoWithInfo, re-entering createComment with chatInfo as publisher.
     */
    private void createCommentWithInfo(ChatInfo chatInfo, final String text, String richText, final List<String> mentionedUserIds,
                                       final String path, final long mediaLength, final Post originalComment, ChatMessageDraft draft,
                                       final Callback<Post> callback, String customInfo) {
        Log.i("Geotagging", "createComment(), customInfo={}", customInfo);
        ((CommentBuilder) chatInfo).setCustomInfo(customInfo);
        ((CommentBuilder) chatInfo).setGeotagging(true);
        // In createComment the draft stage applies only to text messages, so a voice comment with
        // a path goes from here straight to UPLOAD_PAGE_COMMENT.
        createComment(text, richText, mentionedUserIds, path, mediaLength, originalComment, chatInfo, draft, callback);
    }

    /**
     * Second step of uploadSignatureElementResource. The element update is sent only after the
     * upload succeeds, offline or online according to isLocalSigned. The signed flag comes from
     * element.isSignedFlag(), not from a parameter. On failure no update is sent and the callback
     * gets the upload's error.
     */
    private void onSignatureResourceUploaded(boolean isLocalSigned, final SignatureElement element, final String svgTag,
                                             final Callback<Void> callback, final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (isLocalSigned) {
                updateSignatureElementOffline2(element, svgTag, element.isSignedFlag(), callback);
            } else {
                updateSignatureElement2(element, svgTag, element.isSignedFlag(), callback);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Hands the elements subscription id to setSessionToken and clears it. subscribeElements calls
     * it before registering a new id, and clearListeners calls it on teardown.
     */
    private void cancelListRequest() {
        if (!StringUtils.isNullOrEmpty(listRequestId)) {
            requestClient.setSessionToken(listRequestId);
            listRequestId = null;
        }
    }

    /**
     * Sends LOCAL_UPDATE_SIGNATURE_ELEMENT. It is called directly by signElementOffline and after
     * an upload that was started with isLocalSigned true. A null page returns without calling the
     * callback.
     */
    private void updateSignatureElementOffline2(final Element2 element, final String svgTag, final boolean isSigned, final Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        // A null or empty svg tag is left out. For example, signElementOffline with no resource
        // and an empty tag sends only is_signed.
        if (!StringUtils.isNullOrEmpty(svgTag)) {
            req.put("svg_tag", svgTag);
        }

        // A read-only element is always sent as signed. Otherwise isSigned passes through:
        // read-only with false sends true, writable with false sends false.
        req.put("is_signed", element.isReadonly() ? true : isSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onOfflineSignatureElementUpdated(callback, rsp, err));
    }

    /**
     * On failure or missing data the signature keeps no id. createSignee then goes on to create a
     * new signee.
     */
    private void onSigneeCreatedResponse(Signature signature, final ApiResponse response, final String result) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                signature.setId(data.getString("signee_id"));
                signature.setObjectId(page.getObjectId());
            } else {
                Log.w(TAG, "onResponse: no data!");
            }
        }
    }

    /**
     * Reply to createComment's CREATE_PAGE_COMMENT or UPLOAD_PAGE_COMMENT. It builds a Post from
     * item_id and caches it nowhere. When data is absent, onSuccess receives null.
     */
    private void onCommentCreated(final Callback<Post> callback,
                                      final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            Post comment = null;
            if (data != null) {
                final String commentId = data.getString("item_id");
                comment = new Post();
                comment.setId(commentId);
                comment.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(comment);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends UPDATE_PAGE_ELEMENT for an existing element. resource_names is put as given, even when
     * null. The resource paths are filtered and resolved to absolute files before sending.
     */
    @Override
    public void updateElement(final Element2 element, final String svgTag, final List<String> resourceNames, final List<String> resourcePaths, final Callback<Element2> callback) {
        // A null element or svgTag returns without calling the callback. An empty svgTag passes
        // this check and is sent.
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("resource_names", resourceNames);
        final List<String> paths = new ArrayList<>();
        if (resourcePaths != null) {
            for (final String p : resourcePaths) {
                // Null or empty paths are dropped, so names and paths can differ in count. For
                // example, names [a, b] with paths [p, ""] send two names and one path.
                if(StringUtils.isNullOrEmpty(p))
                    continue;

                // Each path is resolved against the current session id, and the absolute path of
                // the result is what the server receives.
                File resolvedFile = FileUtils2.resolveFile(p, SdkManager.getSdk().getSessionId());
                paths.add(resolvedFile.getAbsolutePath());
            }
        }
        req.put("resource_paths", paths);
        Log.i(TAG, "updateElement(), req={}", req);
        // onElementUpdated returns the cached instance when the updated id is already in
        // elementMap.
        requestClient.startRequestAsync(req, (rsp, err) -> onElementUpdated(callback, rsp, err));
    }

    /**
     * Same resource handling as updateElement, but sends UPDATE_PAGE_SIGNATURE_ELEMENT. element must
     * be non-null.
     */
    @Override
    public void updateSignatureElement(final Element2 element, final String svgTag, final List<String> resourceNames, final List<String> resourcePaths, final Callback<Void> callback) {

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("resource_names", resourceNames);
        final List<String> paths = new ArrayList<>();
        if (resourcePaths != null) {
            for (final String p : resourcePaths) {
                if(StringUtils.isNullOrEmpty(p))
                    continue;

                File resolvedFile = FileUtils2.resolveFile(p, SdkManager.getSdk().getSessionId());
                paths.add(resolvedFile.getAbsolutePath());
            }
        }
        req.put("resource_paths", paths);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureElementUpdated(callback, rsp, err));
    }

    /**
     * Links an element to a signee through signee_id, which is read from the signature at call
     * time. A null signature or page returns without calling the callback.
     */
    @Override
    public void assignSignatureElementTo(Element2 element, final Signature signature, final Callback<Void> callback) {
        if (signature == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        final ApiRequest req = new ApiRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("signee_id", signature.getId());
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureElementAssigned(callback, rsp, err));
    }

    /**
     * Sets both the page that the requests read and the listener for push events. Calling it again
     * switches page without cancelling running subscriptions or clearing the caches.
     */
    @Override
    public void registerListener(Page page, ActionListener listener) {
        this.page = page;
        this.listener = listener;
    }

    /**
     * Requests the page editor lock; removePageEditor releases it with REMOVE_PAGE_EDITOR_LOCK.
     */
    @Override
    public void requestPageEditor(final Callback<Void> callback) {
        final ApiRequest request = new ApiRequest("REQUEST_PAGE_EDITOR_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setEntityId(page.getId());
        request.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", request);
        requestClient.startRequestAsync(request, (rsp, err) -> onEditorLockRequested(callback, rsp, err));
    }

    /**
     * Sends the rotation as given in UPDATE_PAGE. rename sends the same request name with
     * new_name, so each call changes only its own field.
     */
    @Override
    public void rotate(final long rotate, final Callback<Void> callback) {

        final ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("rotate", rotate);
        Log.i(TAG, "rotate(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onPageRotated(callback, rsp, err));
    }

    /**
     * Wraps a single name and path in one-element lists. A null stays null, which createElement
     * turns into no resource_names and an empty resource_paths list.
     */
    public void createSingleResourceElement(final String svgTag, final int type, final String resourceName,
                                      final String resourcePath, final Callback<Element2> callback, boolean hasCover) {
        final List<String> resourceNames = resourceName != null ? Arrays.asList(resourceName) : null;
        final List<String> resourcePaths = resourcePath != null ? Arrays.asList(resourcePath) : null;
        createElement(svgTag, type, resourceNames, resourcePaths, callback, hasCover);
    }

    /**
     * Creates a signature element. Only a null svgTag is rejected; createElement also rejects an
     * empty one.
     */
    @Override
    public void createSignatureElement(final String svgTag, final int type, final Callback<Element2> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }

        final ApiRequest req = new ApiRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        // The request is marked as a member request when the client reports membership in the
        // page's binder. createElement, createCalriZo and createComment do the same; the update
        // paths do not.
        if (requestClient.isMember(page.getBinderId())) {
            req.setMemberRequest(true);
        }

        req.put("svg_tag", svgTag);
        req.put("type", type);
        Log.i(TAG, "createSignatureElement(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureElementCreated(callback, rsp, err));
    }

    @Override
    public void unassignSignatureElement(final Element2 element, final Callback<Void> callback) {
        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(element.getId());
        req.setObjectId(page.getObjectId());
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureElementUnassigned(callback, rsp, err));
    }

    /**
     * A null or empty list returns without calling the callback. Ids are sent in list order;
     * deleteElement(e), for example, sends a one-id list.
     */
    public void deleteElements2(final List<Element2> elements, final Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        final List<String> elementIds = new ArrayList<>();
        for (final Element2 elem : elements) {
            elementIds.add(elem.getId());
        }
        // The cache is not touched here. elementMap drops these ids only when the subscription
        // pushes DELETE for them.
        req.put("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onElementsDeleted(callback, rsp, err));
    }

    /**
     * Stores the chat dispatcher that runs first when comments are created or updated. It stays
     * set until clearListeners.
     */
    @Override
    public void setListener(ActionDispatcher session) {
        this.chatSession = session;
    }

    /**
     * Teardown runs in this order: the list, upload and position subscriptions, then the page
     * subscription through unsubscribe, then the chat dispatcher. page, listener, commentSender
     * and both caches are kept.
     */
    @Override
    public void clearListeners() {
        cancelListRequest();
        cancelUploadRequest();
        cancelPositionRequest();
        unsubscribe();
        this.chatSession = null;
    }

    /**
     * Stores the draft confirmer that runs second when comments are created or updated. Nothing in
     * this class clears it.
     */
    @Override
    public void observe(ConfirmationListener<ChatMessageDraft> listener) {
        this.commentSender = listener;
    }

    /**
     * A null comment throws instead of returning quietly, unlike most of the null checks in this
     * class.
     */
    @Override
    public void deleteComment(final Post comment, final Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        final ApiRequest req = new ApiRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("comment_id", comment.getId());
        requestClient.startRequestAsync(req, (rsp, err) -> onCommentDeleted(callback, rsp, err));
    }

    /**
     * Uses the page passed in, not the registered one, for both ids. With an empty name neither
     * key nor value is put, so the request carries only the ids.
     */
    public void updatePageTag2(final Page page, final String name, final String value, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_PAGE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(page.getObjectId());
        req.setEntityId(page.getId());

        if (!TextUtils.isEmpty(name)) {
            req.put("key", name);
            req.put("value", value);
        }
        Log.d(TAG, "updatePageTag(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onPageTagUpdated(callback, rsp, err));
    }

    /**
     * Registers a page event handler and sends SUBSCRIBE_BOARD_PAGE. The first reply, onResponse,
     * is ignored; only pushes reach handlePageUpdated2.
     */
    @Override
    public void subscribe() {
        final ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_PAGE");
        // A handler is registered only when no id is held. A second subscribe() therefore resends
        // the request under the same id without adding a second handler.
        if (StringUtils.isNullOrEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            requestClient.fetchData(subscribeRequestId, new BinderService.RequestFailureCallback() {
                @Override
                public void onUpdate(ApiResponse apiResponse, String error) {
                    handlePageUpdated2(apiResponse);
                }

                @Override
                public void onResponse(ApiResponse apiResponse, String error) {

                }
            });
        }
        req.setRequestId(subscribeRequestId);
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);
        // Subscriptions go through setLoginRequest, while one-shot calls use startRequest or
        // startRequestAsync.
        requestClient.setLoginRequest(req);
    }

    /**
     * First step of a two-step signature update: it uploads the resource, and
     * onSignatureResourceUploaded then sends the element update. A null page returns without
     * calling the callback. An empty name or path is left out of the request, not rejected.
     */
    @Override
    public void uploadSignatureElementResource(final SignatureElement element, final String svgTag, final String resourceName,
                             final String resourcePath, final boolean isLocalSigned, final Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isLocalSigned, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        final ApiRequest req = new ApiRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        if (!StringUtils.isNullOrEmpty(resourceName)) {
            req.put("resource_name", resourceName);
        }

        if (!StringUtils.isNullOrEmpty(resourcePath)) {
            req.put("resource_path", resourcePath);
        }
        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);

        // isLocalSigned and svgTag are captured in the reply lambda, so the handler can choose the
        // offline or online update and pass the tag on.
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureResourceUploaded(isLocalSigned, element, svgTag, callback, rsp, err));
    }

    /**
     * Passes no original comment, publisher or draft, so createComment applies the chat and draft
     * stages whenever they are set up.
     */
    @Override
    public void createComment(final String text, String richText, List<String> mentions, final String path,
                            final long mediaLength, final Callback<Post> callback) {
        createComment(text, richText, mentions, path, mediaLength, null, null, null, callback);
    }

    /**
     * Text-only edit. It passes no publisher or draft, so the full updateComment runs both stages
     * when they are set up, and the coordinates stay as stored.
     */
    @Override
    public void updateComment(final Post comment, final String text, String richText, final List<String> mentionedUserIds,
                             final Callback<Void> callback) {
        updateComment(comment, -1, -1, text, richText, mentionedUserIds, null, null, callback);
    }

    /**
     * Without both a resource name and a resource path it updates the element directly. With both
     * it uploads first and updates in the upload's reply, through the offline variant.
     */
    @Override
    public void signElementOffline(final SignatureElement element, final String svgTag, final String resourceName,
                             final String resourcePath, final Callback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (StringUtils.isNullOrEmpty(resourceName) || StringUtils.isNullOrEmpty(resourcePath)) {
            final boolean isSigned = element.isSignedFlag();
            // A null svgTag forces is_signed to false unless the element is read-only. For
            // example, svgTag null with isSignedFlag true sends false. An empty non-null tag keeps
            // the flag but is itself left out.
            updateSignatureElementOffline2(element, svgTag, (svgTag != null ? isSigned : false), callback);
        } else {
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, true, callback);
        }
    }

    /**
     * Stored as the page tag auto_save_note, with value "1" when enabled and "0" otherwise.
     */
    @Override
    public void updateNoteAutoSaveSettings(final Page page, final boolean enabled, final Callback<Void> callback) {
        updatePageTag2(page, "auto_save_note", (enabled ? "1" : "0"), callback);
    }

    @Override
    public void createCalriZo(int x, int y, final String text, String richText, final String path, final long mediaLength, final List<String> mentionedUserIds, ChatInfo publisher, ChatMessageDraft draft, final Callback<Position> callback) {
        Log.i(TAG, "createCalriZo() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", x, y, text, path, mediaLength, callback);
        // Three stages run in turn. With a chat session and no publisher, the comment first goes
        // through chatSession. With a comment sender and no draft, it next goes through draft
        // confirmation. CREATE_PAGE_COMMENT is sent only once both stages are passed. A non-null
        // publisher or draft skips the matching stage; createCalriZoWithInfo re-enters
        // this way with the built chat info as publisher.
        if (chatSession != null && publisher == null) {
            // The CommentBuilder given to dispatch carries only the message type. The built
            // chatInfo travels in the callback, and createCalriZoWithInfo later casts it to
            // CommentBuilder to set custom info.
            final CommentBuilder datum = new CommentBuilder();
            datum.setMessageType(ChatInfo.MessageType.TextMessage);
            try {
                CommentBuilder chatInfo = datum.build();
                chatSession.dispatch(page.getObjectRef(), datum, new CreateCalriZoCallback(this, chatInfo, x, y, text, richText, path, mediaLength, mentionedUserIds, draft, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
                if (callback != null) {
                    callback.onError3(404, "");
                }
            }
        } else if (commentSender != null && draft == null) {
            // The draft is built from the plain text only. Rich text, mentions, media and
            // coordinates travel in the callback object, together with the new draft, which keeps
            // the second stage from running again.
            final ChatMessageDraft chatDraft = new ChatMessageDraft(text);
            commentSender.confirm(chatDraft, new MemberListQuery(this, x, y, text, richText, path, mediaLength, mentionedUserIds, publisher, chatDraft, callback));
        } else {
            final ApiRequest req = new ApiRequest("CREATE_PAGE_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setEntityId(page.getId());
            req.setObjectId(page.getObjectId());

            // A media path relaxes the text rule: with a path, empty text is allowed. With neither
            // a path nor text the method throws rather than calling the callback.
            if (!StringUtils.isNullOrEmpty(path)) {
                File resolvedFile = FileUtils2.resolveFile(path, SdkManager.getSdk().getSessionId());
                req.put("path", resolvedFile.getAbsolutePath());
                req.put("duration", mediaLength);
            } else if (StringUtils.isNullOrEmpty(text)) {
                throw new IllegalArgumentException("createComment(), <text> must not be empty!");
            }
            // Text is sent untrimmed here, while createComment and updateComment trim it.
            if (!StringUtils.isNullOrEmpty(text)) {
                req.put("text", text);
            }
            if(!StringUtils.isNullOrEmpty(richText)){
                req.put("rich_text",richText.trim());
            }
            // Coordinates are always put, negative values included; only updateComment leaves them
            // out.
            req.put("index_x", x);
            req.put("index_y", y);
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.put("mentioned_user_ids", mentionedUserIds);
            }

            if (requestClient.isMember(page.getBinderId())) {
                req.setMemberRequest(true);
            }

            // custom_info is sent only when a publisher exists, has custom info enabled and holds
            // a non-empty value. A direct call with neither stage set up therefore never sends it.
            if (publisher != null && publisher.isCustomInfoEnabled() && !TextUtils.isEmpty(publisher.getCustomInfo())) {
                req.put("custom_info", publisher.getCustomInfo());
            }

            Log.i(TAG, "createCalriZo(), req={}", req);
            // Comment requests and getSignee go through startRequest; the other one-shot requests
            // here use startRequestAsync.
            requestClient.startRequest(req, (rsp, err) -> handleCommentCreated(callback, rsp, err));
        }
    }

    /**
     * An empty filePath returns without calling the callback. The path is resolved against
     * requestClient's session id, and generate_feed is sent as given.
     */
    @Override
    public void updateVector(final String filePath, final boolean generateFeed, final Callback<Void> callback) {
        if (StringUtils.isNullOrEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        final File file = FileUtils2.resolveFile(filePath, requestClient.getSessionId());
        final ApiRequest req = new ApiRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("file_path", file.getAbsolutePath());
        req.put("generate_feed", generateFeed);
        requestClient.startRequestAsync(req, (rsp, err) -> onVectorUpdated(callback, rsp, err));
    }

    /**
     * Releases the editor lock through REMOVE_PAGE_EDITOR_LOCK; the outcome reaches the callback
     * through onEditorLockRemoved.
     */
    @Override
    public void removePageEditor(final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        requestClient.startRequestAsync(req, (rsp, err) -> onEditorLockRemoved(callback, rsp, err));
    }

    /**
     * Looks up the member's signee first and creates one only when that lookup has left no id. A
     * null member or a page without a file returns without calling the callback.
     */
    @Override
    public void createSignee(final User2 member, final Callback<Signature> callback) {
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }
        ApiRequest req;
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        Signature signee = getSignee(member);
        // getSignee waits for GET_SIGNEE's answer, so an existing signee already has its id here.
        // Otherwise CREATE_SIGNATURE_SIGNEE is sent below.
        if (signee != null && !StringUtils.isNullOrEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onSuccess(signee);
            return;
        }

        req = new ApiRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        // Same rule as getSignee: an empty user id switches the request to email.
        if (StringUtils.isNullOrEmpty(member.getUserId())) {
            req.put("email", member.getEmail());
        } else {
            req.put("user_id", member.getUserId());
        }
        Log.i(TAG, "createSignee: req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSigneeCreated(callback, rsp, err));
    }

    @Override
    public void deleteElement(final Element2 element, final Callback<Void> callback) {
        deleteElements2(Arrays.asList(element), callback);
    }

    /**
     * Starts a new elements subscription. The cache is emptied first, so the initial list rebuilds
     * it, and the previous subscription id is handed to setSessionToken before a new id is made.
     */
    @Override
    public void subscribeElements(final Callback<List<Element2>> callback) {
        elementMap.clear();
        cancelListRequest();
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        listRequestId = UUID.randomUUID().toString();
        // fetchData registers the handler under the id before the request carrying that id is
        // sent. onResponse delivers the initial list to the caller, and onUpdate delivers the
        // later pushes.
        requestClient.fetchData(listRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onUpdate(ApiResponse apiResponse, String error) {
                handleElementsUpdate2(apiResponse);
            }

            @Override
            public void onResponse(ApiResponse apiResponse, String error) {
                handleElementsResponse2(apiResponse, callback);
            }
        });
        req.setRequestId(listRequestId);
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("property", "elements");

        req.setSynchronous(true);
        requestClient.setLoginRequest(req);
    }

    /**
     * A null signature returns without calling the callback. The signee's id becomes the request's
     * entity id.
     */
    @Override
    public void submitSigneeViewTime(final Signature signature, final Callback<Void> callback) {
        if (signature == null) {
            return;
        }

        final ApiRequest req = new ApiRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(signature.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSigneeViewTimeSubmitted(callback, rsp, err));
    }

    /**
     * A null or empty name returns without calling the callback; otherwise only new_name is sent.
     */
    @Override
    public void rename(final String name, final Callback<Void> callback) {
        if (StringUtils.isNullOrEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("new_name", name);
        Log.i(TAG, "rename(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onPageRenamed(callback, rsp, err));
    }

    @Override
    public void subscribePositionComments(final Callback<List<Position>> callback) {
        // Unlike subscribeElements, calriZoMap is not cleared here. A reload therefore reuses
        // the cached Position instances for ids already known.
        cancelPositionRequest();
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        // As in subscribeElements, the handler is registered under the new id before the request
        // carrying it is sent.
        positionRequestId = UUID.randomUUID().toString();
        requestClient.fetchData(positionRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onUpdate(ApiResponse apiResponse, String error) {
                handlePositionCommentsUpdate2(apiResponse);
            }

            @Override
            public void onResponse(ApiResponse apiResponse, String error) {
                handlePositionCommentsResponse2(apiResponse, callback);
            }
        });
        req.setRequestId(positionRequestId);
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("property", "page_position_comments");

        req.setSynchronous(true);
        requestClient.setLoginRequest(req);
    }

    /**
     * Sends the editor type as given. onEditorTypeUpdated logs the reply before mapping its
     * status.
     */
    @Override
    public void updateEditorType(final int type, final Callback<Void> callback) {
        ApiRequest req;

        req = new ApiRequest("UPDATE_PAGE_EDITOR_TYPE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("editor_type", type);
        Log.i(TAG, "updateEditorType: req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onEditorTypeUpdated(callback, rsp, err));
    }

    @Override
    public void createElement(final String svgTag, final int type, final Callback<Element2> callback, boolean hasCover) {
        createSingleResourceElement(svgTag, type, null, null, callback, hasCover);
    }

    /**
     * A null comment throws. The staged flow is the same as in createCalriZo.
     */
    @Override
    public void updateComment(final Post comment, final int indexX, final int indexY,
                             final String text, String richText, final List<String> mentionedUserIds, ChatInfo publisher,
                             ChatMessageDraft draft, final Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        if (chatSession != null && publisher == null) {
            final CommentBuilder datum = new CommentBuilder();
            datum.setMessageType(ChatInfo.MessageType.TextMessage);
            // Unlike the create paths, the chat builder starts with the comment's stored custom
            // info and geotagging on, so the dispatcher sees the existing values.
            datum.setCustomInfo(comment.getCustomInfo());
            datum.setGeotagging(true);
            try {
                CommentBuilder chatInfo = datum.build();
                chatSession.dispatch(page.getObjectRef(), datum, new ParamsCallback(this, chatInfo, comment, indexX, indexY, text, richText, mentionedUserIds, draft, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
                if (callback != null) {
                    callback.onError3(404, "");
                }
            }
        } else if (commentSender != null && draft == null) {
            final ChatMessageDraft chatDraft = new ChatMessageDraft(text);
            // The confirmer gets a draft of the plain text. The callback object carries the new
            // draft, which makes the draft check false when the flow re-enters.
            commentSender.confirm(chatDraft, new FlowQueryParams(this, comment, indexX, indexY, text, richText, mentionedUserIds, publisher, chatDraft, callback));
        } else {

            final ApiRequest req = new ApiRequest("UPDATE_PAGE_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setEntityId(page.getId());
            req.setObjectId(page.getObjectId());

            // This second setEntityId replaces the page id set above, so the request targets the
            // comment itself.
            req.setEntityId(comment.getId());
            if (!StringUtils.isNullOrEmpty(text)) {
                req.put("text", text.trim());
            }
            if(!StringUtils.isNullOrEmpty(richText)){
                req.put("rich_text",richText.trim());
            }
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.put("mentioned_user_ids", mentionedUserIds);
            }
            // A negative index, such as the -1 passed by the shorter updateComment, keeps the stored position,
            // so only the text side changes.
            if (indexX != -1 && indexX >= 0) {
                req.put("index_x", indexX);
            }
            if (indexY != -1 && indexY >= 0) {
                req.put("index_y", indexY);
            }
            // is_modified is true whenever text is non-null, even when empty. For example, text ""
            // puts no text but sends is_modified true, and a null text sends false.
            req.put("is_modified", text != null);

            if (publisher != null && publisher.isCustomInfoEnabled() && !TextUtils.isEmpty(publisher.getCustomInfo())) {
                req.put("custom_info", publisher.getCustomInfo());
            }

            Log.i(TAG, "updateComment(), req={}", req);
            requestClient.startRequest(req, (rsp, err) -> onCommentUpdated(callback, rsp, err));
        }
    }

    /**
     * A null signature returns without calling the callback. A null page reports 404 with an empty
     * message; the other page checks in this class return without calling it.
     */
    @Override
    public void updateSigneeSignature(final Signature signature, final String resourcePath, final String resourceName, final String initial, final int size, final Callback<Void> callback) {
        if (signature == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError3(404, "");
            return;
        }
        final ApiRequest req = new ApiRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(signature.getId());
        req.setObjectId(page.getObjectId());
        // All four fields are sent as given, nulls included; the size argument goes out as
        // signature_style.
        req.put("resource_path", resourcePath);
        req.put("resource_name", resourceName);
        req.put("initials_text", initial);
        req.put("signature_style", size);
        Log.i(TAG, "updateSigneeSignature: req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSigneeSignatureUpdated(callback, rsp, err));
    }

    /**
     * Same id-list request as deleteElements2, sent as DELETE_PAGE_SIGNATURE_ELEMENT. An empty
     * list returns without calling the callback.
     */
    @Override
    public void deleteSignatureElements(final List<Element2> elements, final Callback<Void> callback) {
        if (elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        final List<String> elementIds = new ArrayList<>();
        for (final Element2 elem : elements) {
            elementIds.add(elem.getId());
        }
        req.put("elements", elementIds);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        requestClient.startRequestAsync(req, (rsp, err) -> onSignatureElementsDeleted(callback, rsp, err));
    }

    @Override
    public void createComment(final String text, String richText, final List<String> mentionedUserIds,
                            final String path, final long mediaLength, final Post originalComment, ChatInfo publisher,
                            ChatMessageDraft draft, final Callback<Post> callback) {
        // An empty path makes a text message sent as CREATE_PAGE_COMMENT; a path makes a voice
        // message sent as UPLOAD_PAGE_COMMENT. Draft confirmation applies only to text messages.
        final boolean isTextMessage = TextUtils.isEmpty(path);
        if (chatSession != null && publisher == null) {
            final CommentBuilder datum = new CommentBuilder();
            datum.setMessageType(isTextMessage ? ChatInfo.MessageType.TextMessage : ChatInfo.MessageType.VoiceMessage);
            try {
                CommentBuilder chatInfo = datum.build();
                // The builder passed to dispatch carries only the message type. The built chatInfo
                // and all comment fields travel in the callback for the later re-entry.
                chatSession.dispatch(page.getObjectRef(), datum, new CommentCreateCallback(this, chatInfo, text, richText, mentionedUserIds, path, mediaLength, originalComment, draft, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
                if (callback != null) {
                    callback.onError3(404, "");
                }
            }
        } else if (isTextMessage && commentSender != null && draft == null) {
            final ChatMessageDraft chatDraft = new ChatMessageDraft(text);
            commentSender.confirm(chatDraft, new CommentSendCallback(this, text, richText, mentionedUserIds, path, mediaLength, originalComment, publisher, chatDraft, callback));
        } else {
            final ApiRequest req = new ApiRequest(isTextMessage ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setEntityId(page.getId());
            req.setObjectId(page.getObjectId());
            // As in createCalriZo, a path allows empty text, and neither path nor text throws.
            if (!StringUtils.isNullOrEmpty(path)) {
                File resolvedFile = FileUtils2.resolveFile(path, SdkManager.getSdk().getSessionId());
                req.put("path", resolvedFile.getAbsolutePath());
                req.put("duration", mediaLength);
            } else if (StringUtils.isNullOrEmpty(text)) {
                throw new IllegalArgumentException("createComment(), <text> must not be empty!");
            }
            if (!StringUtils.isNullOrEmpty(text)) {
                // Text and rich text are trimmed before sending; for example "  hi " is sent as
                // "hi".
                req.put("text", text.trim());
            }
            if(!StringUtils.isNullOrEmpty(richText)){
                req.put("rich_text",richText.trim());
            }
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.put("mentioned_user_ids", mentionedUserIds);
            }
            // A non-null originalComment adds its id as original_comment.
            if (originalComment != null) {
                req.put("original_comment", originalComment.getId());
            }
            if (requestClient.isMember(page.getBinderId())) {
                req.setMemberRequest(true);
            }

            if (publisher != null && publisher.isCustomInfoEnabled() && !TextUtils.isEmpty(publisher.getCustomInfo())) {
                req.put("custom_info", publisher.getCustomInfo());
            }

            Log.i(TAG, "createComment(), req={}", req);
            requestClient.startRequest(req, (rsp, err) -> onCommentCreated(callback, rsp, err));
        }
    }

    /**
     * A null or empty svgTag returns without calling the callback. resource_names is put only when
     * non-null, while resource_paths is always put, empty when no path survives filtering.
     */
    @Override
    public void createElement(final String svgTag, final int type, final List<String> resourceNames, final List<String> resourcePaths,
                            final Callback<Element2> callback, boolean hasCover) {
        if (StringUtils.isNullOrEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());
        if (requestClient.isMember(page.getBinderId())) {
            req.setMemberRequest(true);
        }

        req.put("svg_tag", svgTag);
        req.put("type", type);
        if (resourceNames != null) {
            req.put("resource_names", resourceNames);
        }
        final List<String> paths = new ArrayList<>();
        if (resourcePaths != null) {
            for (final String p : resourcePaths) {
                if(StringUtils.isNullOrEmpty(p))
                    continue;

                File resolvedFile = FileUtils2.resolveFile(p, SdkManager.getSdk().getSessionId());
                paths.add(resolvedFile.getAbsolutePath());
            }
        }
        req.put("resource_paths", paths);
        // hasCover is sent as the supress_feed flag through putFlag.
        req.putFlag("supress_feed", hasCover);
        Log.i(TAG, "createElement(), req={}", req);
        // handleElementResponse returns the cached instance if the element subscription has
        // already added this id.
        requestClient.startRequestAsync(req, (rsp, error) -> handleElementResponse(callback, rsp, error));
    }

    @Override
    public void unsubscribe() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "unsubscribe(), req={}", req);
        // No reply handler is passed, so the outcome of the unsubscribe is not observed.
        requestClient.startRequestAsync(req, null);

        // Clearing subscribeRequestId lets the next subscribe() register a new handler under a new
        // id. Without a page, the method returns above and the id is kept.
        if (!StringUtils.isNullOrEmpty(subscribeRequestId)) {
            requestClient.setSessionToken(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Reply to the online UPDATE_PAGE_SIGNATURE_ELEMENT sent after an upload. Like each Void
     * handler below, success passes null, failure passes the server code and message, and the
     * error string argument is ignored.
     */
    private static void onSignatureElementUpdateResult(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to LOCAL_UPDATE_SIGNATURE_ELEMENT, reached from signElementOffline directly or after
     * an upload.
     */
    private static void onOfflineSignatureElementUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE from updateSigneeSignature.
     */
    private static void onSigneeSignatureUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_VECTOR from updateVector.
     */
    private static void onVectorUpdated(final Callback<Void> callback, final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply to REMOVE_PAGE_EDITOR_LOCK from removePageEditor.
     */
    private static void onEditorLockRemoved(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to CREATE_SIGNATURE_SIGNEE. Unlike onSigneeCreatedResponse, it builds a new Signature
     * from signee_id and hands it to the callback, or null when data is missing.
     */
    private void onSigneeCreated(final Callback<Signature> callback,
                                 final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            Signature signature = null;
            final ResponseData data = response.getData();
            if (data != null) {
                final String signeeId = data.getString("signee_id");
                signature = new Signature();
                signature.setId(signeeId);
                signature.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(signature);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_EDITOR_TYPE. The whole response is logged at debug level before the
     * status is checked.
     */
    private static void onEditorTypeUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        Log.d(TAG, "updateEditorType(), response={}", rsp);
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_ELEMENT, resolved like handleElementResponse: a cached element for
     * item_id is returned as is, and an unknown id gets a new, uncached Element2.
     */
    private void onElementUpdated(final Callback<Element2> callback,
                                       final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            Element2 element = null;
            final ResponseData data = response.getData();
            if (data != null) {
                final String elementId = data.getString("item_id");
                element = elementMap.get(elementId);
                if (element == null) {
                    element = new Element2();
                    element.setId(elementId);
                    element.setObjectId(page.getObjectId());
                }
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_TAG, used by updatePageTag2 and so by updateNoteAutoSaveSettings; the
     * response is logged at debug level first.
     */
    private static void onPageTagUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        Log.d(TAG, "updatePageTag(), response={}", rsp);
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_COMMENT. No Post is rebuilt, and the caller gets only success or the
     * error code and message.
     */
    private static void onCommentUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to SUBMIT_SIGNEE_VIEW_TIME from submitSigneeViewTime.
     */
    private static void onSigneeViewTimeSubmitted(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to the UPDATE_PAGE sent by rotate; rename's UPDATE_PAGE has its own handler below.
     */
    private static void onPageRotated(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to REQUEST_PAGE_EDITOR_LOCK from requestPageEditor.
     */
    private static void onEditorLockRequested(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to the UPDATE_PAGE sent by rename.
     */
    private static void onPageRenamed(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to UNASSIGN_PAGE_SIGNATURE_ELEMENT from unassignSignatureElement.
     */
    private static void onSignatureElementUnassigned(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // the signature element has been unassigned
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to UPDATE_PAGE_SIGNATURE_ELEMENT from the public updateSignatureElement that carries
     * resources.
     */
    private static void onSignatureElementUpdated(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to DELETE_PAGE_SIGNATURE_ELEMENT. The caches are not touched here.
     */
    private static void onSignatureElementsDeleted(Callback<Void> callback, ApiResponse rsp, String error) {
        if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
        }
    }

    /**
     * Reply to DELETE_PAGE_COMMENT. calriZoMap keeps the entry until the position subscription
     * pushes DELETE for it.
     */
    private static void onCommentDeleted(final Callback<Void> callback,
                                         final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply to DELETE_PAGE_ELEMENT. elementMap drops the ids only through a DELETE push.
     */
    private static void onElementsDeleted(final Callback<Void> callback,
                                          final ApiResponse response, final String result) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // Entry points used by the chat callbacks once the custom info is known
    public static void dispatchUpdateComment(PageProfileInteractorImpl interactor, ChatInfo chatInfo, Post comment, int x, int y,
                                             String text, String richText, List<String> mentionedUserIds, ChatMessageDraft draft,
                                             Callback<Void> callback, String customInfo) {
        // Forwards to the private updateCommentWithInfo, which writes customInfo onto chatInfo and
        // re-enters updateComment with it as publisher.
        interactor.updateCommentWithInfo(chatInfo, comment, x, y, text, richText, mentionedUserIds, draft, callback, customInfo);
    }

    public static void dispatchCreateComment(PageProfileInteractorImpl interactor, ChatInfo chatInfo, String text, String richText,
                                             List<String> mentionedUserIds, String path, long mediaLength, Post originalComment,
                                             ChatMessageDraft draft, Callback<Post> callback, String customInfo) {
        // Forwards to the private createCommentWithInfo, which writes customInfo onto chatInfo and
        // re-enters createComment with it as publisher, keeping originalComment and the media
        // fields.
        interactor.createCommentWithInfo(chatInfo, text, richText, mentionedUserIds, path, mediaLength, originalComment, draft, callback, customInfo);
    }

    public static void dispatchCreateCalriZo(PageProfileInteractorImpl interactor, ChatInfo chatInfo, int x, int y, String text,
                                                     String richText, String path, long mediaLength, List<String> mentionedUserIds,
                                                     ChatMessageDraft draft, Callback<Position> callback, String customInfo) {
        // Forwards to the private createCalriZoWithInfo, which writes customInfo onto chatInfo and
        // re-enters createCalriZo with the same coordinates and media.
        interactor.createCalriZoWithInfo(chatInfo, x, y, text, richText, path, mediaLength, mentionedUserIds, draft, callback, customInfo);
    }
}
