/*
 * Loads the boards shared between the current user and one contact and filters them before handing
 * them to the caller. attach must run first because it sets the service and contact that
 * fetchUserBinders reads; until then both are null and a fetch fails with a NullPointerException.
 * clear does nothing.
 */
package com.belrazo.binder.model.interactor;

import app.util.BinderUtil;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MemberProfileInteractorImpl implements BinderLoader {
    private static final String TAG = "MemberProfileInteractorImpl";

    private BinderService binderService;
    protected User2 contact;

    /**
     * Sends a RETRIEVE_SHARED_BOARDS request with a fresh random request id, the current user as
     * the object id and the contact's user id as a parameter; the answer arrives asynchronously.
     */
    @Override
    public void fetchUserBinders(final Callback<List<UserBinder>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderService.getUserId());
        request.addParam("user_id", contact.getUserId());
        Log.d(TAG, "fetchSharedBinders(), request={}", request);
        binderService.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                Log.d(TAG, "fetchSharedBinders(), response={}", response);
                // Inside this callback the response status decides the outcome. SUCCESS builds the
                // list and reports it through onSuccess, and any other status goes to onError3
                // with the response's error code and message.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData responseData = response.getData();
                    List<UserBinder> userBinders = new ArrayList<>();
                    List<ResponseData> items = responseData.getList("boards");
                    // A response with no boards list gives an empty list.
                    if (items != null) {
                        for (ResponseData item : items) {
                            String id = item.getString("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderService.getUserId());
                            // Each board is built from its id alone and is dropped if it is
                            // hidden, restricted, ACD or SR; the remaining boards keep the order
                            // of the response.
                            if (!BinderUtil.isHiddenBinder(binder) && !BinderUtil.isRestrictedBinder(binder)) {
                                if ((!binder.isAcd()) && (!binder.isSr())) {
                                    userBinders.add(binder);
                                }
                            }
                        }
                    }
                    // A null callback is allowed, in which case the list is built but nobody is
                    // told.
                    if (callback != null) {
                        callback.onSuccess(userBinders);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void attach(BinderService service, User2 contact) {
        this.binderService = service;
        this.contact = contact;
    }

    @Override
    public void clear() {

    }

}
