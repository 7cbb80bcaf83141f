/*
 * Manages the "pins" collection of one binder. Each entry's id becomes a Feed, and add, update and
 * delete operations from subscription updates are applied to the shared item cache. It also sends
 * create and delete pin requests, whose outcome goes to an optional callback.
 */
package app.feed;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

public class PinManager extends BaseListManager<Feed> {
    private static final String TAG = PinManager.class.getSimpleName();

    /**
     * Copies of the constructor arguments, used by the pin requests and for building Feed objects.
     */
    private BinderService client;
    private String binderId;

    public PinManager(BinderService connection, String binderId) {
        super(connection, binderId, "pins");
        this.client = connection;
        this.binderId = binderId;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected Collection<Feed> parseEntities(Collection<ResponseData> dataList) {
        Collection<Feed> pins = new ArrayList<>();
        for (ResponseData data : dataList) {
            String id =  data.getString("id");
            Feed pin = new Feed(this.binderId, id);
            pins.add(pin);
        }
        return pins;
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> dataList, Collection<Feed> added, Collection<Feed> updated, Collection<Feed> deleted) {
        for (ResponseData data : dataList) {
            String id = data.getString("id");
            Feed pin = new Feed(this.binderId, id);
            String ops = data.getString("operation");
            if ("ADD".equals(ops) || "UPDATE".equals(ops)) {
                if (this.items.contains(pin)) {
                    updated.add(pin);
                } else {
                    this.items.add(pin);
                    added.add(pin);
                }
            } else if ("DELETE".equals(ops)) {
                // The iterator's remove lets entries be dropped while walking items, and every
                // equal entry is removed, not just the first.
                Iterator<Feed> iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    Feed item = iterator.next();
                    if (pin.equals(item)) {
                        iterator.remove();
                        deleted.add(item);
                    }
                }
            }
        }
    }

    /**
     * type and messageId are sent as base_object_type and base_object. The callback may be null;
     * on SUCCESS it receives null, otherwise the error code and message. The pin cache is not
     * changed here; it changes only when a subscription update reports the pin.
     */
    public void createPin(String type, String messageId, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderId);
        req.addArgument("base_object_type", type);
        req.addArgument("base_object", messageId);
        Log.d(TAG, "createPin(), req={}", req);
        this.client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String content) {
                Log.d(PinManager.TAG, "createPin(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Same request shape and callback handling as createPin, with the DELETE_PIN action.
     */
    public void deletePin(String type, String messageId, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderId);
        req.addArgument("base_object_type", type);
        req.addArgument("base_object", messageId);
        Log.d(TAG, "deletePin(), req={}", req);
        this.client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String content) {
                Log.d(PinManager.TAG, "deletePin(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }
}
