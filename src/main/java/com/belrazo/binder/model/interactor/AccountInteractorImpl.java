/*
 * Implements account operations on top of the SDK from SdkManager: each method builds an
 * ApiRequest with a command name, a fresh random request id and its parameters, then sends it. The
 * RSVP updates and deleteAccount send asynchronously and hand the outcome to the caller's
 * Callback. listAccounts sends with no callback and parses the returned response in place. Both
 * find methods call listAccounts and scan its result, so each lookup costs one LIST_ACCOUNT
 * request, since nothing is cached between calls.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rpc.BinderService;

public class AccountInteractorImpl implements AccountInteractor {

    /**
     * Builds the same UPDATE_RSVP_STATUS_BY_ACCOUNT request as updateRsvpStatus; only the source
     * of board_id differs, here the Chat2's object id. binder must not be null, as its id is read
     * without a check.
     */
    @Override
    public void updateRsvpForBinder(String accountId, Chat2 binder, int status,
                                    final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("is_aosm", Boolean.TRUE);
        // TextUtils.isEmpty is true for null and for an empty string, so in either case account_id
        // is left out and the request carries only is_aosm, board_id and rsvp_status.
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        request.addParam("board_id", binder.getObjectId());
        request.addParam("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + request);

        SdkManager.getSdk().startRequestAsync(request, new BinderService.RequestCallback() {
            // This one override receives every outcome: isSuccess() chooses onSuccess(null) or
            // onError3 with the server's error code and message. With a null callback the result
            // is only logged.
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    private static String TAG = "AccountListInteractor";

    @Override
    public Account findAccountByName(String name) {
        // A null or empty name returns null without any request. Otherwise the first account whose
        // email equals name wins, and null means either no match or a failed list.
        if (!TextUtils.isEmpty(name)) {
            List<Account> list = listAccounts();
            for (Account account : list) {
                if (TextUtils.equals(name, account.getEmail())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public Account findAccountById(String id) {
        // Same scan as findAccountByName, matched on the object id instead of the email.
        if (!TextUtils.isEmpty(id)) {
            List<Account> list = listAccounts();
            for (Account account : list) {
                if (TextUtils.equals(id, account.getObjectId())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public void deleteAccount(Account obj, final Callback<Void> callback) {
        Log.d(TAG, "deleteAccount: ");
        // A null account ends here after a warning, before any request, and the callback is never
        // called, so a caller waiting on it gets no answer.
        if (null == obj) {
            Log.w(TAG, "deleteAccount: invalid account!");
            return;
        }
        final ApiRequest request = new ApiRequest("DELETE_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("account_id", obj.getObjectId());
        SdkManager.getSdk().startRequestAsync(request, new BinderService.RequestCallback() {
            // Success and failure both arrive here, split by isSuccess() as in the RSVP updates.
            @Override
            public void onError(ApiResponse response, String reqId) {
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateRsvpStatus(String accountId, UserBinder roster, int status, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        // roster must not be null; its board id fills board_id.
        request.addParam("board_id", roster.getBoardId());
        request.addParam("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + request);

        SdkManager.getSdk().startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String reqId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public List<Account> listAccounts() {
        Log.v(TAG, "retrieve: ");
        // Returned even when nothing is added, so the result is empty, never null, on a failed
        // request, missing data or a missing accounts list.
        List<Account> list = new ArrayList<Account>(2);

        final ApiRequest request = new ApiRequest("LIST_ACCOUNT");

        request.setRequestId(UUID.randomUUID().toString());
        // Without a callback the response is returned directly.
        ApiResponse response = SdkManager.getSdk().startRequestAsync(
                request, null);
        if (null != response && response.isSuccess()) {
            ResponseData objI = response.getData();
            if (null != objI) {
                List<ResponseData> accounts = objI.getList("accounts");
                if (null != accounts) {
                    for (ResponseData item : accounts) {
                        String id = item.getString("id");
                        // Only the id is read from each item; the Account gets nothing else from
                        // the response here.
                        Account account = new Account(id);
                        list.add(account);
                    }
                }
            }
        }
        return list;
    }
}
