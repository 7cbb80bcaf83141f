/*
 * Reads a user notification whose stored aps and request values hold JSON text. getAlert and
 * getRequestObject each parse their text once and keep the alert or object member. They put an
 * empty JSONObject in its place when the text is empty, malformed or lacks that member, so the
 * public getters query them without null checks. Most getters walk the request object's board and
 * take the first element of an array. They return -1, an empty string or false when any step along
 * the path is missing.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNotification extends EntityBase {

    /**
     * Parsed values are cached on first use, so later changes to the stored strings are not seen.
     */
    private Long createdTime = null;
    private JSONObject alert = null;
    private JSONObject requestObject = null;

    public UserNotification(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * A parse failure is logged and replaced by an empty object, which is cached as well, so a bad
     * aps value is parsed only once.
     */
    private JSONObject getAlert() {
        if (alert == null) {
            String aps = super.getString("aps");
            if (!TextUtils.isEmpty(aps)) {
                try {
                    JSONObject apsArgs = new JSONObject(aps);
                    alert = apsArgs.optJSONObject("alert");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }

            if (alert == null) {
                alert = new JSONObject();
            }
        }

        return alert;
    }

    /**
     * Same scheme as getAlert, applied to the object member of request.
     */
    private JSONObject getRequestObject() {
        if (requestObject == null) {
            String request = super.getString("request");
            if (!TextUtils.isEmpty(request)) {
                try {
                    JSONObject requestArgs = new JSONObject(request);
                    requestObject = requestArgs.optJSONObject("object");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }

            if (requestObject == null) {
                requestObject = new JSONObject();
            }
        }

        return requestObject;
    }

    public String getBoardId() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optString("id", "");
        }
        return "";
    }

    public String getBoardType() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optString("type", "");
        }
        return "";
    }

    /**
     * Reads due_date from the first entry of board.signatures. It gives -1 when the board, the
     * array or the key is absent, or when the array is empty; getSignatureSequence does the same
     * for sequence.
     */
    public long getSignatureDueDate() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray feeds = board.optJSONArray("signatures");
            if (feeds != null && feeds.length() > 0) {
                JSONObject feed = feeds.optJSONObject(0);
                return feed.optLong("due_date", -1);
            }
        }
        return -1;
    }

    public long getSignatureSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray feeds = board.optJSONArray("signatures");
            if (feeds != null && feeds.length() > 0) {
                JSONObject feed = feeds.optJSONObject(0);
                return feed.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Boxed cache with null meaning unset, so a stored 0 is also read only once.
     */
    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = super.getLong2("created_time");
        }
        return createdTime;
    }

    public String getExtendedLocKey() {
        return super.getString("extended_loc_key");
    }

    public long getFeedSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray feeds = board.optJSONArray("feeds");
            if (feeds != null && feeds.length() > 0) {
                JSONObject feed = feeds.optJSONObject(0);
                return feed.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Pads the value to twelve digits in the last id group; 42 gives
     * 00000000-0000-0000-0000-000000000042.
     */
    public String formatIdFromLong(long v) {
        return String.format("00000000-0000-0000-0000-%012d", v);
    }

    /**
     * Copies alert.loc_args element by element with optString, using an empty string as the
     * fallback; an absent loc_args gives an empty array.
     */
    public String[] getLocArgs() {
        JSONArray locArgs = getAlert().optJSONArray("loc_args");
        if (locArgs == null) {
            return new String[0];
        }

        String[] strings = new String[locArgs.length()];
        for (int i = 0; i < locArgs.length(); i++) {
            strings[i] = locArgs.optString(i, "");
        }
        return strings;
    }

    public String getLocKey() {
        return getAlert().optString("loc_key", "");
    }

    /**
     * Reads request.object.user.relations instead of the board, and still takes only the first
     * entry.
     */
    public long getRelationSequence() {
        JSONObject user = getRequestObject().optJSONObject("user");
        if (user != null) {
            JSONArray todos = user.optJSONArray("relations");
            if (todos != null && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                return todo.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * getLocKey returns an empty string when the key is absent, so the comparison needs no null
     * check. Any missing piece on either path ends in an empty string.
     */
    public String getSessionKey() {
        // For MBM
        if (getLocKey().equals("MBM")) {
            // object.session.session_key
            JSONObject session = getRequestObject().optJSONObject("session");
            if (session != null) {
                return session.optString("session_key");
            }
        } else {
            // object.board.sessions[0].session.session_key
            JSONObject board = getRequestObject().optJSONObject("board");
            if (board != null) {
                JSONArray sessions = board.optJSONArray("sessions");
                // Only null is checked here; an empty sessions array yields a null first element
                // and falls through to the empty string.
                if (sessions != null) {
                    JSONObject sessionObj = sessions.optJSONObject(0);
                    if (sessionObj != null) {
                        JSONObject session = sessionObj.optJSONObject("session");
                        if (session != null) {
                            return session.optString("session_key");
                        }
                    }
                }
            }
        }
        return "";
    }

    public String getGroupId() {
        JSONObject group = getRequestObject().optJSONObject("group");
        if (group != null) {
            return group.optString("id", "");
        }
        return "";
    }

    public long getTodoDueDate() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray todos = board.optJSONArray("todos");
            if (todos != null && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                return todo.optLong("due_date", -1);
            }
        }
        return -1;
    }

    public long getTodoSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray todos = board.optJSONArray("todos");
            if (todos != null && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                return todo.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * The transaction getters all read the first entry of board.transactions, defaulting to -1 or
     * an empty string.
     */
    public long getTransactionExpirationDate() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray trans = board.optJSONArray("transactions");
            if (trans != null && trans.length() > 0) {
                JSONObject tran = trans.optJSONObject(0);
                return tran.optLong("expiration_date", -1);
            }
        }
        return -1;
    }

    public long getTransactionSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray trans = board.optJSONArray("transactions");
            if (trans != null && trans.length() > 0) {
                JSONObject tran = trans.optJSONObject(0);
                return tran.optLong("sequence", -1);
            }
        }
        return -1;
    }

    public String getTransactionSubType() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray trans = board.optJSONArray("transactions");
            if (trans != null && trans.length() > 0) {
                JSONObject tran = trans.optJSONObject(0);
                return tran.optString("sub_type", "");
            }
        }
        return "";
    }

    public String getTransactionType() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray trans = board.optJSONArray("transactions");
            if (trans != null && trans.length() > 0) {
                JSONObject tran = trans.optJSONObject(0);
                return tran.optString("type", "");
            }
        }
        return "";
    }

    public boolean isContentLibrary() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_content_library", false);
        }
        return false;
    }

    public boolean isServiceRequest() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_service_request", false);
        }
        return false;
    }

    /**
     * Scans the steps of the first transaction for the first one assigned to the user id from the
     * profile settings. That step alone decides the result: true only when its type equals the CC
     * step type constant. No matching step means false.
     */
    public boolean isCcRecipient() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray trans = board.optJSONArray("transactions");
            if (trans != null && trans.length() > 0) {
                JSONObject tran = trans.optJSONObject(0);
                JSONArray steps = tran.optJSONArray("steps");
                if (steps != null) {
                    for (int i = 0; i < steps.length(); i++) {
                        JSONObject step = steps.optJSONObject(i);
                        JSONObject assignee = step.optJSONObject("assignee");
                        if (assignee != null) {
                            JSONObject user = assignee.optJSONObject("user");
                            if (user != null) {
                                String uid = user.optString("id");
                                if (TextUtils.equals(uid, MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                                    String type = step.optString("type");
                                    return TextUtils.equals(type, "STEP_TYPE_DOCUSIGN_CC");
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares against board type constants; an absent board type comes back as an empty string
     * and matches neither.
     */
    public boolean isWorkflowBoard() {
        return "BOARD_TYPE_WORKFLOW".equals(getBoardType());
    }

    public boolean isWorkflowTemplateFolder() {
        return "BOARD_TYPE_WORKFLOW_TEMPLATE_FOLDER".equals(getBoardType());
    }

    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    /**
     * The archived and deleted flags come from the request board, not from this notification's own
     * stored keys as isHidden does.
     */
    public boolean isBoardArchived() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_archived", false);
        }
        return false;
    }

    public boolean isBoardDeleted() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_deleted", false);
        }
        return false;
    }
}
