package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;

/**
 * A Binder transaction backed by a user Binder.
 */
public final class UserBinderTransaction extends BinderTransaction {
    /**
     * Per-instance log tag. Warnings from getValues and submitStep are written under the simple
     * class name.
     */
    private final String TAG = UserBinderTransaction.class.getSimpleName();
    /**
     * Keys left out of getValues output. They are compared without regard to case, so "ID" and
     * "Amount_Color" are also skipped.
     */
    private static final String[] IGNORED_KEYS = {"id", "amount_color"};
    private final UserBinder binder;
    /**
     * Filled once by getValues. It stays null after a parse failure, so every later call tries to
     * parse again.
     */
    private String[] cachedValues;

    /**
     * Creates a user Binder transaction instance.
     *
     * @param id        The ID passed to the base transaction.
     * @param objectId  The object ID passed to the base transaction.
     * @param binder    The UserBinder that represents this transaction.
     */
    private UserBinderTransaction(String id, String objectId, UserBinder binder) {
        super(id, objectId);
        this.binder  = binder;
    }

    /**
     * Creates a user binder transaction instance.
     *
     * @param binder    The user Binder that represents this transaction.
     * @param objectId  The object ID of this transaction.
     * @return  A UserBinderTransaction instance.
     */
    static UserBinderTransaction create(UserBinder binder, String objectId) {
        // The base transaction ID is the binder's inner board ID. submitStep later sends this ID
        // as the binder ID.
        return new UserBinderTransaction(binder.getInnerBoardId(), objectId, binder);
    }

    /**
     * Retrieves all the list values in JSON format.
     *
     * @return  An array of values or <code>null</code> if the list view could not be parsed.
     */
    public String[] getValues() {
        // Parsed only on the first successful call. Later changes to the list view are not seen
        // once the array is cached.
        if (cachedValues == null) {
            try {
                List<String> list = new LinkedList<>();
                // The list view must be a JSON array of objects. Any other shape, or a null view,
                // throws and ends up in the catch below.
                JSONArray array = new JSONArray(getListView());
                for (int i = 0, len = array.length(); i < len; i++) {
                    JSONObject jo = array.getJSONObject(i);
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        boolean check = true;
                        for (String ignoredKey : IGNORED_KEYS) {
                            if (ignoredKey.equalsIgnoreCase(key)) {
                                check = false;
                                break;
                            }
                        }
                        if (check) {
                            // Values from every row are flattened into one array, each turned into
                            // a string. For example, [{"id":1,"name":"a","qty":5}] gives "a" and
                            // "5".
                            list.add(jo.get(key).toString());
                        }
                    }
                }
                // An empty JSON array gives an empty result array, not null.
                cachedValues = list.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(TAG, "Malformed listview, {}", getListView());
            }
        }
        return cachedValues;
    }

    public int getMemberCount() {
        return binder.getFeedUnreadCount();
    }

    /**
     * Retrieves the Binder that represents this transaction.
     *
     * @return  A UserBinder.
     */
    public UserBinder getBinder() {
        return binder;
    }

    public boolean isOverdue() {
        // Equal times count as overdue, because the comparison uses <=.
        return binder.getAccessedTime() <= this.getCreatedTime();
    }

    /**
     * Submits a workflow step.
     *
     * @param step      A BinderTransaction.Step.
     * @param callback  Callback for this asynchronous operation.
     */
    public void submitStep(Step step, final Callback<Void> callback) {
        // Only the first primary action is submitted. Any later primary actions are ignored.
        String buttonId = null;
        for (StepAction action : step.getActions()) {
            if (action.primary) {
                buttonId = action.id;
                break;
            }
        }

        // No primary action, or a primary action with an empty ID, ends with error code -1. No
        // request is sent.
        if (TextUtils.isEmpty(buttonId)) {
            Log.w(TAG, "Malformed step, {}" + step);
            if (callback != null) {
                callback.onError3(-1, "Empty button ID");
            }
            return;
        }

        ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        // The binder ID field carries this transaction's ID, which is the inner board ID set in
        // create.
        request.setBinderId(id);
        request.putParam("step_id", step.getId());
        request.putParam("btn_id", buttonId);
        String data = stepData.remove(step.getSequence());
        if (data != null) {
            request.putParam("custom_data", data);
        }

        Log.d(TAG, "submit step, req={}", request);
        client.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d(TAG, "submit step, resp={}", response);
                // This single callback handles both outcomes. The response status decides between
                // onSuccess and onError3.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public final String getCustomFolderNameOrDefault() {
        return binder.getBoardId();
    }

    /**
     * Returns a hash code value for this user Binder transaction object.
     */
    @Override
    public int hashCode() {
        // Adds the board ID to the base hash, matching the extra check in equals.
        return Objects.hash(super.hashCode(), binder.getBoardId());
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the exact same class, equal base fields and the same board ID.
        if (this == o) return true;

        if (o == null
            || UserBinderTransaction.class != o.getClass()
            || !super.equals(o)) {
            return false;
        }

        UserBinderTransaction that = (UserBinderTransaction) o;
        return this.binder.getBoardId().equals(that.binder.getBoardId());
    }

    @Override
    public int getViewType() {
        return 300;
    }

    /** Data kept on a step, by step sequence, until its request is sent. */
    private final Map<Long, String> stepData = new HashMap<>();

    /**
     * Keeps data on the step; null clears it.
     */
    public void setStepData(Step step, String data) {
        if (data == null) {
            stepData.remove(step.getSequence());
        } else {
            stepData.put(step.getSequence(), data);
        }
    }
}
