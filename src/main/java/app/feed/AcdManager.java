/*
 * Keeps the current user's list of ACD boards up to date and sends the request that leaves a
 * message for an ACD routing channel. BaseListManager feeds server data in two ways: a full list
 * goes through parseEntities, and incremental changes go through classifyChanges, which edits the
 * inherited items collection. leaveMessage is a separate one-shot asynchronous call that reports
 * back through a Callback.
 */
package app.feed;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public final class AcdManager extends BaseListManager<UserBinder> {
    /**
     * Kept alongside the base class's copy so leaveMessage can start requests directly.
     */
    private BinderService client;

    public AcdManager(BinderService client) {
        super(client, client.getUserId(), "acd_boards");
        this.client = client;
    }

    @Override
    protected Collection<UserBinder> parseEntities(Collection<ResponseData> values) {
        String binderId;
        Collection<UserBinder> acdBinders = new ArrayList<>();
        for (ResponseData value : values) {
            binderId = value.getString("id");
            UserBinder acdBinder = new UserBinder(super.binderId, binderId);
            acdBinders.add(acdBinder);
        }
        return acdBinders;
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> changes,
                                   Collection<UserBinder> added,
                                   Collection<UserBinder> updated,
                                   Collection<UserBinder> removed) {
        for (ResponseData change : changes) {
            String binderId = change.getString("id");
            UserBinder acdBinder = new UserBinder(super.binderId, binderId);
            String operation = change.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(acdBinder)) {
                    updated.add(acdBinder);
                } else {
                    items.add(acdBinder);
                    added.add(acdBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // The iterator is used so matches can be removed during the scan. Every equal
                // element is removed, so duplicates all go, and each removed stored instance is
                // reported.
                for (Iterator<UserBinder> iter = items.iterator(); iter.hasNext(); ) {
                    UserBinder acdBinder2 = iter.next();
                    if (acdBinder.equals(acdBinder2)) {
                        iter.remove();
                        removed.add(acdBinder2);
                    }
                }
            }
        }
    }

    public void leaveMessage(String boardId, long todoSeq, long routingChannel,
                             Callback<ApiResponse> callback) {
        ApiRequest req = new ApiRequest("ACD_SR_LEAVE_MESSAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("temp_board_id", boardId);
        req.put("todo_sequence", todoSeq);
        req.put("routing_channel", routingChannel);
        Log.i("ACDManager", "leaveMessage req={}", req);
        client.startRequestAsync(req, (response, error) -> {
            Log.i("ACDManager", "leaveMessage response={}", response);
            // The outcome depends only on response.isSuccess(). On success the whole response is
            // passed on; otherwise its code and message go to onError3.
            if (response.isSuccess()) {
                callback.onSuccess(response);
            } else {
                callback.onError3(response.getCode(), response.getMessage());
            }
        });
    }
}
