/*
 * Turns each BinderService request response into exactly one call on an
 * EntityBase.PropertyListener, tagged with the request's scid. The branch depends on the response
 * status: success delivers one string read from the properties child under the configured key,
 * pending delivers the transferred and total byte counts, and any other status delivers the error
 * code and message.
 */
package com.belrazo.binder.model;

import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.EntityBase;
import rpc.BinderService;

public class FileTransferCallbackAdapter implements BinderService.RequestCallback {

    private final String propertyKey;

    private final EntityBase.PropertyListener callback;

    public FileTransferCallbackAdapter(String propertyKey, EntityBase.PropertyListener callback) {
        this.propertyKey = propertyKey;
        this.callback = callback;
    }

    @Override
    public void onError(ApiResponse response, String scid) {
        ApiResponse.ResponseStatus status = response.getStatus();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            String value = null;
            ResponseData data = response.getData();
            if (data != null) {
                // value stays null when the data or its properties child is absent, and the
                // listener is still called with that null.
                ResponseData props = data.getChild("properties");
                if (props != null) {
                    value = props.getString(propertyKey);
                }
            }
            if (callback != null) {
                callback.onStringProperty(scid, value);
            }

        } else if (status == ApiResponse.ResponseStatus.PENDING) {
            // Both counts default to 0 when the response carries no data.
            long value = 0;
            long total = 0;
            ResponseData data = response.getData();
            if (data != null) {
                total = data.getLong("total_bytes");
                value = data.getLong("bytes");
            }
            if (callback != null) {
                callback.onLongProperty(scid, value, total);
            }
        } else {
            // this is an error case
            if (callback != null) {
                callback.onIntProperty(scid, response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

}
