package upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import listeners.BinderListener;
import listeners.SessionListener;
import rpc.BinderService;

/**
 * Stand-in for the maker's native client core and the server behind it, neither of which is
 * available here. It keeps an in-memory object store: users (the signed-in user with its user
 * boards, contacts and presence) and binders (conversations, meets) with their members, feeds,
 * comments, pages, files, folders, todos, transactions, signatures and the like. Each object holds
 * its own properties and named lists of items ("users", "feeds", "comments", "todos", ...), and
 * each item its own properties. Requests are handled by reading their own parameters and changing
 * or reading the store; answers go through the request's callback, and the entities read the
 * properties back through getAccessToken/validate/getCount/getTimestamp/getUserIds. Subscriptions
 * (RETRIEVE_* with the subscribe flag and SUBSCRIBE_*) are told of later changes to the lists they
 * watch, with each changed id and its operation (ADD, UPDATE, DELETE).
 *
 * Sign-in by access token is a plain stand-in: a non-empty token signs in a user named from it; an
 * empty one is refused. The user keeps the type the store holds for it (setUserType). Requests are
 * answered at once, on the calling thread; a board subscribed from the main thread reports itself
 * up to date on a later pass of the main loop.
 */
public class UploadService implements BinderService {

    /** The feed types the store writes for the items it adds. */
    static final int FEED_COMMENT = 102;
    static final int FEED_FILE = 200;
    static final int FEED_TODO = 600;
    /** The server's codes for a meet that has ended and for a wrong meet passcode. */
    static final int ERROR_MEET_ENDED = 60020;
    static final int ERROR_MEET_PASSWORD = 60030;
    /** The statuses a call's log holds (CallStatus ENDED, RINGING, NO_ANSWER, DECLINED, CONNECTED). */
    static final int CALL_ENDED = 11;
    static final int CALL_RINGING = 1;
    static final int CALL_NO_ANSWER = 7;
    static final int CALL_DECLINED = 8;
    static final int CALL_CONNECTED = 3;
    /** An invitee's RSVP that accepts (the ring screen's join); others decline. */
    static final int RSVP_ACCEPTED = 10;
    /** A waiting room user's status before the host lets them in (ApprovalStatus.pending). */
    static final int WAITING_PENDING = 10;
    static final int WAITING_APPROVED = 20;

    /** The lists whose items sit in folders: a listing without a folder holds the root's items. */
    static final List<String> NESTED = java.util.Arrays.asList("files", "folders");

    /** An object (user or binder) or one of its items. */
    static final class Node {
        final String id;
        final Map<String, Object> props = new LinkedHashMap<>();
        final Map<String, LinkedHashMap<String, Node>> lists = new LinkedHashMap<>();

        Node(String id) {
            this.id = id;
            props.put("id", id);
        }

        LinkedHashMap<String, Node> list(String name) {
            return lists.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        Node find(String itemId) {
            for (LinkedHashMap<String, Node> items : lists.values()) {
                Node item = items.get(itemId);
                if (item != null) {
                    return item;
                }
            }
            return null;
        }
    }

    /** A live subscription: which object's list it watches. */
    static final class Subscription {
        final String objectId;
        final String itemId;
        final String list;

        Subscription(String objectId, String itemId, String list) {
            this.objectId = objectId;
            this.itemId = itemId;
            this.list = list;
        }
    }

    // The process has one client core, as a native one would be: every UploadService is a handle
    // on it, and the server's data (objects) outlives each of them.
    private static final Map<String, Node> objects = new HashMap<>();
    private static final Map<String, RequestFailureCallback> handlers = new HashMap<>();
    private static final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private static final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private static final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();
    private static final List<SessionCallback> sessionCallbacks = new CopyOnWriteArrayList<>();
    private static final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    private static final Map<String, Boolean> options = new HashMap<>();
    private static String userId;
    /** Change reports held back while another client's request runs (requestAs). */
    private static List<Runnable> deferred;
    private static String sessionId;
    private static String domain;
    private static String deviceToken;
    private static long sequence;
    private static ConnectionState connectionState = ConnectionState.NONE;
    private static SyncState syncState = SyncState.NONE;
    private static SdkListener initCallback;
    private static Context context;
    private static BundleCallback bundleCallback;
    /** The application whose process the server's data belongs to. */
    private static Object process;
    /** The client core the server's reports from outside services reach. */
    private static UploadService core;

    /**
     * A new client core starts signed out and disconnected, with no listeners or subscriptions,
     * and sees the same server data. Under a test runner each test's application stands for a new
     * process, with a new server.
     */
    public UploadService() {
        synchronized (UploadService.class) {
            Object application = android.app.ActivityThread.currentApplication();
            if (process != application) {
                process = application;
                objects.clear();
            }
            userId = null;
            sessionId = null;
            handlers.clear();
            subscriptions.clear();
            statusListeners.clear();
            syncListeners.clear();
            sessionCallbacks.clear();
            messageCallbacks.clear();
            initCallback = null;
            bundleCallback = null;
            connectionState = ConnectionState.NONE;
            syncState = SyncState.NONE;
            core = this;
        }
    }

    /**
     * The outside ID check service's report of a finished, verified check (its call to the
     * server): the check's step of the transaction (named by its sequence) is done (20), as its
     * assignee's submit would do it, and the board's subscribers hear of it on the main thread.
     */
    public static void checkVerified(String boardId, long transactionSequence, String stepId, String actionId) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            Node board = objects.get(boardId);
            for (Node transaction : board == null ? new ArrayList<Node>() : board.list("transactions").values()) {
                Node step = board.list("steps").get(stepId);
                if (String.valueOf(transactionSequence).equals(String.valueOf(transaction.props.get("sequence"))) && step != null) {
                    ApiRequest submit = new ApiRequest("SUBMIT_TRANSCATION_STEP");
                    submit.setObjectId(boardId);
                    submit.setItemId(transaction.id);
                    submit.putParam("step_id", stepId);
                    submit.putParam("btn_id", actionId);
                    submit.putParam("status", 20);
                    core.requestAs(String.valueOf(objects.get(String.valueOf(step.props.get("assignee"))).props.get("access_token")), submit);
                }
            }
        });
    }

    /**************************************************************************
     * Requests
     **************************************************************************/
    @Override
    public synchronized ApiResponse startRequest(ApiRequest request, RequestCallback callback) {
        if (request.isSubscribe() && request.getRequestId() != null && callback instanceof RequestFailureCallback) {
            handlers.put(request.getRequestId(), (RequestFailureCallback) callback);
        }
        ApiResponse response = handle(request);
        answer(callback, response, request.getRequestId());
        return response;
    }

    private static void answer(RequestCallback callback, ApiResponse response, String requestId) {
        if (callback instanceof RequestFailureCallback) {
            ((RequestFailureCallback) callback).onRequestFailed(response, requestId);
        } else if (callback != null) {
            callback.onError(response, requestId);
        }
    }

    /** Per thread, while an async answer runs: the answers of async requests sent from inside it. */
    private static final ThreadLocal<java.util.ArrayDeque<Runnable>> laterAnswers = new ThreadLocal<>();

    /**
     * The request is handled at once; its answer comes at once too, unless it is a change sent
     * from inside another async answer: then it comes after that answer returns, as a server's
     * answer would come after the sender's code has gone on (several updates sent in a row are all
     * counted before the first answer). A read is answered at once: a caller may wait for it on
     * this thread (ChannelUtil.getChannelById waits on a latch), as a network thread would let it.
     */
    @Override
    public ApiResponse startRequestAsync(ApiRequest request, RequestCallback callback) {
        java.util.ArrayDeque<Runnable> later = laterAnswers.get();
        String type = String.valueOf(request.getType());
        if (later != null && (type.startsWith("RETRIEVE") || type.startsWith("QUERY") || type.startsWith("READ"))) {
            return startRequest(request, callback);
        }
        if (later == null) {
            later = new java.util.ArrayDeque<>();
            laterAnswers.set(later);
            try {
                ApiResponse response = startRequest(request, callback);
                while (!later.isEmpty()) {
                    later.poll().run();
                }
                return response;
            } finally {
                laterAnswers.remove();
            }
        }
        ApiResponse response;
        synchronized (this) {
            if (request.isSubscribe() && request.getRequestId() != null && callback instanceof RequestFailureCallback) {
                handlers.put(request.getRequestId(), (RequestFailureCallback) callback);
            }
            response = handle(request);
        }
        later.add(() -> answer(callback, response, request.getRequestId()));
        return response;
    }

    /** Registers the handler that gets the response and the later changes of a subscription. */
    @Override
    public synchronized void fetchData(String requestId, RequestFailureCallback callback) {
        handlers.put(requestId, callback);
    }

    /** While a subscription is answered: the live subscriptions sent again from inside its answer. */
    private static java.util.ArrayDeque<ApiRequest> laterSubscriptions;

    /**
     * Sends a request whose answer goes to the handler registered under its id. A live one sent
     * again from inside a subscription's answer is answered after that answer returns, as a
     * server's would be (BinderPresenter syncs its board from the answer, then sets up the draft
     * flow that the sync's answer reads).
     */
    @Override
    public synchronized void setLoginRequest(ApiRequest request) {
        if (laterSubscriptions != null) {
            if (subscriptions.containsKey(request.getRequestId())) {
                laterSubscriptions.add(request);
            } else {
                subscribe(request);
            }
            return;
        }
        laterSubscriptions = new java.util.ArrayDeque<>();
        try {
            subscribe(request);
            while (!laterSubscriptions.isEmpty()) {
                subscribe(laterSubscriptions.poll());
            }
        } finally {
            laterSubscriptions = null;
        }
    }

    private void subscribe(ApiRequest request) {
        // What goes this way is a subscription: its handler hears of later changes too.
        request.setSubscribe(true);
        ApiResponse response = handle(request);
        RequestFailureCallback handler = handlers.get(request.getRequestId());
        if (handler != null) {
            handler.onRequestFailed(response, request.getRequestId());
            if (response.isSuccess() && request.getType().startsWith("SUBSCRIBE_")) {
                // The store is in memory, so the subscribed object is up to date at once, with the
                // data the subscription answered.
                ResponseData data = new ResponseData();
                for (Map.Entry<String, Object> entry : response.getData().entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
                data.put("state", stateOf(request.getType(), "UPTODATE"));
                Runnable upToDate = () -> {
                    handler.onError(new ApiResponse(request.getRequestId(), ApiResponse.ResponseStatus.SUCCESS, 0, null, data), request.getRequestId());
                    Node board = "SUBSCRIBE_BOARD".equals(request.getType()) ? objects.get(request.getObjectId()) : null;
                    if (board != null && isLive(board)) {
                        // A live meet's board then reports its meet session up to date too.
                        handler.onError(ok(request.getRequestId(), new ResponseData().put("state", "MEET_STATE_UPTODATE")), request.getRequestId());
                    }
                };
                if ("SUBSCRIBE_BOARD".equals(request.getType()) && android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                    // A board's sync comes after the caller's code has gone on, as the server's would.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(upToDate);
                } else {
                    upToDate.run();
                }
            }
        }
    }

    /** Ends the subscription and drops the handler registered under the id. */
    @Override
    public synchronized void setSessionToken(String requestId) {
        handlers.remove(requestId);
        subscriptions.remove(requestId);
    }

    private ApiResponse handle(ApiRequest request) {
        String requestId = request.getRequestId();
        if (requestId == null) {
            requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
        }
        String type = request.getType();
        if (type == null) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "request has no type");
        }
        if ("LINK_WITH_ACCESS_TOKEN".equals(type)) {
            return signIn(requestId, request.getString("access_token"));
        }
        if (userId == null) {
            return error(requestId, ApiResponse.ERROR_UNAUTHORIZED, "not signed in");
        }
        switch (type) {
            case "LOGOUT":
            case "LOGOUT_WITH_NOFITICATION":
                logout();
                return ok(requestId, null);
            case "CREATE_BOARD":
            case "CREATE_TEMP_BOARD":
            case "CREATE_CONVERSATION":
            case "ACD_SR_CREATE_REQUEST":
            case "SCHEDULE_MEET":
            case "CREATE_LOCAL_BOARD":
                return createBoard(requestId, request);
            case "START_MEET":
                return startMeet(requestId, request);
            case "JOIN_MEET":
                return joinMeet(requestId, request);
            case "LEAVE_MEET":
                return leaveMeet(requestId, request);
            case "END_MEET":
                return endMeet(requestId, request);
            case "USER_QUERY_USERBOARD_BY_MEET_KEY":
                return queryMeetByKey(requestId, request);
            case "USER_LOAD_DURATION_MEETINGS":
                return loadMeets(requestId, request);
            case "USER_UPDATE_CALL_LOG":
                return updateCallLog(requestId, request);
            case "POST_LOG":
                return postLog(requestId, request);
            case "SEND_HTTP_REQUEST":
                return sendHttp(requestId, request);
            case "CREATE_WAITING_USER":
            case "UPDATE_WAITING_USER":
                return waitingUser(requestId, request);
            case "MEET_INVITE":
            case "MEET_INVITE_IN_MEET":
                return inviteToMeet(requestId, request);
            case "UPDATE_RSVP_STATUS":
                declineRing(request);
                break;
            case "GET_COMMENT_ROSTER":
                return commentRoster(requestId, request);
            case "MUTE_ALL_V2":
            case "MUTE_V2":
            case "UNMUTE_V2":
                return mute(requestId, request);
            case "SWITCH_PAGE":
            case "STOP_PAGE_SHARING":
                return sharePage(requestId, request);
            case "QUERY_USERBOARDS":
                return queryUserBoards(requestId, request);
            case "RETRIEVE_TIMELINE_V1":
                return retrieveTimeline(requestId, request);
            case "DELETE_BOARD":
            case "DELETE_TEMP_BOARD":
                return deleteBoard(requestId, request);
            case "BOARD_INVITE":
            case "INVITE_INTERNAL_USER":
                return invite(requestId, request);
            case "BOARD_EXPEL_USER":
                return expel(requestId, request);
            case "RETRIEVE_LIST":
                return retrieveList(requestId, request, request.getString("property"));
            case "GET_FEEDS_BY_PAGINATION":
                return feedsPage(requestId, request);
            case "RETRIEVE_BOARD_FEEDS_V1":
                return retrieveList(requestId, request, "feeds");
            case "QUERY_OBJECT_BY_SEQUENCE":
                return itemBySequence(requestId, request);
            case "RETRIEVE_PROPERTY":
                return retrieveProperty(requestId, request);
            case "CREATE_COMMENT":
            case "CREATE_INSTANT_COMMENT":
            case "UPLOAD_COMMENT":
                return createItem(requestId, request, "comments", "comment", FEED_COMMENT);
            case "CREATE_TODO":
                return createItem(requestId, request, "todos", "todo", FEED_TODO);
            case "BOARD_COPY_TODO":
                return copyItem(requestId, request, "todo", FEED_TODO);
            case "COPY_TRANSACTION":
                return copyItem(requestId, request, "transaction", 0);
            case "CREATE_TRANSACTION":
                return createTransaction(requestId, request);
            case "SUBMIT_TRANSCATION_STEP":
                return submitStep(requestId, request);
            case "CREATE_TRANSACTION_ATTACHMENT_FROM_FILE":
                return attachFiles(requestId, request);
            case "GET_FLOW_FROM_ITEMOBJECT":
                return flowOf(requestId, request);
            case "LIST_WORKFLOW_TEMPLATES":
                return retrieveList(requestId, request, "workflow_templates");
            case "USE_WORKFLOW_TEMPLATE":
                return useTemplate(requestId, request);
            case "ADD_WORKFLOW_STEP":
                return addWorkflowStep(requestId, request);
            case "GET_WORKFLOW_STEP_BY_BASE_OBJECT":
                return stepOf(requestId, request);
            case "READ_CONTENT_LIBRARY_BOARDS":
                return contentLibrary(requestId);
            case "CREATE_FILE":
                if ("web".equals(request.getString("type"))) {
                    return createWebFile(requestId, request);
                }
                if ("url".equals(request.getString("type")) && request.getString("name") == null) {
                    // A link file given no name is named by its URL.
                    return createItem(requestId, request, "files", "file", FEED_FILE, null,
                            new HashMap<>(java.util.Collections.singletonMap("name", request.getString("url"))));
                }
                return createItem(requestId, request, "files", "file", FEED_FILE);
            case "GET_UPLOAD_FEED_ID":
                return reserveUpload(requestId, request);
            case "UPLOAD_ORIGINAL_FILE":
                return uploadFile(requestId, request);
            case "FILE_PAGE":
                return renameFile(requestId, request);
            case "USER_CREATE_TAG":
            case "USER_UPDATE_TAG":
                return writeTags(requestId, request);
            case "VERIFY_PASSWORD":
            case "CHANGE_PASSWORD":
                return checkPassword(requestId, request);
            case "REQUEST_VERIFICATION_CODE":
            case "VERIFY_VERIFICATION_CODE":
            case "RESET_PASSWORD_WITH_VERIFICATION_CODE":
                return verificationCode(requestId, request);
            case "BOARD_MOVE_FILE":
                return moveFiles(requestId, request);
            case "CREATE_BOARD_SIGNATURE":
                return createSignature(requestId, request);
            case "BATCH_UPDATE_SIGNATURE_SIGNEES":
                return addSignees(requestId, request);
            case "BATCH_UPDATE_PAGE_ELEMENTS":
                return addPageElements(requestId, request);
            case "CREATE_PAGE_SIGNATURE_ELEMENT":
                return addPageElement(requestId, request);
            case "ASSIGN_PAGE_SIGNATURE_ELEMENT":
                return assignPageElement(requestId, request);
            case "UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE":
                // A signed field's picture, kept under its page.
                return createItem(requestId, request, "resources", "resource", 0);
            case "LOCAL_UPDATE_SIGNATURE_ELEMENT":
                return updateItem(requestId, request, "elements");
            case "UPLOAD_SIGNATURE_STAMP":
                return uploadStamp(requestId, request);
            case "SUBMIT_SIGNED_SIGNATURE_ELEMENTS":
                return submitSigned(requestId, request);
            case "BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE":
                // The signee's signature picture and initials are kept on the signee.
                return updateItem(requestId, request, "signee");
            case "UPDATE_ME":
                return updateMe(requestId, request);
            case "UPDATE_ME_BUSY_TIME":
                return updateBusyTime(requestId, request);
            case "UPDATE_USER_PRESENCE":
                return updatePresence(requestId, request);
            case "QUERY_USER_PRESENCE":
            case "QUERY_ALL_CONTACTS_PRESENCE":
            case "SUBSCRIBE_USER_PRESENCE":
                return queryPresence(requestId, request);
            case "ADD_CONTACT":
                return addContact(requestId, request);
            case "CREATE_RELATION":
                return createRelation(requestId, request);
            case "SEARCH_ORG_MEMBER":
                return searchOrgMembers(requestId, request);
            case "CREATE_GROUP":
                return createTeam(requestId, request);
            case "GROUP_ADD_MEMBER":
                return addTeamMembers(requestId, request);
            case "READ_ORG_BY_DOMAIN":
                return ok(requestId, new ResponseData().put("org_id", orgId()));
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
                return clearUnread(requestId, request);
            case "GLOBAL_SEARCH":
                return globalSearch(requestId, request);
            case "GLOBAL_SEARCH_CLEAR_CACHE":
                return ok(requestId, null);
            case "ARCHIVE_BOARD":
                return archiveBoards(requestId, request);
            case "READ_ARCHIVED_USERBOARD_BY_PAGINATION":
                return readArchived(requestId, request);
            default:
                break;
        }
        if (request.getObjectId() == null) {
            // A request with no target acts on the signed-in user.
            request.setObjectId(userId);
        }
        if (type.startsWith("GET_")) {
            return getProperty(requestId, request, type.substring("GET_".length()).toLowerCase(Locale.US));
        }
        if (type.startsWith("SUBSCRIBE_")) {
            return subscribeObject(requestId, request);
        }
        if (type.startsWith("UNSUBSCRIBE_")) {
            return unsubscribeObject(requestId, request);
        }
        if (type.startsWith("CREATE_")) {
            String list = listName(type.substring("CREATE_".length()));
            // The answer names the new item under its kind too: CREATE_FOLDER answers folder_id.
            return createItem(requestId, request, list, list.substring(0, list.length() - 1), 0);
        }
        if (type.startsWith("UPDATE_")) {
            return updateItem(requestId, request, listName(type.substring("UPDATE_".length())));
        }
        if (type.startsWith("DELETE_")) {
            return deleteItem(requestId, request, listName(type.substring("DELETE_".length())));
        }
        return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "unsupported request: " + type);
    }

    /** The list of an object that items of the request's kind go to: TODO -> todos. */
    static String listName(String kind) {
        String name = kind.toLowerCase(Locale.US);
        if (name.startsWith("board_")) {
            name = name.substring("board_".length());
        }
        return name.endsWith("s") ? name : name + "s";
    }

    private ApiResponse signIn(String requestId, String accessToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return error(requestId, ApiResponse.ERROR_UNAUTHORIZED, "empty access token");
        }
        String name = accessToken.trim();
        String id = userNamed(name).id;
        userId = id;
        sessionId = UUID.randomUUID().toString();
        setConnectionState(ConnectionState.CONNECTED);
        for (SessionCallback callback : sessionCallbacks) {
            callback.onSessionChanged(userId, sessionId);
        }
        return ok(requestId, new ResponseData().put("user_id", id).put("name", name));
    }

    /**
     * Handles a request as another client signed in with the access token would, against the same
     * store; this client's user stays signed in.
     */
    public synchronized ApiResponse requestAs(String accessToken, ApiRequest request) {
        String me = userId;
        userId = userNamed(accessToken.trim()).id;
        deferred = new ArrayList<>();
        List<Runnable> reports = deferred;
        try {
            return handle(request);
        } finally {
            userId = me;
            deferred = null;
            reports.forEach(Runnable::run);
        }
    }

    /** The user an access token signs in: made at first use (its sign-in or setUserType). */
    private Node userNamed(String name) {
        String id = "user-" + name;
        Node user = objects.get(id);
        if (user == null) {
            user = new Node(id);
            user.props.put("user_id", id);
            user.props.put("name", name);
            user.props.put("first_name", name);
            user.props.put("last_name", "");
            user.props.put("email", name + "@users.invalid");
            user.props.put("created_time", now());
            user.props.put("access_token", name);
            // A member of the org may invite others to meets; whether an attendee may, or anyone
            // in a locked meet, the meet screen decides (ParticipantFragment's invite rules).
            user.props.put("can_invite_to_meet", true);
            objects.put(id, user);
            joinOrg(user);
        }
        return user;
    }

    /** Makes the user one of its org's group_users; the member item reads the rest from the user. */
    private void joinOrg(Node user) {
        String orgId = orgId();
        user.props.put("org_id", orgId);
        user.props.put("user_group_id", orgId);
        Node member = new Node(user.id);
        member.props.put("user_id", user.id);
        member.props.put("sequence", ++sequence);
        objects.get(orgId).list("group_users").put(user.id, member);
    }

    /**
     * The org's (or a team's) members that the request asks for: those named in user_ids, or whose
     * email is the email given, or whose name or email holds the keyword. With filter_client only
     * clients (user type 120, as User2.isClient reads it); with filter_internal the internal users
     * (type 0), and of any type the signed-in user's relation users (include_relation_user: the
     * users its relations name) and its contacts (include_suggested_user: the collaborators the
     * contacts list holds). Those after the start sequence, at most limit of them.
     */
    private ApiResponse searchOrgMembers(String requestId, ApiRequest request) {
        // A team's members are searched on the team, the org's on the org.
        Node team = request.getObjectId() == null ? null : objects.get(request.getObjectId());
        String orgId = request.getOrgId() != null ? request.getOrgId() : team != null && team.lists.containsKey("group_users") ? team.id : orgId();
        Node org = objects.get(orgId);
        if (org == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such org: " + orgId);
        }
        String keyword = request.getString("keyword") == null ? "" : request.getString("keyword").toLowerCase(Locale.US);
        String email = request.getString("email");
        List<String> ids = stringList(request.getParam("user_ids"));
        boolean clients = Boolean.TRUE.equals(request.getParam("filter_client"));
        boolean internal = Boolean.TRUE.equals(request.getParam("filter_internal"));
        boolean relations = Boolean.TRUE.equals(request.getParam("include_relation_user"));
        boolean suggested = Boolean.TRUE.equals(request.getParam("include_suggested_user"));
        List<Object> related = new ArrayList<>();
        for (Node relation : objects.get(userId).list("relations").values()) {
            related.add(relation.props.get("user_id"));
        }
        Map<String, Node> contacts = objects.get(userId).list("contacts");
        long start = request.getParam("start") instanceof Number ? ((Number) request.getParam("start")).longValue() : 0;
        int limit = request.getParam("limit") instanceof Number ? ((Number) request.getParam("limit")).intValue() : Integer.MAX_VALUE;
        List<ResponseData> users = new ArrayList<>();
        for (Node member : org.list("group_users").values()) {
            long type = getTimestamp(orgId, member.id, "user_type");
            boolean match = clients ? type == 120 : !internal || type == 0
                    || (relations && related.contains(member.id)) || (suggested && contacts.containsKey(member.id));
            String text = (read(member, orgId, "name") + " " + read(member, orgId, "email")).toLowerCase(Locale.US);
            boolean addressed = email == null || email.equalsIgnoreCase(String.valueOf(read(member, orgId, "email")));
            boolean named = ids.isEmpty() || ids.contains(member.id);
            if (match && addressed && named && text.contains(keyword) && (Long) member.props.get("sequence") > start && users.size() < limit) {
                users.add(new ResponseData().put("id", member.id));
            }
        }
        return ok(requestId, new ResponseData().put("group_users", users));
    }

    /**
     * A client of the signed-in user, by the request's email: a new address becomes a client (user
     * type 120) of the org, named as the request names them; the relation, in the user's
     * relations, names that user and reads as them (as a board's member does).
     */
    private ApiResponse createRelation(String requestId, ApiRequest request) {
        String email = request.getString("email");
        if (email == null) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no email to relate to");
        }
        Node client = objects.get(userByEmail(email));
        if (client.id.equals("user-" + email)) {
            for (String key : new String[]{"name", "first_name", "last_name"}) {
                client.props.put(key, request.getParam(key));
            }
            client.props.put("user_type", 120);
        }
        Map<String, Object> relation = new HashMap<>();
        relation.put("user_id", client.id);
        for (String key : new String[]{"name", "first_name", "last_name", "email", "user_type"}) {
            relation.put(key, client.props.get(key));
        }
        return createItem(requestId, request, "relations", "relation", 0, null, relation);
    }

    /**
     * A team of the org (group_type 10) made of the request's parameters (group_name, ...), with no
     * members yet; the org's teams list it.
     */
    private ApiResponse createTeam(String requestId, ApiRequest request) {
        Node team = new Node("group-" + UUID.randomUUID());
        team.props.putAll(request.getParams());
        team.props.putIfAbsent("group_type", 10);
        team.props.put("group_id", team.id);
        team.props.put("group_members_count", 0);
        team.list("group_users");
        objects.put(team.id, team);
        objects.get(orgId()).list("org_public_teams").put(team.id, new Node(team.id));
        notifyChange(orgId(), "org_public_teams", team.id, "ADD");
        return ok(requestId, new ResponseData().put("id", team.id).put("group_id", team.id));
    }

    /** Adds the users to the team's group_users, and the team to each one's groups. */
    private ApiResponse addTeamMembers(String requestId, ApiRequest request) {
        Node team = objects.get(request.getObjectId());
        if (team == null || !team.lists.containsKey("group_users")) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such team: " + request.getObjectId());
        }
        for (String memberId : stringList(request.getParam("user_ids"))) {
            Node user = objects.get(memberId);
            if (user == null || team.list("group_users").containsKey(memberId)) {
                continue;
            }
            Node member = new Node(memberId);
            member.props.put("user_id", memberId);
            member.props.put("sequence", ++sequence);
            team.list("group_users").put(memberId, member);
            team.props.put("group_members_count", team.list("group_users").size());
            notifyChange(team.id, "group_users", memberId, "ADD");
            // The member's entry names the team by its id, and reads the rest from the team.
            user.list("groups").put(team.id, new Node(team.id));
            notifyChange(memberId, "groups", team.id, "ADD");
        }
        return ok(requestId, null);
    }

    /**
     * Sets the type of the user an access token signs in as (0 internal, 100 guest, 120 bot, ...),
     * as the server holds it; the signed-in profile reads it as "user_type".
     */
    public synchronized void setUserType(String accessToken, int userType) {
        userNamed(accessToken.trim()).props.put("user_type", userType);
    }

    /**
     * The signed-in user's password: VERIFY_PASSWORD checks it; CHANGE_PASSWORD, given it as
     * old_password, keeps new_password in its place.
     */
    private ApiResponse checkPassword(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        boolean change = "CHANGE_PASSWORD".equals(request.getType());
        Object password = user.props.get("password");
        if (password == null || !password.equals(request.getString(change ? "old_password" : "password"))) {
            return error(requestId, ApiResponse.ERROR_UNAUTHORIZED, "wrong password");
        }
        if (change) {
            user.props.put("password", request.getString("new_password"));
        }
        return ok(requestId, null);
    }

    /**
     * A verification code for the user with the request's email or phone number:
     * REQUEST_VERIFICATION_CODE issues a new random one (four digits) and keeps it on the user, as
     * if sent; VERIFY_VERIFICATION_CODE checks it and answers the user; given it,
     * RESET_PASSWORD_WITH_VERIFICATION_CODE sets the user's password and the code is used up.
     */
    private ApiResponse verificationCode(String requestId, ApiRequest request) {
        Node user = null;
        for (Node node : objects.values()) {
            for (String key : new String[]{"email", "phone_number"}) {
                if (node.props.containsKey("user_id") && request.getString(key) != null && request.getString(key).equals(node.props.get(key))) {
                    user = node;
                }
            }
        }
        if (user == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such account");
        }
        if ("REQUEST_VERIFICATION_CODE".equals(request.getType())) {
            user.props.put("verification_code", String.format(Locale.US, "%04d", new java.security.SecureRandom().nextInt(10000)));
            return ok(requestId, null);
        }
        if (!String.valueOf(user.props.get("verification_code")).equals(request.getString("verification_code"))) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "wrong verification code");
        }
        if ("RESET_PASSWORD_WITH_VERIFICATION_CODE".equals(request.getType())) {
            user.props.remove("verification_code");
            user.props.put("password", request.getString("password"));
            user.props.put("has_password", true);
        }
        return ok(requestId, new ResponseData().put("user_id", user.id).put("org_id", orgId()));
    }

    private ApiResponse createBoard(String requestId, ApiRequest request) {
        Node board = newBoard(request);
        for (String library : new String[]{"is_flow_template", "is_content_library"}) {
            if (Boolean.TRUE.equals(board.props.get(library))) {
                // A flow template or content library board is the org's: its library lists it.
                Node entry = new Node(board.id);
                entry.props.put("board_id", board.id);
                entry.props.put("inner_board_id", board.id);
                objects.get(orgId()).list(library.equals("is_flow_template") ? "workflow_templates" : "content_library_boards").put(board.id, entry);
            }
        }
        if ("ACD_SR_CREATE_REQUEST".equals(request.getType())) {
            // A service request is open (status 10) once made, its board's last feed (its making)
            // at its making time, and its maker's sr_boards hold it.
            board.props.put("acd_sr_status", 10);
            board.props.put("last_feed_timestamp", board.props.get("created_time"));
            Node me = objects.get(userId);
            me.list("sr_boards").put(board.id, me.list("boards").get(board.id));
            notifyChange(userId, "sr_boards", board.id, "ADD");
        }
        if (Boolean.TRUE.equals(board.props.get("is_acd"))) {
            // A live chat waits (10) until it is routed to an agent of its channel (the channel's
            // user_ids), who joins it: then it is in progress (20).
            board.props.put("acd_sr_status", 10);
            for (Node channel : objects.get(orgId()).list("routing_channels").values()) {
                List<String> agents = stringList(channel.props.get("user_ids"));
                if (String.valueOf(channel.props.get("sequence")).equals(String.valueOf(board.props.get("routing_channel"))) && !agents.isEmpty()) {
                    addMember(board, agents.get(0));
                    board.props.put("acd_sr_status", 20);
                }
            }
        }
        ResponseData data = new ResponseData().put("id", board.id).put("board_id", board.id);
        if (board.props.containsKey("meet_session_key")) {
            data.put("meet_session_key", board.props.get("meet_session_key"));
        }
        return ok(requestId, data);
    }

    /** A board made of the request's parameters, with the signed-in user and the invitees as members. */
    private Node newBoard(ApiRequest request) {
        String boardId = "board-" + UUID.randomUUID();
        Node board = new Node(boardId);
        board.props.putAll(request.getParams());
        board.props.put("owner", userId);
        board.props.put("created_time", now());
        board.props.put("updated_time", now());
        board.props.put("revision", ++sequence);
        if (request.getParam("type") instanceof Number) {
            // A board made with a type has it as its board_type (CREATE_BOARD's type 100: a project).
            board.props.put("board_type", request.getParam("type"));
        }
        if ("CREATE_CONVERSATION".equals(request.getType())) {
            board.props.put("isconversation", true);
        } else if ("CREATE_TEMP_BOARD".equals(request.getType())) {
            board.props.put("istemp", true);
        } else if ("SCHEDULE_MEET".equals(request.getType()) || "START_MEET".equals(request.getType())) {
            makeMeet(board);
        }
        objects.put(boardId, board);
        addMember(board, userId);
        for (String memberId : stringList(request.getParam("user_ids"))) {
            addMember(board, memberId);
        }
        for (String email : stringList(request.getParam("emails"))) {
            addMember(board, userByEmail(email));
        }
        // A local board made with a peer, as a direct conversation with a contact.
        addMember(board, request.getString("peer_user_id"));
        for (String memberId : Boolean.TRUE.equals(board.props.get("is_meet")) ? board.list("users").keySet() : List.<String>of()) {
            if (!memberId.equals(userId)) {
                // The meet's invitees are listed as invited.
                addRoster(board, memberId, false);
            }
        }
        return board;
    }

    /** Adds a user to a board's members and the board to the user's boards. */
    private void addMember(Node board, String memberId) {
        if (memberId == null || board.list("users").containsKey(memberId)) {
            return;
        }
        Node user = objects.get(memberId);
        Node member = new Node(memberId);
        member.props.put("user_id", memberId);
        if (user != null) {
            for (String key : new String[]{"name", "first_name", "last_name", "email", "user_type"}) {
                member.props.put(key, user.props.get(key));
            }
        }
        member.props.put("is_owner", memberId.equals(board.props.get("owner")));
        // Its access: 100 for the board's owner, 200 (full access) for any other member.
        member.props.put("access_type", memberId.equals(board.props.get("owner")) ? 100 : 200);
        member.props.put("created_time", now());
        board.list("users").put(memberId, member);
        notifyChange(board.id, "users", memberId, "ADD");
        if (user != null) {
            Node userBoard = new Node(board.id);
            userBoard.props.put("board_id", board.id);
            userBoard.props.put("real_board_id", board.id);
            userBoard.props.put("inner_board_id", board.id);
            userBoard.props.put("accessed_time", now());
            // The meet's owner has joined it (its invitees are invited until they join).
            userBoard.props.put("is_joined", Boolean.TRUE.equals(board.props.get("is_meet")) && memberId.equals(board.props.get("owner")));
            String list = userBoardList(board);
            user.list(list).put(board.id, userBoard);
            notifyChange(user.id, list, board.id, "ADD");
        }
    }

    /**
     * A user's boards: meets are filed under the user's meets, an org's channels under the channels
     * the user is subscribed to, other boards under boards.
     */
    private static String userBoardList(Node board) {
        return Boolean.TRUE.equals(board.props.get("is_meet")) ? "meets"
                : Boolean.TRUE.equals(board.props.get("is_channel")) ? "subscription_boards" : "boards";
    }

    private String userByEmail(String email) {
        for (Node node : objects.values()) {
            if (email.equals(node.props.get("email")) && node.props.containsKey("user_id")) {
                return node.id;
            }
        }
        String id = "user-" + email;
        Node user = new Node(id);
        user.props.put("user_id", id);
        user.props.put("email", email);
        user.props.put("name", email);
        objects.put(id, user);
        joinOrg(user);
        return id;
    }

    /**************************************************************************
     * Meets
     **************************************************************************/
    /**
     * Makes the board a meet: a key to find it by, and the topic and agenda as a meet reads them. A
     * meet is a conversation its members write in.
     */
    private void makeMeet(Node board) {
        board.props.put("is_meet", true);
        board.props.put("isconversation", true);
        board.props.put("meet_session_key", String.valueOf(100000000L + ++sequence));
        board.props.put("meet_topic", board.props.get("topic"));
        board.props.put("meet_agenda", board.props.get("agenda"));
        Object tags = board.props.remove("tags");
        if (tags instanceof Collection) {
            for (Object tag : (Collection<?>) tags) {
                Node item = new Node("tag-" + UUID.randomUUID());
                for (String key : new String[]{"key", "value"}) {
                    item.props.put(key, tag instanceof org.json.JSONObject ? ((org.json.JSONObject) tag).optString(key)
                            : tag instanceof Map ? ((Map<?, ?>) tag).get(key) : null);
                }
                board.list("tags").put(item.id, item);
            }
        }
    }

    private Node meetByKey(String meetKey) {
        for (Node node : objects.values()) {
            if (meetKey != null && meetKey.equals(node.props.get("meet_session_key"))) {
                return node;
            }
        }
        return null;
    }

    private static boolean isLive(Node board) {
        return Boolean.TRUE.equals(board.props.get("is_meet_started")) && !Boolean.TRUE.equals(board.props.get("is_meet_ended"));
    }

    /** Files the meet under the user's meets, as anyone who opens it by its key has it. */
    private void fileMeet(Node board, String memberId) {
        Node user = objects.get(memberId);
        if (user != null && !user.list("meets").containsKey(board.id)) {
            Node userBoard = new Node(board.id);
            userBoard.props.put("board_id", board.id);
            userBoard.props.put("real_board_id", board.id);
            userBoard.props.put("inner_board_id", board.id);
            userBoard.props.put("accessed_time", now());
            user.list("meets").put(board.id, userBoard);
            notifyChange(memberId, "meets", board.id, "ADD");
        }
    }

    /** The answer to a start or join: the meet's board and key. */
    private static ApiResponse session(String requestId, Node board) {
        return ok(requestId, new ResponseData().put("board_id", board.id).put("meet_key", board.props.get("meet_session_key")));
    }

    /** Starts the meet of the given board or key, or a new one from the request's topic; the starter hosts it. */
    private ApiResponse startMeet(String requestId, ApiRequest request) {
        String boardId = request.getString("board_id");
        Node board = boardId != null ? objects.get(boardId) : meetByKey(request.getString("meet_key"));
        if (board == null && boardId != null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + boardId);
        }
        if (board == null) {
            board = newBoard(request);
        } else if (Boolean.TRUE.equals(board.props.get("is_meet_ended")) && !Boolean.TRUE.equals(request.getParam("is_restart"))) {
            return error(requestId, ERROR_MEET_ENDED, "meet ended");
        }
        if (!isLive(board)) {
            board.props.put("is_meet_started", true);
            board.props.put("is_meet_ended", false);
            board.props.put("meet_start_time", now());
            board.props.put("host", userId);
        }
        fileMeet(board, userId);
        addRoster(board, userId);
        notifyMeetChange(board);
        return session(requestId, board);
    }

    /** Joins the meet of the key: refused when it has ended or its passcode doesn't match. */
    private ApiResponse joinMeet(String requestId, ApiRequest request) {
        Node board = meetByKey(request.getString("meet_key"));
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + request.getString("meet_key"));
        }
        if (Boolean.TRUE.equals(board.props.get("is_meet_ended"))) {
            return error(requestId, ERROR_MEET_ENDED, "meet ended");
        }
        Object password = board.props.get("password");
        if (password != null && !"".equals(password) && !board.list("users").containsKey(userId)
                && !password.equals(request.getString("password"))) {
            return error(requestId, ERROR_MEET_PASSWORD, "incorrect meet password");
        }
        if (Boolean.TRUE.equals(board.props.get("enable_waiting_room")) && !board.list("users").containsKey(userId)
                && rosterOf(board, "user_id", userId) == null && !waitingApproved(board)) {
            return error(requestId, 403, "waiting for the host to let the user in");
        }
        if (!isLive(board)) {
            // Whoever starts the meet hosts it, by a join as by a start.
            board.props.put("is_meet_started", true);
            board.props.put("meet_start_time", now());
            board.props.put("host", userId);
        }
        fileMeet(board, userId);
        Node roster = addRoster(board, userId);
        if (Integer.valueOf(CALL_RINGING).equals(ringOf(board, userId, "status"))) {
            // The invitee answered the ringing call: its log shows it connected.
            callLog(board, userId, CALL_CONNECTED);
        }
        if (request.getString("my_roster_name") != null) {
            roster.props.put("name", request.getString("my_roster_name"));
        }
        notifyMeetChange(board);
        return session(requestId, board);
    }

    private boolean waitingApproved(Node board) {
        for (Node waiting : board.list("waiting_users").values()) {
            if (userId.equals(waiting.props.get("user_id")) && Integer.valueOf(WAITING_APPROVED).equals(waiting.props.get("waiting_user_status"))) {
                return true;
            }
        }
        return false;
    }

    /** The user's roster in the meet: added once, with what the user's profile holds. */
    private Node addRoster(Node board, String memberId) {
        return addRoster(board, memberId, true);
    }

    /**
     * The member's roster: an invitee's is listed waiting for their response (invite_response 0,
     * offline) from the invite; it is joined when they join.
     */
    private Node addRoster(Node board, String memberId, boolean joined) {
        Node roster = rosterOf(board, "user_id", memberId);
        if (roster != null && joined && !Integer.valueOf(2).equals(roster.props.get("invite_response"))) {
            roster.props.put("is_host", memberId.equals(board.props.get("host")));
            roster.props.put("isonline", true);
            roster.props.put("invite_response", 2);
            board.list("attendees").put(memberId, new Node(memberId));
            notifyChange(board.id, "rosters", roster.id, "UPDATE");
        }
        if (roster != null) {
            return roster;
        }
        roster = new Node("roster-" + UUID.randomUUID());
        Node user = objects.get(memberId);
        for (String key : new String[]{"name", "first_name", "last_name", "email"}) {
            roster.props.put(key, user == null ? null : user.props.get(key));
        }
        roster.props.put("user_id", memberId);
        roster.props.put("is_host", memberId.equals(board.props.get("host")));
        roster.props.put("isonline", joined);
        roster.props.put("participant_number", ++sequence);
        // Each roster has its own media source id; a joiner's has joined (invite_response JOINED).
        roster.props.put("ssrc", sequence);
        roster.props.put("invite_response", joined ? 2 : 0);
        board.list("rosters").put(roster.id, roster);
        if (joined) {
            board.list("attendees").put(memberId, new Node(memberId));
        }
        notifyChange(board.id, "rosters", roster.id, "ADD");
        return roster;
    }

    private static Node rosterOf(Node board, String key, Object value) {
        for (Node roster : board.list("rosters").values()) {
            if (value != null && value.equals(roster.props.get(key))) {
                return roster;
            }
        }
        return null;
    }

    private ApiResponse leaveMeet(String requestId, ApiRequest request) {
        Node board = meetByKey(request.getString("meet_key"));
        Node roster = board == null ? null : rosterOf(board, "user_id", userId);
        if (roster == null) {
            return error(requestId, ApiResponse.ERROR_ALREADY_LEFT, "not in the meet");
        }
        // The members hear the roster's DELETE while it is still there to be read; then it goes.
        notifyChange(board.id, "rosters", roster.id, "DELETE");
        afterReports(() -> {
            board.list("rosters").remove(roster.id);
            if (rosterOf(board, "invite_response", 2) == null) {
                // The last one out ends the meet.
                finishMeet(board);
            }
        });
        return ok(requestId, null);
    }

    /**
     * A meet's waiting room: a user who isn't invited asks to come in (pending, with the name and
     * email given); the host sets the waiting users' status (approved, denied, blocked).
     */
    private ApiResponse waitingUser(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + request.getObjectId());
        }
        if ("CREATE_WAITING_USER".equals(request.getType())) {
            Node waiting = new Node("waiting-" + UUID.randomUUID());
            waiting.props.put("user_id", userId);
            waiting.props.put("name", request.getString("name"));
            waiting.props.put("email", request.getString("email"));
            waiting.props.put("waiting_user_status", WAITING_PENDING);
            // The user has answered to come in (invite_response JOINED): lists show them by their waiting status.
            waiting.props.put("invite_response", 2);
            board.list("waiting_users").put(waiting.id, waiting);
            notifyChange(board.id, "waiting_users", waiting.id, "ADD");
            return ok(requestId, new ResponseData().put("id", waiting.id));
        }
        if (!userId.equals(board.props.get("host"))) {
            return error(requestId, 403, "only the host lets users in");
        }
        for (String id : stringList(request.getParam("waiting_users"))) {
            Node waiting = board.list("waiting_users").get(id);
            if (waiting != null) {
                waiting.props.put("waiting_user_status", request.getParam("waiting_user_status"));
                notifyChange(board.id, "waiting_users", id, "UPDATE");
            }
        }
        return ok(requestId, null);
    }

    /** The host mutes the named rosters (MUTE_ALL_V2: everyone else) or unmutes them. */
    private ApiResponse mute(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null || !board.lists.containsKey("rosters")) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + request.getObjectId());
        }
        if (!userId.equals(board.props.get("host"))) {
            return error(requestId, 403, "only the host mutes others");
        }
        boolean all = "MUTE_ALL_V2".equals(request.getType());
        List<String> ids = stringList(request.getParam("roster_ids"));
        for (Node roster : board.list("rosters").values()) {
            if (all ? !userId.equals(roster.props.get("user_id")) : ids.contains(roster.id)) {
                roster.props.put("is_voip_muted", !"UNMUTE_V2".equals(request.getType()));
                notifyChange(board.id, "rosters", roster.id, "UPDATE");
            }
        }
        return ok(requestId, null);
    }

    /** Ends the meet for everyone: only its host may. */
    private ApiResponse endMeet(String requestId, ApiRequest request) {
        Node board = meetByKey(request.getString("meet_key"));
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + request.getString("meet_key"));
        }
        if (!userId.equals(board.props.get("host"))) {
            return error(requestId, 403, "only the host ends the meet");
        }
        for (String rosterId : new ArrayList<>(board.list("rosters").keySet())) {
            board.list("rosters").remove(rosterId);
            notifyChange(board.id, "rosters", rosterId, "DELETE");
        }
        finishMeet(board);
        return ok(requestId, null);
    }

    /** The meet ends: its session hears MEET_ENDED and each attendee gets a call log of it. */
    private void finishMeet(Node board) {
        board.props.put("is_meet_ended", true);
        board.props.put("meet_end_time", now());
        for (String attendee : board.list("attendees").keySet()) {
            callLog(board, attendee, CALL_ENDED);
        }
        for (String invitee : board.list("invitees").keySet()) {
            if (!board.list("attendees").containsKey(invitee) && !Integer.valueOf(CALL_DECLINED).equals(ringOf(board, invitee, "status"))) {
                callLog(board, invitee, CALL_NO_ANSWER);
            }
        }
        notifyMeetChange(board);
        reportMeetEvent(board, "MEET_ENDED");
    }

    /** The meet's session (its board's subscriptions) hears the named event. */
    private void reportMeetEvent(Node board, String name) {
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            RequestFailureCallback handler = handlers.get(entry.getKey());
            if (entry.getValue().list == null && board.id.equals(entry.getValue().objectId) && handler != null) {
                List<ResponseData> events = new ArrayList<>();
                events.add(new ResponseData().put("name", name));
                report(handler, entry.getKey(), new ResponseData().put("event", events));
            }
        }
    }

    /** The presenter shares a page of the live meet (SWITCH_PAGE page_id) or stops sharing it. */
    private ApiResponse sharePage(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null || !isLive(board)) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no live meet: " + request.getObjectId());
        }
        boolean share = "SWITCH_PAGE".equals(request.getType());
        board.props.put("page_share_is_started", share);
        if (share) {
            board.props.put("page_share_sharing_page", request.getString("page_id"));
        } else {
            board.props.remove("page_share_sharing_page");
        }
        reportMeetEvent(board, share ? "MEET_PAGE_SHARING_SWITCHED" : "MEET_PAGE_SHARING_STOPPED");
        return ok(requestId, null);
    }

    /** The roster, in the meet, of the member who wrote the comment (comment_id). */
    private ApiResponse commentRoster(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        Node comment = board == null ? null : board.list("comments").get(request.getString("comment_id"));
        Node roster = comment == null ? null : rosterOf(board, "user_id", comment.props.get("creator"));
        if (roster == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no roster for comment: " + request.getString("comment_id"));
        }
        return ok(requestId, new ResponseData().put("roster_id", roster.id));
    }

    /** Writes the user's log of the meet's call with the status: the one made at the ring, or a new one. */
    private void callLog(Node board, String memberId, int status) {
        Node user = objects.get(memberId);
        if (user == null) {
            return;
        }
        Node log = null;
        for (Node item : user.list("call_logs").values()) {
            if (board.id.equals(item.props.get("call_id"))) {
                log = item;
            }
        }
        String operation = log == null ? "ADD" : "UPDATE";
        if (log == null) {
            log = new Node("call_log-" + UUID.randomUUID());
            log.props.put("call_id", board.id);
            log.props.put("session_key", board.props.get("meet_session_key"));
            log.props.put("board_id", board.id);
            log.props.put("topic", board.props.get("meet_topic"));
            log.props.put("start_time", board.props.get("meet_start_time"));
            log.props.put("created_time", now());
            Node host = objects.get((String) board.props.get("host"));
            if (host != null && !host.id.equals(memberId)) {
                log.props.put("peer_user_id", host.id);
                log.props.put("peer_first_name", host.props.get("first_name"));
                log.props.put("peer_last_name", host.props.get("last_name"));
            }
            user.list("call_logs").put(log.id, log);
        }
        log.props.put("status", status);
        if (status != CALL_RINGING && status != CALL_CONNECTED) {
            log.props.put("end_time", now());
        }
        notifyChange(memberId, "call_logs", log.id, operation);
    }

    /** The value under key of the user's call log of the meet, or null with no log. */
    private Object ringOf(Node board, String memberId, String key) {
        Node user = objects.get(memberId);
        for (Node log : user == null ? List.<Node>of() : user.list("call_logs").values()) {
            if (board.id.equals(log.props.get("call_id"))) {
                return log.props.get(key);
            }
        }
        return null;
    }

    /**
     * An invitee answers a ringing call with an RSVP: a decline (the ring screen's, any status but
     * accepted, 10) makes the call log show it declined.
     */
    private void declineRing(ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board != null && isLive(board) && Integer.valueOf(CALL_RINGING).equals(ringOf(board, userId, "status"))
                && !Integer.valueOf(RSVP_ACCEPTED).equals(request.getParam("rsvp_status"))) {
            callLog(board, userId, CALL_DECLINED);
        }
    }

    /**
     * Invites users to a meet (MEET_INVITE, a scheduled one too) or into a live meet
     * (MEET_INVITE_IN_MEET): they get it in their meets, and a live call rings them (their call log
     * is ringing).
     */
    private ApiResponse inviteToMeet(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null || !Boolean.TRUE.equals(board.props.get("is_meet"))
                || "MEET_INVITE_IN_MEET".equals(request.getType()) && !isLive(board)) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no live meet: " + request.getObjectId());
        }
        List<String> ids = stringList(request.getParam("user_ids"));
        for (String email : stringList(request.getParam("emails"))) {
            ids.add(userByEmail(email));
        }
        for (String id : ids) {
            addMember(board, id);
            addRoster(board, id, false);
            board.list("invitees").put(id, new Node(id));
            if (isLive(board) && isCall(board)) {
                callLog(board, id, CALL_RINGING);
            }
        }
        return ok(requestId, null);
    }

    /** A call is a meet its starter flagged as one (the API_MXCallFlag tag, or iscall). */
    private static boolean isCall(Node board) {
        for (Node tag : board.list("tags").values()) {
            if ("API_MXCallFlag".equals(tag.props.get("key")) && "true".equals(tag.props.get("value"))) {
                return true;
            }
        }
        return Boolean.TRUE.equals(board.props.get("iscall"));
    }

    /** Tells each user who has the meet that it changed (started, joined, ended). */
    private void notifyMeetChange(Node board) {
        for (Node user : new ArrayList<>(objects.values())) {
            if (user.list("meets").containsKey(board.id)) {
                notifyChange(user.id, "meets", board.id, "UPDATE");
            }
        }
    }

    /** The user's meet with the key, filed under the user's meets as it is opened. */
    private ApiResponse queryMeetByKey(String requestId, ApiRequest request) {
        String boardId = request.getString("board_id");
        Node board = boardId != null ? objects.get(boardId) : meetByKey(request.getString("meet_key"));
        if (board == null || !Boolean.TRUE.equals(board.props.get("is_meet"))) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such meet: " + request.getString("meet_key"));
        }
        fileMeet(board, userId);
        return ok(requestId, new ResponseData().put("id", board.id).put("board_id", board.id));
    }

    /** The user's meets, those starting between from_timestamp and to_timestamp when both are given. */
    private ApiResponse loadMeets(String requestId, ApiRequest request) {
        List<ResponseData> meets = new ArrayList<>();
        long from = request.getParam("from_timestamp") instanceof Number ? ((Number) request.getParam("from_timestamp")).longValue() : 0;
        long to = request.getParam("to_timestamp") instanceof Number ? ((Number) request.getParam("to_timestamp")).longValue() : Long.MAX_VALUE;
        for (Node userBoard : objects.get(userId).list("meets").values()) {
            Node board = objects.get(userBoard.id);
            Object start = board == null ? null : board.props.get("scheduled_start_time");
            long time = start instanceof Number ? ((Number) start).longValue() : 0;
            if (board != null && time >= from && time <= to) {
                meets.add(new ResponseData().put("id", userBoard.id));
            }
        }
        return ok(requestId, new ResponseData().put("meets", meets).put("MEET_STATE_UPTODATE", true));
    }

    /** Sets the status (and session, board) of one of the user's call logs. */
    private ApiResponse updateCallLog(String requestId, ApiRequest request) {
        Node log = objects.get(userId).list("call_logs").get(request.getItemId());
        if (log == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such call log: " + request.getItemId());
        }
        log.props.put("status", request.getParam("call_status"));
        log.props.put("client_type", request.getParam("call_client_type"));
        for (String key : new String[]{"board_id", "session_key"}) {
            if (request.getParam(key) != null) {
                log.props.put(key, request.getParam(key));
            }
        }
        notifyChange(userId, "call_logs", log.id, "UPDATE");
        return ok(requestId, null);
    }

    /** Keeps the log entries a meet's client posts, on its board (or the user). */
    private ApiResponse postLog(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId() != null ? request.getObjectId() : userId);
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        Node entry = new Node("log-" + UUID.randomUUID());
        entry.props.put("log", request.getParam("log"));
        entry.props.put("actor", userId);
        entry.props.put("created_time", now());
        object.list("logs").put(entry.id, entry);
        return ok(requestId, null);
    }

    /**
     * The SDK's HTTP requests to the integrations: passed on, path and query kept, to the
     * integration server that the setting integration.server (its base URL) names; the reply's
     * body comes back as content, an HTTP error's body as the error message. A DOWNLOAD is fetched
     * and saved as a file, whose path comes back as the properties' file_path.
     */
    private ApiResponse sendHttp(String requestId, ApiRequest request) {
        String base = System.getProperty("integration.server");
        if (base == null || base.isEmpty()) {
            return error(requestId, 3000, null);
        }
        try {
            java.net.URI target = java.net.URI.create(request.getString("url"));
            String path = target.getRawPath() + (target.getRawQuery() != null ? "?" + target.getRawQuery() : "");
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
            boolean download = "DOWNLOAD".equals(request.getString("method"));
            connection.setRequestMethod(download ? "GET" : request.getString("method"));
            Object headers = request.getParam("extra_headers");
            if (headers instanceof Map) {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            String payload = request.getString("payload");
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (download && status < 400) {
                // A download is kept as a file of this device; its path is the answer.
                File saved = new File(new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")),
                        "downloads/" + UUID.randomUUID()), new File(target.getPath()).getName());
                saved.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    java.nio.file.Files.copy(in, saved.toPath());
                }
                return ok(requestId, new ResponseData().put("properties", new ResponseData().put("file_path", saved.getPath())));
            }
            java.io.InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String content = body == null ? "" : new String(body.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return status < 400 ? ok(requestId, new ResponseData().put("content", content)) : error(requestId, status, content);
        } catch (java.io.IOException | IllegalArgumentException e) {
            return error(requestId, 3000, null);
        }
    }

    private ApiResponse queryUserBoards(String requestId, ApiRequest request) {
        List<ResponseData> boards = new ArrayList<>();
        Node user = objects.get(userId);
        for (String boardId : stringList(request.getParam("board_ids"))) {
            if (user.list("boards").containsKey(boardId)) {
                boards.add(new ResponseData().put("item_id", boardId).put("id", boardId));
            }
        }
        return ok(requestId, new ResponseData().put("boards", boards));
    }

    private ApiResponse retrieveTimeline(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        List<ResponseData> boards = new ArrayList<>();
        List<String> properties = stringList(request.getParam("properties"));
        boolean exceptMeet = request.getOption("except_meet");
        for (Node userBoard : user.list("boards").values()) {
            Node board = objects.get(userBoard.id);
            if (board == null || (exceptMeet && Boolean.TRUE.equals(board.props.get("is_meet")))) {
                continue;
            }
            ResponseData item = new ResponseData().put("id", userBoard.id)
                    .put("board_id", board.id).put("real_board_id", board.id);
            for (String key : properties) {
                Object value = read(userBoard, user.id, key);
                if (value != null) {
                    item.put(key, value);
                }
            }
            boards.add(item);
        }
        if (request.isSubscribe()) {
            subscriptions.put(requestId, new Subscription(userId, null, "boards"));
        }
        return ok(requestId, new ResponseData().put("boards", boards));
    }

    /** Archives or unarchives the listed boards for the user, or for all their members. */
    private ApiResponse archiveBoards(String requestId, ApiRequest request) {
        boolean archive = Boolean.TRUE.equals(request.getParam("is_archive"));
        List<String> done = new ArrayList<>();
        for (String boardId : stringList(request.getParam("boards"))) {
            Node board = objects.get(boardId);
            List<String> members = board != null && Boolean.TRUE.equals(request.getParam("archive_for_all_board_members"))
                    ? new ArrayList<>(board.list("users").keySet()) : java.util.Collections.singletonList(userId);
            for (String member : members) {
                Node userBoard = objects.get(member) == null ? null : objects.get(member).list("boards").get(boardId);
                if (userBoard != null) {
                    userBoard.props.put("is_archive", archive);
                    notifyChange(member, "boards", boardId, "UPDATE");
                    done.add(boardId);
                }
            }
        }
        return ok(requestId, new ResponseData().put("boards", done));
    }

    /** A page of the user's archived boards: page_size of them from the page_start-th. */
    private ApiResponse readArchived(String requestId, ApiRequest request) {
        List<ResponseData> boards = new ArrayList<>();
        for (Node userBoard : objects.get(userId).list("boards").values()) {
            if (Boolean.TRUE.equals(userBoard.props.get("is_archive"))) {
                boards.add(new ResponseData().put("board_id", userBoard.id).put("item_id", userBoard.id));
            }
        }
        int start = Math.min(((Number) request.getParam("page_start")).intValue(), boards.size());
        int end = Math.min(start + ((Number) request.getParam("page_size")).intValue(), boards.size());
        return ok(requestId, new ResponseData().put("boards", new ArrayList<>(boards.subList(start, end)))
                .put("next_page_start", end < boards.size() ? end : 0));
    }

    private ApiResponse deleteBoard(String requestId, ApiRequest request) {
        String boardId = request.getString("object_id");
        if (boardId == null) {
            boardId = request.getObjectId();
        }
        Node board = boardId == null ? null : objects.get(boardId);
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + boardId);
        }
        if (userId.equals(board.props.get("owner"))) {
            for (String memberId : new ArrayList<>(board.list("users").keySet())) {
                removeMember(board, memberId);
            }
            board.props.put("is_deleted", true);
        } else {
            removeMember(board, userId);
        }
        return ok(requestId, null);
    }

    private void removeMember(Node board, String memberId) {
        if (board.list("users").remove(memberId) != null) {
            notifyChange(board.id, "users", memberId, "DELETE");
        }
        Node user = objects.get(memberId);
        String list = userBoardList(board);
        Node userBoard = user == null ? null : user.list(list).remove(board.id);
        if (userBoard != null) {
            // The user's entry stays readable by its id while its removal is reported, as a client
            // core's copy would (a listener reads the removed entry's board_id).
            user.list("removed_boards").put(board.id, userBoard);
            notifyChange(user.id, list, board.id, "DELETE");
        }
    }

    private ApiResponse invite(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        for (String memberId : stringList(request.getParam("user_ids"))) {
            addMember(board, memberId);
        }
        for (String email : stringList(request.getParam("emails"))) {
            addMember(board, userByEmail(email));
        }
        for (String teamId : stringList(request.getParam("team_ids"))) {
            // A team joins as one board member entry (member type 1) that names it.
            Node team = objects.get(teamId);
            Node entry = new Node(teamId);
            entry.props.put("member_type", 1);
            entry.props.put("user_id", teamId);
            entry.props.put("group_id", teamId);
            entry.props.put("team_name", team == null ? null : team.props.get("group_name"));
            board.list("teams").put(teamId, entry);
            notifyChange(board.id, "teams", teamId, "ADD");
        }
        return ok(requestId, null);
    }

    private ApiResponse expel(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        List<String> ids = stringList(request.getParam("user_ids"));
        if (ids.isEmpty() && request.getItemId() != null) {
            ids.add(request.getItemId());
        }
        for (String memberId : ids) {
            removeMember(board, memberId);
        }
        return ok(requestId, null);
    }

    /**
     * A page of a board's feeds around the start feed's sequence (0: past the latest): the start
     * feed itself, up to prev_count of them before it and next_count after it, each as the JSON of
     * its id.
     */
    private ApiResponse feedsPage(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        long start = request.getParam("start_feed") instanceof Number ? ((Number) request.getParam("start_feed")).longValue() : 0;
        int prev = request.getParam("prev_count") instanceof Number ? ((Number) request.getParam("prev_count")).intValue() : 0;
        int next = request.getParam("next_count") instanceof Number ? ((Number) request.getParam("next_count")).intValue() : 0;
        List<String> before = new ArrayList<>();
        List<String> self = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (Node feed : board.list("feeds").values()) {
            long feedSequence = ((Number) feed.props.get("feed_sequence")).longValue();
            (start == 0 || feedSequence < start ? before : feedSequence == start ? self : after).add(new org.json.JSONObject(java.util.Collections.singletonMap("id", feed.id)).toString());
        }
        List<String> feeds = new ArrayList<>(before.subList(Math.max(0, before.size() - prev), before.size()));
        feeds.addAll(self);
        feeds.addAll(after.subList(0, Math.min(next, after.size())));
        return ok(requestId, new ResponseData().put("feeds", feeds));
    }

    /**
     * The id of a board's item of the request's type (feed, todo, page, ...) that has the sequence:
     * a feed by its feed_sequence. An answer without item_id tells that the board has none.
     */
    private ApiResponse itemBySequence(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        String type = request.getString("type");
        String key = "feed".equals(type) ? "feed_sequence" : "sequence";
        ResponseData data = new ResponseData();
        for (Node item : board.lists.getOrDefault(listName(type), new LinkedHashMap<>()).values()) {
            if (String.valueOf(item.props.get(key)).equals(request.getString("sequence"))) {
                data.put("item_id", item.id);
            }
        }
        return ok(requestId, data);
    }

    private ApiResponse retrieveList(String requestId, ApiRequest request, String list) {
        String objectId = request.getObjectId() != null ? request.getObjectId() : request.getUserId();
        if (objectId == null) {
            // The template lists name their user or org as the request's credential.
            objectId = request.getOrgId();
        }
        Node object = objectId == null ? null : objects.get(objectId);
        String parent = request.getItemId();
        if (object == null && objects.get(request.getUserId()) != null && objects.get(request.getUserId()).find(objectId) != null) {
            // A list of an item named as the object, its binder as the user: a signature's pages.
            object = objects.get(request.getUserId());
            parent = objectId;
        }
        if (object == null || list == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + objectId);
        }
        Node owner = object;
        if (parent != null && !object.lists.containsKey(list) && object.find(parent) != null) {
            // A list of the item itself, such as a todo's todo_activities.
            owner = object.find(parent);
            parent = null;
        }
        List<String> ids = new ArrayList<>();
        List<ResponseData> items = new ArrayList<>();
        Node holder = parent == null ? null : owner.find(parent);
        if (holder != null && holder.props.get(list) instanceof org.json.JSONArray) {
            // An item holding the ids of items of the list: a signee's elements.
            for (String id : stringList(holder.props.get(list))) {
                if (owner.list(list).containsKey(id)) {
                    ids.add(id);
                    items.add(new ResponseData().put("id", id));
                }
            }
            if (!ids.isEmpty()) {
                return ok(requestId, new ResponseData().put("data", ids).put(list, items));
            }
        }
        for (Node item : owner.list(list).values()) {
            Object itemParent = item.props.get("parent");
            if (parent == null ? !(NESTED.contains(list) && itemParent != null) : parent.equals(itemParent)) {
                ids.add(item.id);
                ResponseData entry = new ResponseData().put("id", item.id);
                if ("reference_files".equals(list)) {
                    // A reference names the kind of each file it holds (FILE, PAGE).
                    entry.put("type", item.props.get("type"));
                }
                if ("files".equals(list) && request.getOption("is_load_pages")) {
                    // A live meet's page list: each file with its pages.
                    List<ResponseData> pages = new ArrayList<>();
                    for (Node page : owner.list("pages").values()) {
                        if (item.id.equals(page.props.get("file"))) {
                            pages.add(new ResponseData().put("id", page.id));
                        }
                    }
                    entry.put("pages", pages);
                }
                items.add(entry);
            }
        }
        if (request.isSubscribe()) {
            subscriptions.put(requestId, new Subscription(objectId, request.getItemId(), list));
        }
        // The ids come both as "data" and as the list's own name, as the interactors read either.
        return ok(requestId, new ResponseData().put("data", ids).put(list, items));
    }

    private ApiResponse retrieveProperty(String requestId, ApiRequest request) {
        Node node = find(request.getObjectId(), request.getItemId());
        if (node == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        ResponseData data = new ResponseData();
        for (String key : stringList(request.getParam("properties"))) {
            data.put(key, read(node, request.getObjectId(), key));
        }
        return ok(requestId, new ResponseData().put("properties", data));
    }

    /** Answers with the property of the target that the request names: GET_USER_CAP reads user_cap. */
    private ApiResponse getProperty(String requestId, ApiRequest request, String key) {
        Node node = find(request.getObjectId(), request.getItemId());
        if (node == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        ResponseData data = new ResponseData();
        Object value = read(node, request.getObjectId(), key);
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            value = new ResponseData(new LinkedHashMap<>(map));
        }
        if (value != null) {
            data.put(key, value);
        }
        return ok(requestId, data);
    }

    private ApiResponse subscribeObject(String requestId, ApiRequest request) {
        // A meet's status is watched on the meet of its key.
        Node meet = meetByKey(request.getString("meet_key"));
        String objectId = meet != null ? meet.id : request.getObjectId() != null ? request.getObjectId() : userId;
        if (!objects.containsKey(objectId)) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + objectId);
        }
        // A subscription sent again under its live id is already up to date: it isn't ready anew.
        boolean again = subscriptions.containsKey(requestId);
        subscriptions.put(requestId, new Subscription(objectId, request.getItemId(), null));
        ResponseData data = new ResponseData().put("state", stateOf(request.getType(), again ? "UPTODATE" : "READY"));
        if (Boolean.TRUE.equals(objects.get(objectId).props.get("is_group"))) {
            data.put("event", groupEvent("GROUP_SUBSCRIBED"));
        }
        return ok(requestId, data);
    }

    /** An org's or user's subscription hears of it as events: GROUP_SUBSCRIBED, GROUP_UPDATED, ... */
    private static List<ResponseData> groupEvent(String name) {
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", name));
        return events;
    }

    /** The server's org, which each user it makes belongs to; its settings are its group_tags. */
    private String orgId() {
        String id = "org-" + (domain != null ? domain : "default");
        if (!objects.containsKey(id)) {
            Node org = new Node(id);
            org.props.put("is_group", true);
            org.props.put("name", domain);
            // It is shown no other org's shared content library until its admin names one.
            org.props.put("shared_content_library_group_id", "");
            objects.put(id, org);
        }
        return id;
    }

    /** The sync state a subscription reports: SUBSCRIBE_BOARD's READY is BOARD_STATE_READY. */
    private static String stateOf(String type, String state) {
        String kind = type.substring("SUBSCRIBE_".length());
        int end = kind.indexOf('_');
        return (end < 0 ? kind : kind.substring(0, end)) + "_STATE_" + state;
    }

    private ApiResponse unsubscribeObject(String requestId, ApiRequest request) {
        String objectId = request.getObjectId() != null ? request.getObjectId() : userId;
        Iterator<Map.Entry<String, Subscription>> it = subscriptions.entrySet().iterator();
        while (it.hasNext()) {
            Subscription sub = it.next().getValue();
            if (sub.list == null && objectId.equals(sub.objectId)) {
                it.remove();
            }
        }
        return ok(requestId, null);
    }

    /**
     * Adds an item made of the request's parameters to a list of the object, and a feed telling of
     * it when feedType is not 0.
     */
    private ApiResponse createItem(String requestId, ApiRequest request, String list, String kind, int feedType) {
        return createItem(requestId, request, list, kind, feedType, null, new HashMap<>());
    }

    /** As above, under the given id (or a new one) and with the given properties over the request's. */
    private ApiResponse createItem(String requestId, ApiRequest request, String list, String kind, int feedType,
                                   String itemId, Map<String, Object> props) {
        Node object = objects.get(request.getObjectId());
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        if (itemId == null && list.endsWith("_channels")) {
            // A channel's id is made of its sequence, as the channel lists and requests name it:
            // sequence 42 is 00000000-0000-0000-0000-000000000042.
            itemId = String.format(Locale.US, "00000000-0000-0000-0000-%012d", sequence + 1);
        }
        if (itemId == null) {
            itemId = list.substring(0, list.length() - 1) + "-" + UUID.randomUUID();
        }
        Node item = new Node(itemId);
        item.props.putAll(request.getParams());
        item.props.putAll(props);
        applyAliases(item.props);
        if (request.getItemId() != null) {
            item.props.put("parent", request.getItemId());
        }
        item.props.put("actor", userId);
        item.props.put("creator", userId);
        item.props.put("created_time", now());
        item.props.put("updated_time", now());
        item.props.put("sequence", ++sequence);
        if ("todos".equals(list)) {
            item.props.put("is_completed", false);
            item.props.put("binder_id", object.id);
        }
        object.list(list).put(itemId, item);
        if (item.props.get("steps") instanceof org.json.JSONArray) {
            // A transaction's steps are items of their own, each under its transaction; a copy's
            // steps name the copied ones (step_id), with their new assignees.
            org.json.JSONArray steps = (org.json.JSONArray) item.props.get("steps");
            for (int i = 0; i < steps.length(); i++) {
                Node step = new Node("step-" + UUID.randomUUID());
                for (Node source : objects.values()) {
                    Map<String, Node> sourceSteps = source.lists.get("steps");
                    if (sourceSteps != null && sourceSteps.containsKey(steps.optJSONObject(i).optString("step_id"))) {
                        step.props.putAll(sourceSteps.get(steps.optJSONObject(i).optString("step_id")).props);
                        step.props.put("id", step.id);
                    }
                }
                for (Iterator<String> keys = steps.optJSONObject(i).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    step.props.put(key, steps.optJSONObject(i).opt(key));
                }
                applyAliases(step.props);
                step.props.put("parent", itemId);
                step.props.put("sequence", ++sequence);
                object.list("steps").put(step.id, step);
            }
        }
        object.props.put("updated_time", now());
        notifyChange(object.id, list, itemId, "ADD", item.props.get("parent"));
        ResponseData data = new ResponseData().put("id", itemId);
        if ("page_elements".equals(list)) {
            // A page element's answer names it as item_id (CREATE_PAGE_ELEMENT's answer is read so).
            data.put("item_id", itemId);
        }
        if (feedType != 0) {
            data.put("feed_id", addFeed(object, feedType, kind, itemId));
        }
        if (kind != null) {
            data.put(kind + "_id", itemId);
        }
        return ok(requestId, data);
    }

    private String addFeed(Node object, int type, String kind, String itemId) {
        String feedId = "feed-" + UUID.randomUUID();
        Node feed = new Node(feedId);
        feed.props.put("type", type);
        feed.props.put(kind.equals("comment") ? "board_comment" : kind, itemId);
        feed.props.put("actor", userId);
        feed.props.put("board_id", object.id);
        feed.props.put("created_time", now());
        feed.props.put("timestamp", now());
        feed.props.put("feed_sequence", ++sequence);
        object.list("feeds").put(feedId, feed);
        object.props.put("last_feed", feedId);
        object.props.put("last_feed_timestamp", now());
        notifyChange(object.id, "feeds", feedId, "ADD");
        for (Node member : object.list("users").values()) {
            Node user = objects.get(member.id);
            if (user != null && user.list("boards").containsKey(object.id)) {
                // Each other member has one more unread feed in the conversation.
                Node userBoard = user.list("boards").get(object.id);
                if (!member.id.equals(userId)) {
                    Object unread = userBoard.props.get("feed_unread_count");
                    userBoard.props.put("feed_unread_count", (unread instanceof Number ? ((Number) unread).intValue() : 0) + 1);
                }
                notifyChange(user.id, "boards", object.id, "UPDATE");
            }
        }
        return feedId;
    }

    private ApiResponse updateItem(String requestId, ApiRequest request, String list) {
        Node object = objects.get(request.getObjectId());
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        nameItem(object, request, list);
        if (request.getItemId() == null) {
            object.props.putAll(request.getParams());
            applyAliases(object.props);
            object.props.put("updated_time", now());
            object.props.put("revision", ++sequence);
            notifyObjectChange(object.id);
            for (String member : object.lists.containsKey("users") ? object.list("users").keySet() : new java.util.HashSet<String>()) {
                // Each member's list of conversations hears that the board changed, a new name.
                notifyChange(member, "boards", object.id, "UPDATE");
            }
            return ok(requestId, null);
        }
        Node item = object.find(request.getItemId());
        if (item == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such item: " + request.getItemId());
        }
        item.props.putAll(request.getParams());
        applyAliases(item.props);
        item.props.put("updated_time", now());
        notifyChange(object.id, listOf(object, item.id, list), item.id, "UPDATE", item.props.get("parent"));
        if (Boolean.TRUE.equals(item.props.get("is_completed"))) {
            finishStep(object, item.id);
        }
        return ok(requestId, null);
    }

    private ApiResponse deleteItem(String requestId, ApiRequest request, String list) {
        Node object = objects.get(request.getObjectId());
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        nameItem(object, request, list);
        List<String> ids = stringList(request.getParam(list));
        if (request.getString("folder_id") != null) {
            // DELETE_FOLDER names the folder; its item id is the folder the user is in.
            ids.add(request.getString("folder_id"));
        } else if (request.getItemId() != null) {
            ids.add(request.getItemId());
        }
        if (ids.isEmpty()) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no item to delete");
        }
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            String from = listOf(object, id, list);
            Node item = object.list(from).remove(id);
            if (item == null) {
                return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such item: " + id);
            }
            notifyChange(object.id, from, id, "DELETE", item.props.get("parent"));
            for (Node feed : new ArrayList<>(object.list("feeds").values())) {
                // A deleted message's feed goes with it.
                if ("comments".equals(from) && id.equals(feed.props.get("board_comment"))) {
                    object.list("feeds").remove(feed.id);
                    notifyChange(object.id, "feeds", feed.id, "DELETE");
                }
            }
            for (String nested : NESTED) {
                // What a deleted folder holds goes with it.
                for (Node child : new ArrayList<>(object.list(nested).values())) {
                    if (id.equals(child.props.get("parent"))) {
                        ids.add(child.id);
                    }
                }
            }
        }
        return ok(requestId, null);
    }

    /** UPDATE_COMMENT and DELETE_COMMENT name their item by comment_id: it is the request's item. */
    private static void nameItem(Node object, ApiRequest request, String list) {
        Node named = object.find(request.getString(list.substring(0, list.length() - 1) + "_id"));
        if (request.getItemId() == null && named != null) {
            request.setItemId(named.id);
        }
    }

    /** The list of the object that holds the item, or the given one. */
    private static String listOf(Node object, String itemId, String fallback) {
        for (Map.Entry<String, LinkedHashMap<String, Node>> entry : object.lists.entrySet()) {
            if (entry.getValue().containsKey(itemId)) {
                return entry.getKey();
            }
        }
        return fallback;
    }

    /** Request parameters that are read back under another name. */
    private static void applyAliases(Map<String, Object> props) {
        if (props.containsKey("is_complete")) {
            props.put("is_completed", props.get("is_complete"));
        }
        if (props.containsKey("new_name")) {
            props.put("name", props.remove("new_name"));
        }
        if (props.containsKey("due_time")) {
            props.put("due_date", props.get("due_time"));
        }
        if (props.containsKey("assignee_user_id")) {
            props.put("assignee", props.get("assignee_user_id"));
        }
    }

    /**
     * A copy of a todo or transaction (its own properties, then the request's) made in another
     * board; a todo's copy is told of in a feed there.
     */
    private ApiResponse copyItem(String requestId, ApiRequest request, String kind, int feedType) {
        Node item = find(request.getObjectId(), request.getString(kind + "_id"));
        if (item == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such " + kind + ": " + request.getString(kind + "_id"));
        }
        ApiRequest copy = new ApiRequest("CREATE_" + kind.toUpperCase(Locale.US));
        copy.setObjectId(request.getString("to_board_id"));
        Map<String, Object> props = new LinkedHashMap<>(item.props);
        props.keySet().removeAll(java.util.Arrays.asList("id", "parent", "sequence"));
        props.putAll(request.getParams());
        props.keySet().removeAll(java.util.Arrays.asList(kind + "_id", "to_board_id"));
        return createItem(requestId, copy, kind + "s", kind, feedType, null, props);
    }

    /**
     * A transaction, whose "steps" (a JSON array of step objects) become items of the board's
     * steps list under the transaction, each with its own properties.
     */
    private ApiResponse createTransaction(String requestId, ApiRequest request) {
        Object steps = request.getParams().remove("steps");
        ApiResponse response = createItem(requestId, request, "transactions", "transaction", 0);
        if (response.isSuccess() && steps != null) {
            try {
                org.json.JSONArray array = new org.json.JSONArray(String.valueOf(steps));
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject json = array.getJSONObject(i);
                    ApiRequest step = new ApiRequest("CREATE_STEP");
                    step.setObjectId(request.getObjectId());
                    step.setItemId(response.getData().getString("id"));
                    // A step's custom data is empty until the client writes some.
                    step.putParam("custom_data", "");
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        step.putParam(key, json.get(key));
                    }
                    createItem(requestId, step, "steps", null, 0);
                }
            } catch (org.json.JSONException e) {
                return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "bad steps: " + steps);
            }
        }
        return response;
    }

    /**
     * A new board made from a flow template: the template's properties and items, then the
     * request's properties (its name and description), with the signed-in user as owner and member,
     * each role's user and each viewer as members.
     */
    private ApiResponse useTemplate(String requestId, ApiRequest request) {
        Node template = objects.get(request.getString("template_board_id"));
        if (template == null || !Boolean.TRUE.equals(template.props.get("is_flow_template"))) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such template: " + request.getString("template_board_id"));
        }
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.getParams().putAll(template.props);
        create.getParams().keySet().removeAll(java.util.Arrays.asList("id", "owner", "is_flow_template", "board_type", "type"));
        create.getParams().putAll(request.getParams());
        create.getParams().put("is_workflow", true);
        ApiResponse response = createBoard(requestId, create);
        Node flow = objects.get(response.getData().getString("board_id"));
        for (Map.Entry<String, LinkedHashMap<String, Node>> list : template.lists.entrySet()) {
            // The flow gets its own copy of the template's workflow, steps and other items.
            for (Node item : list.getValue().values()) {
                if (!list.getKey().equals("users")) {
                    Node copy = new Node(item.id);
                    copy.props.putAll(item.props);
                    flow.list(list.getKey()).put(copy.id, copy);
                }
            }
        }
        // Each role's user (the request's variables) and each viewer is a member, and each step
        // of a role is its user's.
        Map<String, String> roleUsers = new HashMap<>();
        try {
            org.json.JSONArray variables = new org.json.JSONArray(request.hasParam("variables") ? String.valueOf(request.getParam("variables")) : "[]");
            for (int i = 0; i < variables.length(); i++) {
                org.json.JSONObject variable = variables.getJSONObject(i);
                if (!variable.optBoolean("variable_is_team") && !variable.optString("variable_value").isEmpty()) {
                    roleUsers.put("${" + variable.getString("variable_name") + "}", variable.getString("variable_value"));
                    addMember(flow, variable.getString("variable_value"));
                }
            }
        } catch (org.json.JSONException e) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "bad variables: " + request.getParam("variables"));
        }
        for (String viewer : stringList(request.getParam("viewers"))) {
            addMember(flow, viewer);
        }
        for (Node step : flow.list("steps").values()) {
            for (Map.Entry<String, Object> prop : step.props.entrySet()) {
                if (prop.getValue() instanceof String || prop.getKey().equals("assignees")) {
                    List<String> values = stringList(prop.getValue());
                    for (int i = 0; i < values.size(); i++) {
                        for (Map.Entry<String, String> role : roleUsers.entrySet()) {
                            values.set(i, values.get(i).replace(role.getKey(), role.getValue()));
                        }
                    }
                    prop.setValue(prop.getValue() instanceof String ? values.get(0) : values);
                }
            }
        }
        for (Node workflow : flow.list("workflows").values()) {
            // The flow's workflow runs (10) from its first step.
            workflow.props.put("status", 10);
            List<String> steps = stringList(workflow.props.get("steps"));
            if (!steps.isEmpty()) {
                startStep(flow, flow.list("steps").get(steps.get(0)));
            }
        }
        return response;
    }

    /**
     * A step added after the others of a workflow (the request's item), in the board's steps: its
     * name, type and action (a to-do or a transaction, as a JSON object), which is made when the
     * step starts; the action's assignees are the step's. It has not started (0).
     */
    private ApiResponse addWorkflowStep(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        Node workflow = board == null ? null : board.list("workflows").get(request.getItemId());
        if (workflow == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such workflow: " + request.getItemId());
        }
        List<String> steps = stringList(workflow.props.get("steps"));
        Map<String, Object> props = new HashMap<>();
        props.put("workflow", workflow.id);
        props.put("status", 0);
        props.put("is_visible", true);
        props.put("order_number", 100 * (steps.size() + 1));
        try {
            if (request.getString("transaction") == null) {
                props.put("assignees", stringList(new org.json.JSONObject(request.getString("todo")).optString("assignee_user_id")));
            } else {
                org.json.JSONArray actionSteps = new org.json.JSONObject(request.getString("transaction")).getJSONArray("steps");
                List<String> assignees = new ArrayList<>();
                for (int i = 0; i < actionSteps.length(); i++) {
                    assignees.add(actionSteps.getJSONObject(i).optString("assignee_user_id"));
                }
                props.put("assignees", assignees);
            }
        } catch (org.json.JSONException | NullPointerException e) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no to-do or transaction: " + request.getParams());
        }
        // An assignee written ${Role} is a role of the template: the step names its role variable.
        List<String> roles = new ArrayList<>();
        for (String assignee : stringList(props.get("assignees"))) {
            if (assignee.startsWith("${") && assignee.endsWith("}")) {
                roles.add(assignee.substring(2, assignee.length() - 1));
            }
        }
        props.put("assignees_var_name", roles);
        ApiResponse response = createItem(requestId, request, "steps", "step", 0, null, props);
        steps.add(response.getData().getString("id"));
        workflow.props.put("steps", steps);
        workflow.props.put("total_steps", steps.size());
        workflow.props.put("total_steps_all", steps.size());
        return response;
    }

    /**
     * A step starts (10): its to-do is made in the board, told of in a feed, as its base object;
     * or its transaction, open (10), of the type the step's type stands for (approval 40 is 10).
     */
    private void startStep(Node board, Node step) {
        boolean transaction = step.props.containsKey("transaction");
        ApiRequest action = new ApiRequest(transaction ? "CREATE_TRANSACTION" : "CREATE_TODO");
        action.setObjectId(board.id);
        if (transaction) {
            action.putParam("type", Map.of(40, 10, 41, 20, 30, 30, 31, 40, 73, 78, 74, 79).get(((Number) step.props.get("type")).intValue()));
            action.putParam("status", 10);
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(String.valueOf(step.props.get(transaction ? "transaction" : "todo")));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                action.putParam(key, json.get(key));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        step.props.put("base_object", (transaction ? createTransaction(null, action) : createItem(null, action, "todos", "todo", FEED_TODO)).getData().getString("id"));
        step.props.put("status", 10);
        notifyChange(board.id, "steps", step.id, "UPDATE", step.props.get("parent"));
    }

    /**
     * The running step whose to-do or transaction was completed is done (20) and the workflow's next step starts;
     * after the last one the workflow is completed (20).
     */
    private void finishStep(Node board, String baseObject) {
        for (Node step : board.lists.getOrDefault("steps", new LinkedHashMap<>()).values()) {
            if (step.props.containsKey("workflow") && baseObject.equals(step.props.get("base_object")) && Integer.valueOf(10).equals(step.props.get("status"))) {
                Node workflow = board.list("workflows").get(step.props.get("workflow"));
                step.props.put("status", 20);
                notifyChange(board.id, "steps", step.id, "UPDATE", workflow.id);
                List<String> steps = stringList(workflow.props.get("steps"));
                int next = steps.indexOf(step.id) + 1;
                workflow.props.put("processed_steps", next);
                if (next < steps.size()) {
                    startStep(board, board.list("steps").get(steps.get(next)));
                } else {
                    workflow.props.put("status", 20);
                }
                notifyChange(board.id, "workflows", workflow.id, "UPDATE");
                for (String member : board.list("users").keySet()) {
                    // Each member's list of conversations hears of the flow's progress.
                    notifyChange(member, "boards", board.id, "UPDATE");
                }
                return;
            }
        }
    }

    /** The workflow step whose base object the request names. */
    private ApiResponse stepOf(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        for (Node step : board == null ? new ArrayList<Node>() : board.lists.getOrDefault("steps", new LinkedHashMap<>()).values()) {
            if (step.props.get("base_object") != null && step.props.get("base_object").equals(request.getString("base_object_id"))) {
                return ok(requestId, new ResponseData().put("step_id", step.id));
            }
        }
        return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no step of " + request.getString("base_object_id"));
    }

    /** The org's content library boards, each with its board and inner board id. */
    private ApiResponse contentLibrary(String requestId) {
        List<ResponseData> result = new ArrayList<>();
        for (Node entry : objects.get(orgId()).list("content_library_boards").values()) {
            result.add(new ResponseData().put("board_id", entry.id).put("inner_board_id", entry.id));
        }
        return ok(requestId, new ResponseData().put("result", result));
    }

    /**
     * The assignee acts on a step: it takes the status and the button pressed. Once every step of
     * the transaction is finished (20, 30, 40) the transaction is completed (30).
     */
    private ApiResponse submitStep(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        Node step = board == null ? null : board.list("steps").get(request.getString("step_id"));
        if (step == null || !request.getItemId().equals(step.props.get("parent"))) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such step: " + request.getString("step_id"));
        }
        step.props.putAll(request.getParams());
        step.props.put("updated_time", now());
        notifyChange(board.id, "steps", step.id, "UPDATE", step.props.get("parent"));
        boolean finished = true;
        for (Node other : board.list("steps").values()) {
            Object status = other.props.get("status");
            finished &= !step.props.get("parent").equals(other.props.get("parent"))
                    || java.util.Arrays.asList(20, 30, 40).contains(status instanceof Number ? ((Number) status).intValue() : 0);
        }
        Node transaction = board.list("transactions").get(request.getItemId());
        if (finished) {
            transaction.props.put("status", 30);
            finishStep(board, transaction.id);
        }
        // A step is part of its transaction: the transaction changed, and with it each member's board.
        notifyChange(board.id, "transactions", transaction.id, "UPDATE");
        for (String member : board.list("users").keySet()) {
            notifyChange(member, "boards", board.id, "UPDATE");
        }
        return ok(requestId, null);
    }

    /**
     * Files of the request's binder attached to a transaction (named by its sequence) of another:
     * each file, with its pages, is copied to the transaction's folder there and becomes a
     * reference of the transaction (type 5 for a support file, else 0) that keeps the request's
     * custom data (the step it answers).
     */
    private ApiResponse attachFiles(String requestId, ApiRequest request) {
        Node from = objects.get(request.getObjectId());
        Node board = objects.get(request.getString("to_board_id"));
        Node transaction = null;
        for (Node item : board == null ? new ArrayList<Node>() : board.list("transactions").values()) {
            if (String.valueOf(item.props.get("sequence")).equals(String.valueOf(request.getParam("transaction_sequence")))) {
                transaction = item;
            }
        }
        if (from == null || transaction == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such transaction: " + request.getParam("transaction_sequence"));
        }
        List<String> references = stringList(transaction.props.get("transaction_references"));
        List<String> added = new ArrayList<>();
        if (transaction.props.get("attachment_folder") == null) {
            // The transaction's files are kept in a folder of its own, named after it.
            ApiRequest folder = new ApiRequest("CREATE_FOLDER");
            folder.setObjectId(board.id);
            folder.putParam("name", transaction.props.get("title"));
            transaction.props.put("attachment_folder", createItem(requestId, folder, "folders", "folder", 0).getData().getString("id"));
        }
        for (String fileId : stringList(request.getParam("files"))) {
            Node file = from.list("files").get(fileId);
            if (file == null) {
                return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such file: " + fileId);
            }
            String copyId = "file-" + UUID.randomUUID();
            Map<String, Object> props = new HashMap<>(file.props);
            String firstPage = copyPages(from, file, board, copyId);
            if (firstPage != null) {
                props.put("first_page", firstPage);
            }
            ApiRequest copy = new ApiRequest("CREATE_FILE");
            copy.setObjectId(board.id);
            props.keySet().removeAll(java.util.Arrays.asList("id", "sequence"));
            props.put("parent", transaction.props.get("attachment_folder"));
            createItem(requestId, copy, "files", "file", 0, copyId, props);
            ApiRequest reference = new ApiRequest("CREATE_TRANSACTION_REFERENCE");
            reference.setObjectId(board.id);
            reference.setItemId(transaction.id);
            reference.putParam("type", Boolean.TRUE.equals(request.getParam("is_support_file")) ? 5 : 0);
            if (request.getParam("custom_data") != null) {
                reference.putParam("custom_data", request.getParam("custom_data"));
            }
            String referenceId = createItem(requestId, reference, "transaction_references", null, 0).getData().getString("id");
            Node referenceFile = new Node(copyId);
            referenceFile.props.put("type", "FILE");
            board.find(referenceId).list("reference_files").put(copyId, referenceFile);
            added.add(referenceId);
        }
        references.addAll(added);
        transaction.props.put("transaction_references", references);
        notifyChange(board.id, "transactions", transaction.id, "UPDATE");
        return ok(requestId, new ResponseData().put("transaction_references", added));
    }

    /** The lists whose items a flow stands for, with the flow's base_object_type for each. */
    static final Map<String, Integer> FLOW_TYPES = new LinkedHashMap<>();
    static {
        String[] lists = {"comments", "pages", "positions", "todos", "signatures", "files", "transactions", "workflows"};
        for (int i = 0; i < lists.length; i++) {
            FLOW_TYPES.put(lists[i], i < 5 ? 10 * (i + 1) : 10 * (i + 2));
        }
    }

    /** The flow of a binder's item (made the first time it is asked for): its base object is the item. */
    private ApiResponse flowOf(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        String itemId = request.getString("item_id");
        for (Map.Entry<String, Integer> kind : FLOW_TYPES.entrySet()) {
            if (board != null && board.lists.containsKey(kind.getKey()) && board.lists.get(kind.getKey()).containsKey(itemId)) {
                Node flow = board.list("flows").computeIfAbsent("flow-" + itemId, Node::new);
                flow.props.put("board_id", board.id);
                flow.props.put("base_object", itemId);
                flow.props.put("base_object_type", kind.getValue());
                return ok(requestId, new ResponseData().put("flow_id", flow.id));
            }
        }
        return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such item: " + itemId);
    }

    /** Reserves the ids of an upload: its feed and its file, kept until UPLOAD_ORIGINAL_FILE uses them. */
    private ApiResponse reserveUpload(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        Node upload = new Node("file-" + UUID.randomUUID());
        upload.props.put("upload_feed_id", "feed-" + UUID.randomUUID());
        board.list("uploads").put(upload.id, upload);
        return ok(requestId, new ResponseData().put("upload_feed_id", upload.props.get("upload_feed_id"))
                .put("upload_file_id", upload.id));
    }

    /**
     * Stores a reserved upload: the file's content is read from its path (a file or a content
     * Uri) and kept as the background of the file's one page; the file takes the reserved id, and
     * the name of its content when the request gives none.
     */
    private ApiResponse uploadFile(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        String fileId = request.getString("upload_file_id");
        if (board == null || fileId == null || board.list("uploads").remove(fileId) == null) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no upload reserved: " + fileId);
        }
        String path = request.getString("path");
        String name = request.getString("name");
        File copy;
        try {
            if (name == null || name.isEmpty()) {
                name = displayName(path);
            }
            copy = new File(new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")),
                    "uploads/" + fileId), name);
            copy.getParentFile().mkdirs();
            try (InputStream in = open(path); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "cannot read " + path + ": " + e);
        }
        Node page = new Node("page-" + UUID.randomUUID());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        page.props.put("file", fileId);
        page.props.put("parent", fileId);
        page.props.put("name", name);
        page.props.put("background_path", copy.getPath());
        if (bounds.outWidth > 0) {
            // Content that decodes as a picture makes an image page (page type 10), the picture its thumbnail.
            page.props.put("page_type", 10);
            page.props.put("thumbnail_path", copy.getPath());
            page.props.put("has_thumbnail", true);
        }
        page.props.put("width", Math.max(bounds.outWidth, 0));
        page.props.put("height", Math.max(bounds.outHeight, 0));
        page.props.put("created_time", now());
        page.props.put("sequence", ++sequence);
        board.list("pages").put(page.id, page);
        Map<String, Object> props = new HashMap<>();
        props.put("name", name);
        props.put("first_page", page.id);
        props.put("page_count", 1);
        props.put("size", copy.length());
        // Kept on the server, its page made: converted (file_covert_status 30).
        props.put("is_server_file", true);
        props.put("file_covert_status", 30);
        return createItem(requestId, request, "files", "file", FEED_FILE, fileId, props);
    }

    /** CREATE_FILE of type web (a web note): the HTML at path, kept, is the file's one page (page type 20). */
    private ApiResponse createWebFile(String requestId, ApiRequest request) {
        Node board = objects.get(request.getObjectId());
        if (board == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder: " + request.getObjectId());
        }
        String fileId = "file-" + UUID.randomUUID();
        File copy = new File(new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")),
                "uploads/" + fileId), new File(request.getString("path")).getName());
        try {
            copy.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(request.getString("path")).toPath(), copy.toPath());
        } catch (IOException e) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "cannot read " + request.getString("path") + ": " + e);
        }
        Node page = new Node("page-" + UUID.randomUUID());
        page.props.put("file", fileId);
        page.props.put("parent", fileId);
        page.props.put("page_type", 20);
        page.props.put("vector_path", copy.getPath());
        page.props.put("created_time", now());
        page.props.put("sequence", ++sequence);
        board.list("pages").put(page.id, page);
        Map<String, Object> props = new HashMap<>();
        props.put("first_page", page.id);
        props.put("page_count", 1);
        props.put("size", copy.length());
        props.put("is_server_file", true);
        props.put("file_covert_status", 30);
        return createItem(requestId, request, "files", "file", FEED_FILE, fileId, props);
    }

    private InputStream open(String path) throws IOException {
        if (path != null && path.matches("^(content|file):.*") && context != null) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    /** The name of a path's content: a content Uri's display name, else the path's last part. */
    private String displayName(String path) {
        if (path != null && path.startsWith("content:") && context != null) {
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(path),
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return Uri.parse(path).getLastPathSegment();
    }

    /** FILE_PAGE renames a file: new_name is its name. */
    private ApiResponse renameFile(String requestId, ApiRequest request) {
        if (request.getString("new_name") == null || request.getString("new_name").trim().isEmpty()) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no new name");
        }
        return updateItem(requestId, request, "files");
    }

    /**
     * A signature file made from a file of the binder (original_file), named new_file_name or
     * after the file, with the file's pages as its own.
     */
    private ApiResponse createSignature(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        Node file = object == null ? null : object.list("files").get(request.getString("original_file"));
        if (file == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such file: " + request.getString("original_file"));
        }
        Map<String, Object> props = new HashMap<>();
        Object name = request.getString("new_file_name") != null ? request.getString("new_file_name") : file.props.get("name");
        props.put("name", name);
        props.put("original_file_name", file.props.get("name"));
        props.put("original_resource", file.id);
        props.put("status", 0);
        props.put("is_editable", true);
        ApiResponse created = createItem(requestId, request, "signatures", "signature", 0, null, props);
        copyPages(object, file, object, created.getData().getString("id"));
        return created;
    }

    /** Copies a file's pages from one binder into another under the file copyId; answers the copy of its first page. */
    private static String copyPages(Node from, Node file, Node to, String copyId) {
        String firstPage = null;
        for (Node page : new ArrayList<>(from.list("pages").values())) {
            if (file.id.equals(page.props.get("file"))) {
                Node pageCopy = new Node("page-" + UUID.randomUUID());
                pageCopy.props.putAll(page.props);
                pageCopy.props.put("id", pageCopy.id);
                pageCopy.props.put("file", copyId);
                pageCopy.props.put("parent", copyId);
                to.list("pages").put(pageCopy.id, pageCopy);
                if (page.id.equals(file.props.get("first_page"))) {
                    firstPage = pageCopy.id;
                }
            }
        }
        return firstPage;
    }

    /** Adds the signees of ADD (each with its user_id, order_number and elements) to the binder's signee list, under the signature. */
    private ApiResponse addSignees(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        Node signature = object == null ? null : object.list("signatures").get(request.getItemId());
        if (signature == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such signature: " + request.getItemId());
        }
        org.json.JSONArray added = request.getParam("ADD") instanceof org.json.JSONArray ? (org.json.JSONArray) request.getParam("ADD") : new org.json.JSONArray();
        for (int i = 0; i < added.length(); i++) {
            Node signee = new Node("signee-" + UUID.randomUUID());
            for (Iterator<String> keys = added.optJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                signee.props.put(key, added.optJSONObject(i).opt(key));
            }
            signee.props.put("parent", signature.id);
            signee.props.put("elements_count", stringList(signee.props.get("elements")).size());
            // The signee acts as the binder's member its user_id names.
            signee.props.put("actor", signee.props.get("user_id"));
            signee.props.put("sequence", ++sequence);
            object.list("signee").put(signee.id, signee);
        }
        org.json.JSONArray updated = request.getParam("UPDATE") instanceof org.json.JSONArray ? (org.json.JSONArray) request.getParam("UPDATE") : new org.json.JSONArray();
        for (int i = 0; i < updated.length(); i++) {
            // A signee's fields: each element names its signee.
            Node signee = object.list("signee").get(updated.optJSONObject(i).optString("signee_id"));
            org.json.JSONArray fields = updated.optJSONObject(i).optJSONArray("elements");
            if (signee != null && fields != null) {
                signee.props.put("elements", fields);
                signee.props.put("elements_count", fields.length());
                for (int j = 0; j < fields.length(); j++) {
                    Node field = object.list("elements").get(fields.optString(j));
                    if (field != null) {
                        field.props.put("element_signature_signee", signee.id);
                    }
                }
            }
        }
        notifyChange(object.id, "signatures", signature.id, "UPDATE", null);
        return ok(requestId, null);
    }

    /** Page elements added in one batch (ADD: page_id, svg_tag, type, client_uuid), each under its page; the answer pairs each new id with its client_uuid. */
    private ApiResponse addPageElements(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        org.json.JSONArray added = request.getParam("ADD") instanceof org.json.JSONArray ? (org.json.JSONArray) request.getParam("ADD") : new org.json.JSONArray();
        List<ResponseData> made = new ArrayList<>();
        for (int i = 0; i < added.length(); i++) {
            org.json.JSONObject field = added.optJSONObject(i);
            Node element = new Node("element-" + UUID.randomUUID());
            element.props.put("svg_tag", field.optString("svg_tag"));
            element.props.put("svg_tag_type", field.optInt("type"));
            element.props.put("parent", field.optString("page_id"));
            element.props.put("is_signed", false);
            element.props.put("sequence", ++sequence);
            object.list("elements").put(element.id, element);
            made.add(new ResponseData().put("item_id", element.id).put("client_uuid", field.optString("client_uuid")));
            notifyChange(object.id, "elements", element.id, "ADD", element.props.get("parent"));
        }
        return ok(requestId, new ResponseData().put("elements", made));
    }

    /** A field placed on a page (the request's item) of a signature (svg_tag, type); the answer names it (element_id). */
    private ApiResponse addPageElement(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        if (object == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such object: " + request.getObjectId());
        }
        Node element = new Node("element-" + UUID.randomUUID());
        element.props.put("svg_tag", request.getString("svg_tag"));
        element.props.put("svg_tag_type", Integer.parseInt(request.getString("type")));
        element.props.put("parent", request.getItemId());
        element.props.put("is_signed", false);
        element.props.put("sequence", ++sequence);
        object.list("elements").put(element.id, element);
        notifyChange(object.id, "elements", element.id, "ADD", request.getItemId());
        return ok(requestId, new ResponseData().put("element_id", element.id));
    }

    /** A field (the request's item) given to a signee (signee_id): it joins the signee's fields. */
    private ApiResponse assignPageElement(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        Node element = object == null ? null : object.list("elements").get(request.getItemId());
        Node signee = object == null ? null : object.list("signee").get(request.getString("signee_id"));
        if (element == null || signee == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such field or signee: " + request.getItemId());
        }
        org.json.JSONArray fields = signee.props.get("elements") instanceof org.json.JSONArray ? (org.json.JSONArray) signee.props.get("elements") : new org.json.JSONArray();
        signee.props.put("elements", fields.put(element.id));
        signee.props.put("elements_count", fields.length());
        element.props.put("element_signature_signee", signee.id);
        notifyChange(object.id, "signatures", String.valueOf(signee.props.get("parent")), "UPDATE", null);
        return ok(requestId, null);
    }

    /** A stamp of the user's (signature_stamps): the server keeps its own copy of the picture, under its name. */
    private ApiResponse uploadStamp(String requestId, ApiRequest request) {
        File copy = new File(new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")),
                "uploads/stamp-" + UUID.randomUUID()), request.getString("name") + ".png");
        try {
            copy.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(request.getString("resource_path")).toPath(), copy.toPath());
        } catch (IOException | RuntimeException e) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "cannot read " + request.getString("resource_path") + ": " + e);
        }
        Map<String, Object> props = new HashMap<>();
        props.put("resource_path", copy.getPath());
        return createItem(requestId, request, "signature_stamps", "signature_stamp", 0, null, props);
    }

    /** The signed-in user's signee submits; once every signee has, the signature is completed (status 40), else in progress (20). */
    private ApiResponse submitSigned(String requestId, ApiRequest request) {
        Node object = objects.get(request.getObjectId());
        Node signature = object == null ? null : object.list("signatures").get(request.getItemId());
        if (signature == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such signature: " + request.getItemId());
        }
        boolean mine = false;
        boolean all = true;
        for (Node signee : object.list("signee").values()) {
            if (signature.id.equals(signee.props.get("parent"))) {
                if (userId.equals(signee.props.get("user_id"))) {
                    signee.props.put("is_submitted", true);
                    signee.props.put("submitted_time", now());
                    mine = true;
                }
                all &= Boolean.TRUE.equals(signee.props.get("is_submitted"));
            }
        }
        if (!mine) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "not a signee of " + signature.id);
        }
        signature.props.put("status", all ? 40 : 20);
        signature.props.put("updated_time", now());
        notifyChange(object.id, "signatures", signature.id, "UPDATE", null);
        return ok(requestId, null);
    }

    /**
     * Moves files into a folder (to_folder_id; none is the root) of a binder (to_board_id), with
     * the new names file_names gives, in order. Their pages go with them.
     */
    private ApiResponse moveFiles(String requestId, ApiRequest request) {
        Node from = objects.get(request.getObjectId());
        String toId = request.getString("to_board_id");
        Node to = toId == null ? from : objects.get(toId);
        String folderId = request.getString("to_folder_id");
        List<String> ids = stringList(request.getParam("files"));
        if (from == null || to == null || (folderId != null && !to.list("folders").containsKey(folderId))) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such binder or folder");
        }
        if (ids.isEmpty() || !from.list("files").keySet().containsAll(ids)) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such files: " + ids);
        }
        List<String> names = stringList(request.getParam("file_names"));
        for (int i = 0; i < ids.size(); i++) {
            Node file = from.list("files").remove(ids.get(i));
            notifyChange(from.id, "files", file.id, "DELETE", file.props.get("parent"));
            if (folderId != null) {
                file.props.put("parent", folderId);
            } else {
                file.props.remove("parent");
            }
            if (i < names.size()) {
                file.props.put("name", names.get(i));
            }
            file.props.put("updated_time", now());
            if (from != to) {
                for (Iterator<Node> it = from.list("pages").values().iterator(); it.hasNext(); ) {
                    Node page = it.next();
                    if (file.id.equals(page.props.get("file"))) {
                        it.remove();
                        to.list("pages").put(page.id, page);
                    }
                }
            }
            to.list("files").put(file.id, file);
            notifyChange(to.id, "files", file.id, "ADD", file.props.get("parent"));
        }
        return ok(requestId, null);
    }

    /**
     * The signed-in user's tags (key and value): USER_CREATE_TAG adds its tags list, or sets the
     * value of a tag with the same key; USER_UPDATE_TAG sets the tag its object id names.
     */
    private ApiResponse writeTags(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        List<Object[]> writes = new ArrayList<>();
        if ("USER_UPDATE_TAG".equals(request.getType())) {
            if (!user.list("tags").containsKey(request.getObjectId())) {
                return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such tag: " + request.getObjectId());
            }
            writes.add(new Object[]{request.getObjectId(), request.getString("key"), request.getString("value")});
        } else if (request.getParam("tags") instanceof Collection) {
            for (Object tag : (Collection<?>) request.getParam("tags")) {
                org.json.JSONObject json = (org.json.JSONObject) tag;
                String id = null;
                for (Node existing : user.list("tags").values()) {
                    if (json.optString("key").equals(existing.props.get("key"))) {
                        id = existing.id;
                    }
                }
                writes.add(new Object[]{id, json.optString("key"), json.optString("value")});
            }
        }
        if (writes.isEmpty()) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no tag to write");
        }
        for (Object[] write : writes) {
            boolean added = write[0] == null;
            Node tag = added ? new Node("tag-" + UUID.randomUUID()) : user.list("tags").get((String) write[0]);
            tag.props.put("key", write[1]);
            tag.props.put("value", write[2]);
            tag.props.put("updated_time", now());
            user.list("tags").put(tag.id, tag);
            notifyChange(userId, "tags", tag.id, added ? "ADD" : "UPDATE");
        }
        return ok(requestId, null);
    }

    /**
     * Searches the signed-in user's conversations for the criteria's keyword: by name for the
     * board_name category, in their messages' text for the message category.
     */
    private ApiResponse globalSearch(String requestId, ApiRequest request) {
        org.json.JSONObject criteria = request.getBody() != null ? request.getBody() : new org.json.JSONObject();
        String keyword = criteria.optString("keyword", "").toLowerCase(Locale.US);
        String category = criteria.optString("category", "");
        List<ResponseData> result = new ArrayList<>();
        for (Node userBoard : objects.get(userId).list("boards").values()) {
            Node board = objects.get(userBoard.id);
            if (board == null) {
                continue;
            }
            if (category.contains("board_name") && String.valueOf(board.props.get("name")).toLowerCase(Locale.US).contains(keyword)) {
                result.add(new ResponseData().put("item_type", "user_board").put("board_id", board.id)
                        .put("userboard_id", userBoard.id).put("item_object_id", userId));
            }
            if (category.contains("message")) {
                for (Node feed : board.list("feeds").values()) {
                    Node comment = board.list("comments").get(String.valueOf(feed.props.get("board_comment")));
                    if (comment != null && String.valueOf(comment.props.get("text")).toLowerCase(Locale.US).contains(keyword)) {
                        result.add(new ResponseData().put("item_type", "comment").put("board_id", board.id)
                                .put("userboard_id", userBoard.id).put("item_object_id", board.id)
                                .put("item_id", comment.id).put("feed_sequence", feed.props.get("feed_sequence")));
                    }
                }
            }
        }
        return ok(requestId, new ResponseData().put("count", result.size()).put("result", result)
                .put("sequence", criteria.optString("sequence", null)));
    }

    /** The signed-in user has read the user board: its unread count goes back to 0. */
    private ApiResponse clearUnread(String requestId, ApiRequest request) {
        String boardId = request.getString("userboard_id");
        Node userBoard = boardId == null ? null : objects.get(userId).list("boards").get(boardId);
        if (userBoard == null) {
            return error(requestId, ApiResponse.ERROR_NOT_FOUND, "no such user board: " + boardId);
        }
        userBoard.props.put("feed_unread_count", 0);
        userBoard.props.put("read_feed_sequence", sequence);
        notifyChange(userId, "boards", boardId, "UPDATE");
        return ok(requestId, null);
    }

    private ApiResponse updateMe(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        user.props.putAll(request.getParams());
        user.props.put("revision", ++sequence);
        notifyObjectChange(userId);
        return ok(requestId, null);
    }

    /** The user's meeting availability, sent as the request's body, kept as its busy_time. */
    private ApiResponse updateBusyTime(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        user.props.put("busy_time", request.getBody().toString());
        notifyObjectChange(userId);
        return ok(requestId, null);
    }

    /**
     * A user's presence. An out-of-office period (ooo_*) is kept on the user as its out_of_office_*
     * values; while it runs the user's presence is out of office (400), and a period cleared (start
     * 0) ends it. The presence subscriptions hear of the user's new presence.
     */
    private ApiResponse updatePresence(String requestId, ApiRequest request) {
        Node user = objects.get(userId);
        for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
            String key = param.getKey();
            user.props.put(key.startsWith("ooo_") ? "out_of_office_" + key.substring("ooo_".length()) : key, param.getValue());
        }
        if (request.getParams().containsKey("ooo_start_time")) {
            long start = request.getParam("ooo_start_time") instanceof Number ? ((Number) request.getParam("ooo_start_time")).longValue() : 0;
            long end = request.getParam("ooo_end_time") instanceof Number ? ((Number) request.getParam("ooo_end_time")).longValue() : 0;
            boolean away = start > 0 && start <= now() && (end <= 0 || end > now());
            if (away) {
                user.props.put("presence_status", 400);
            } else if (Integer.valueOf(400).equals(user.props.get("presence_status"))) {
                user.props.put("presence_status", 0);
            }
        }
        user.props.put("presence_updated_time", now());
        notifyObjectChange(userId);
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            RequestFailureCallback handler = handlers.get(entry.getKey());
            if ("presence".equals(entry.getValue().list) && handler != null) {
                List<ResponseData> users = new ArrayList<>();
                users.add(presenceOf(user));
                report(handler, entry.getKey(), new ResponseData().put("contacts", users));
            }
        }
        return ok(requestId, null);
    }

    /** A user's presence as the presence requests answer it: its out-of-office period as ooo_*. */
    private static ResponseData presenceOf(Node user) {
        ResponseData item = new ResponseData().put("user_id", user.id);
        for (Map.Entry<String, Object> entry : user.props.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("presence")) {
                item.put(key, entry.getValue());
            } else if (key.startsWith("out_of_office_")) {
                item.put("ooo_" + key.substring("out_of_office_".length()).replace("backup_user_id", "backup_user"), entry.getValue());
            }
        }
        return item;
    }

    private ApiResponse queryPresence(String requestId, ApiRequest request) {
        List<String> ids = stringList(request.getParam("user_ids"));
        if (ids.isEmpty()) {
            ids.addAll(objects.get(userId).list("contacts").keySet());
        }
        if (request.isSubscribe()) {
            // A presence subscription hears of later presence changes (updatePresence).
            subscriptions.put(requestId, new Subscription(userId, null, "presence"));
        }
        List<ResponseData> users = new ArrayList<>();
        for (String id : ids) {
            Node user = objects.get(id);
            if (user != null) {
                users.add(presenceOf(user));
            }
        }
        return ok(requestId, new ResponseData().put("contacts", users));
    }

    private ApiResponse addContact(String requestId, ApiRequest request) {
        Node me = objects.get(userId);
        List<String> ids = stringList(request.getParam("user_ids"));
        ids.addAll(stringList(request.getParam("contact_user_id")));
        for (String email : stringList(request.getParam("emails"))) {
            ids.add(userByEmail(email));
        }
        if (ids.isEmpty()) {
            return error(requestId, ApiResponse.ERROR_BAD_REQUEST, "no contact to add");
        }
        for (String id : ids) {
            Node contact = new Node(id);
            contact.props.put("user_id", id);
            me.list("contacts").put(id, contact);
            notifyChange(userId, "contacts", id, "ADD");
        }
        return ok(requestId, null);
    }

    /**************************************************************************
     * Change reports
     **************************************************************************/
    /** Reports a change to a subscription's handler; while another client's request runs, after it. */
    private void report(RequestFailureCallback handler, String requestId, ResponseData data) {
        afterReports(() -> handler.onError(ok(requestId, data), requestId));
    }

    /** Runs the step after the reports that another client's request (requestAs) holds back until it returns; else at once. */
    private static void afterReports(Runnable step) {
        if (deferred != null) {
            deferred.add(step);
        } else {
            step.run();
        }
    }

    private void notifyChange(String objectId, String list, String itemId, String operation) {
        notifyChange(objectId, list, itemId, operation, null);
    }

    /** A file or folder change goes to the listings of its own folder (parent; null at the root). */
    private void notifyChange(String objectId, String list, String itemId, String operation, Object parent) {
        List<ResponseData> changes = new ArrayList<>();
        changes.add(new ResponseData().put("id", itemId).put("operation", operation));
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            Subscription sub = entry.getValue();
            if (!objectId.equals(sub.objectId) || (sub.list != null && !sub.list.equals(list))
                    || (sub.list != null && NESTED.contains(list) && !java.util.Objects.equals(sub.itemId, parent))) {
                continue;
            }
            RequestFailureCallback handler = handlers.get(entry.getKey());
            if (handler != null) {
                report(handler, entry.getKey(), new ResponseData().put(list, changes));
            }
        }
    }

    private void notifyObjectChange(String objectId) {
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            Subscription sub = entry.getValue();
            RequestFailureCallback handler = handlers.get(entry.getKey());
            if (sub.list == null && objectId.equals(sub.objectId) && handler != null) {
                // A user's own subscription hears that its local copy of the user changed.
                report(handler, entry.getKey(), Boolean.TRUE.equals(objects.get(objectId).props.get("is_group"))
                        ? new ResponseData().put("event", groupEvent("GROUP_UPDATED"))
                        : objects.get(objectId).props.containsKey("user_id")
                        ? new ResponseData().put("id", objectId).put("operation", "UPDATE").put("event", groupEvent("USER_LOCAL_UPDATED"))
                        : new ResponseData().put("id", objectId).put("operation", "UPDATE"));
            }
        }
    }

    /**************************************************************************
     * Property reads
     **************************************************************************/
    private Node find(String objectId, String itemId) {
        Node object = objectId == null ? null : objects.get(objectId);
        if (object == null || itemId == null || itemId.isEmpty()) {
            return object;
        }
        return object.find(itemId);
    }

    /**
     * A property of an object or item. A user board reads what it lacks from its board; a list's
     * name reads the ids of its items; is_myself and is_owner are worked out for the signed-in
     * user.
     */
    private Object read(Node node, String objectId, String key) {
        switch (key) {
            case "is_myself":
                return node.props.get("user_id") != null && node.props.get("user_id").equals(userId);
            case "is_owner":
                Object owner = node.props.get("owner");
                if (owner == null && node.props.get("board_id") != null) {
                    Node board = objects.get((String) node.props.get("board_id"));
                    owner = board == null ? null : board.props.get("owner");
                }
                return owner != null ? owner.equals(userId) : node.props.get("is_owner");
            case "members_count":
            case "total_members":
                return boardOf(node).list("users").size();
            case "self_board_user":
            case "self_member":
                // The signed-in user's own entry in a board's members, as the board holds it.
                Map<String, Node> users = boardOf(node).lists.get("users");
                Node self = users == null ? null : users.get(userId);
                return self == null ? node.props.get(key) : self.id;
            case "myself_roster":
                Node mine = rosterOf(node, "user_id", userId);
                return mine == null ? null : mine.id;
            case "host_roster":
            case "presenter_roster":
                Node roster = rosterOf(node, key.equals("host_roster") ? "is_host" : "is_presenter", true);
                return roster == null ? null : roster.id;
            case "user_board":
                // A member's entry for a board in their list has the board's id.
                boolean member = node.lists.containsKey("users") && node.lists.get("users").containsKey(userId);
                return node.lists.containsKey("rosters") || member ? node.id : node.props.get(key);
            case "is_host":
            case "is_presenter":
                if (!node.props.containsKey(key) && node.lists.containsKey("rosters")) {
                    Node me = rosterOf(node, "user_id", userId);
                    return me != null && Boolean.TRUE.equals(me.props.get(key));
                }
                break;
            case "org_tags":
                // A member's org tags are the tags its org's admin set on the org.
                Node org = objects.get(orgId());
                if (!node.props.containsKey(key) && org != null && org.list("group_users").containsKey(node.id)) {
                    return org.props.get("group_tags");
                }
                break;
            case "total_todos":
                return boardOf(node).list("todos").size();
            case "total_open_todos":
                int open = 0;
                for (Node todo : boardOf(node).list("todos").values()) {
                    if (!Boolean.TRUE.equals(todo.props.get("is_completed"))) {
                        open++;
                    }
                }
                return open;
            case "has_signature":
                // A user whose signature UPDATE_ME_UPDATE_SIGNATURE stored has one.
                return node.props.get("signature") != null || Boolean.TRUE.equals(node.props.get(key));
            case "my_signee":
                // A signature's signee that is the signed-in user.
                for (Node signee : objects.containsKey(objectId) ? objects.get(objectId).list("signee").values() : new ArrayList<Node>()) {
                    if (node.id.equals(signee.props.get("parent")) && userId != null && userId.equals(signee.props.get("user_id"))) {
                        return signee.id;
                    }
                }
                return null;
            case "is_unread":
                // A feed is unread by the signed-in user when another member made it after the
                // user last cleared the conversation's unread count.
                Node reader = objects.get(userId).list("boards").get(objectId);
                if (node.props.get("feed_sequence") instanceof Number && reader != null) {
                    Object readUpTo = reader.props.get("read_feed_sequence");
                    return !userId.equals(node.props.get("actor"))
                            && ((Number) node.props.get("feed_sequence")).longValue() > (readUpTo instanceof Number ? ((Number) readUpTo).longValue() : 0);
                }
                break;
            case "appproxy_server_time":
                // The server's clock, which the profile reports with the signed-in user.
                return now();
            default:
                break;
        }
        if (node.props.containsKey(key)) {
            return node.props.get(key);
        }
        if (node.lists.containsKey(key)) {
            return new ArrayList<>(node.lists.get(key).keySet());
        }
        Node object = objects.get(node.id);
        if (object != null && object != node) {
            // An item that stands for a stored object, such as a user among an org's members.
            return read(object, object.id, key);
        }
        Node board = boardOf(node);
        return board != node ? read(board, board.id, key) : null;
    }

    private Node boardOf(Node node) {
        Object boardId = node.props.get("board_id");
        Node board = boardId == null ? null : objects.get(boardId);
        return board != null ? board : node;
    }

    private synchronized Object value(String objectId, String itemId, String key) {
        Node node = find(objectId, itemId);
        return node == null ? null : read(node, objectId, key);
    }

    @Override
    public String getAccessToken(String objectId, String itemId, String key) {
        Object value = value(objectId, itemId, key);
        return value == null || value instanceof Collection ? null : String.valueOf(value);
    }

    @Override
    public boolean validate(String objectId, String itemId, String key) {
        Object value = value(objectId, itemId, key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public int getCount(String objectId, String itemId, String key) {
        return (int) getTimestamp(objectId, itemId, key);
    }

    @Override
    public long getTimestamp(String objectId, String itemId, String key) {
        Object value = value(objectId, itemId, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public ArrayList<String> getUserIds(String objectId, String itemId, String key) {
        Object value = value(objectId, itemId, key);
        return value instanceof Collection ? stringList(value) : null;
    }

    @Override
    public synchronized boolean isMember(String objectId) {
        Node board = objects.get(objectId);
        return board != null && userId != null && board.list("users").containsKey(userId)
                && !userId.equals(board.props.get("owner"));
    }

    /**************************************************************************
     * Session and state
     **************************************************************************/
    @Override
    public void init(Context context, BinderSdkConfig config) {
        this.context = context;
        if (config != null && config.domainUrl != null) {
            domain = config.domainUrl;
        }
        syncState = SyncState.ONLINE;
        // The client core connects to its server at start, before any user signs in.
        setConnectionState(ConnectionState.CONNECTED);
        if (initCallback != null) {
            initCallback.onSuccess(new Bundle());
        }
    }

    @Override
    public synchronized String getUserId() {
        return userId;
    }

    @Override
    public synchronized String getSessionId() {
        return sessionId;
    }

    @Override
    public synchronized boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public SyncState getSyncState() {
        return syncState;
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        for (StatusListener listener : statusListeners) {
            listener.onStatusChanged(state, ProxyError.NONE, ErrorType.NONE);
        }
    }

    @Override
    public synchronized void logout() {
        userId = null;
        sessionId = null;
        handlers.clear();
        subscriptions.clear();
        setConnectionState(ConnectionState.DISCONNECTED);
        for (SessionCallback callback : sessionCallbacks) {
            callback.onSessionChanged(null, null);
        }
    }

    @Override
    public void disconnect() {
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    @Override
    public synchronized void reset() {
        // Drops what this device holds; the server keeps its data.
        logout();
    }

    @Override
    public void release() {
        reset();
        statusListeners.clear();
        syncListeners.clear();
        sessionCallbacks.clear();
        messageCallbacks.clear();
    }

    @Override
    public synchronized void updateProfile(String userId, String firstName, String lastName, String email, RequestCallback callback) {
        ApiRequest request = new ApiRequest("UPDATE_ME");
        request.addParam("first_name", firstName);
        request.addParam("last_name", lastName);
        request.addParam("email", email);
        startRequest(request, callback);
    }

    @Override
    public synchronized void createUser(String domain, String email, String password, String firstName, String lastName, RequestCallback callback) {
        String id = userByEmail(email);
        Node user = objects.get(id);
        user.props.put("first_name", firstName);
        user.props.put("last_name", lastName);
        user.props.put("name", (firstName + " " + lastName).trim());
        if (password != null) {
            user.props.put("password", password);
            user.props.put("has_password", true);
        }
        if (callback != null) {
            callback.onError(ok(UUID.randomUUID().toString(), new ResponseData().put("user_id", id)), null);
        }
    }

    @Override
    public void setOption(String key, boolean value) {
        options.put(key, value);
    }

    @Override
    public void setDeviceToken(String token) {
        deviceToken = token;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void setBinderListener(BinderListener binderListener) {
    }

    @Override
    public void setSessionListener(SessionListener sessionListener) {
    }

    @Override
    public void setProxyConfig(BinderSdkProxyConfig config) {
    }

    @Override
    public void setSyncListener(SyncListener listener) {
        // CopyOnWriteArrayList.addIfAbsent: the SDK facade both sets and adds its delegate.
        ((CopyOnWriteArrayList<SyncListener>) syncListeners).addIfAbsent(listener);
        listener.onSyncProgress(syncState, 100);
    }

    @Override
    public void removeSyncListener(SyncListener listener) {
        syncListeners.remove(listener);
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        // Told the core's present state at once, as a sync listener is: a listener set after the
        // core connected (CoreManager.start on sign-in, or its restart) hears of it.
        statusListeners.add(listener);
        listener.onStatusChanged(connectionState, ProxyError.NONE, ErrorType.NONE);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void setInitCallback(SdkListener listener) {
        initCallback = listener;
    }

    @Override
    public void setBundleCallback(BundleCallback callback) {
        bundleCallback = callback;
    }

    @Override
    public void addMessageListener(MessageCallback callback) {
        messageCallbacks.add(callback);
    }

    @Override
    public void addSessionCallback(SessionCallback callback) {
        sessionCallbacks.add(callback);
    }

    /**************************************************************************
     * Helpers
     **************************************************************************/
    private long now() {
        return System.currentTimeMillis();
    }

    // Push: there is no push service here, so a registration is only kept, per account, with the
    // token and notification info the app sent; a registration without a token is refused.
    private final Map<String, String[]> pushRegistrations = new HashMap<>();

    @Override
    public void registerPush(String token, String voipToken, String extra, String packageName, RequestCallback callback) {
        registerAccountPush(userId, token, voipToken, extra, packageName, callback);
    }

    @Override
    public void registerAccountPush(String accountId, String token, String voipToken, String extra, String packageName, RequestCallback callback) {
        String requestId = UUID.randomUUID().toString();
        ApiResponse response;
        if (token == null || token.isEmpty()) {
            response = error(requestId, 400, "device token is required");
        } else {
            pushRegistrations.put(accountId != null ? accountId : "", new String[]{token, voipToken, extra, packageName});
            response = ok(requestId, null);
        }
        if (callback != null) {
            callback.onError(response, requestId);
        }
    }

    private static ApiResponse ok(String requestId, ResponseData data) {
        return new ApiResponse(requestId, ApiResponse.ResponseStatus.SUCCESS, 0, null, data != null ? data : new ResponseData());
    }

    private static ApiResponse error(String requestId, int code, String message) {
        return new ApiResponse(requestId, ApiResponse.ResponseStatus.ERROR, code, message, null);
    }

    /** A parameter read as a list of strings: a collection, an array or one value. */
    static ArrayList<String> stringList(Object value) {
        ArrayList<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                list.add(String.valueOf(item));
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                list.add(String.valueOf(item));
            }
        } else if (value instanceof org.json.JSONArray) {
            for (int i = 0; i < ((org.json.JSONArray) value).length(); i++) {
                list.add(((org.json.JSONArray) value).optString(i));
            }
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }
}
