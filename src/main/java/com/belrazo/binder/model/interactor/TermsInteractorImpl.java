/*
 * Each operation builds a request with newRequest, adds its parameters and passes it to send,
 * which starts an asynchronous SDK call. send turns each response into onSuccess or onError3 on a
 * ResponseData callback. An adapter then shapes that for the caller: voidCallback drops the data,
 * verifyCode builds a member, the org lookup takes a string list, and getPasswordRule passes the
 * data through untouched. A null caller callback is allowed on every path; the request is still
 * sent.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

/**
 * Sends the account's sign-in, verification-code and password requests to the SDK. A successful
 * sign-in is handed to the terms listener given at construction, with the caller's callback, so
 * that the terms are replaced before the caller hears of it.
 */
public class TermsInteractorImpl implements TermsInteractor {
    private static final String TAG = "TermsInteractorImpl";

    private final BinderService sdk;
    /**
     * On link success this listener receives the caller's callback, possibly null, as its value,
     * and must call it itself; when the listener is null the caller gets onSuccess(null) directly.
     */
    private final Callback<Callback<Void>> termsListener;

    public TermsInteractorImpl(Callback<Callback<Void>> termsListener) {
        // The SDK is fetched once, so every request from this instance goes to that service.
        this.sdk = SdkManager.getSdk();
        this.termsListener = termsListener;
    }

    @Override
    public void linkWithAccessToken(String accessToken, final Callback<Void> callback) {
        ApiRequest req = newRequest("LINK_WITH_ACCESS_TOKEN");
        req.addParam("access_token", accessToken);
        send(req, new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                // With a listener set, the caller's callback is not called here.
                if (termsListener != null) {
                    termsListener.onSuccess(callback);
                } else if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            // Link errors skip the terms listener and reach the caller directly.
            @Override
            public void onError3(int code, String message) {
                if (callback != null) {
                    callback.onError3(code, message);
                }
            }
        });
    }

    @Override
    public void requestVerificationCodeByEmail(String domain, String orgId, String email, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCode(domain, orgId, "email", email, qrToken, mode, callback);
    }

    @Override
    public void requestVerificationCodeByPhone(String domain, String orgId, String phone, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCode(domain, orgId, "phone_number", phone, qrToken, mode, callback);
    }

    /**
     * Shared by the email and phone variants; key picks the parameter name that carries the
     * account, so the request holds one of the two, never both.
     */
    private void requestVerificationCode(String domain, String orgId, String key, String account, String qrToken, int mode, Callback<Void> callback) {
        ApiRequest req = newRequest("REQUEST_VERIFICATION_CODE");
        req.addParam("domain", domain);
        req.addParam("org_id", orgId);
        req.addParam(key, account);
        req.addParam("qr_token", qrToken);
        req.addParam("mode", mode);
        send(req, voidCallback(callback));
    }

    @Override
    public void fetchGlobalVerificationCode(String domain, String email, String phone, Callback<Void> callback) {
        ApiRequest req = newRequest("REQUEST_GLOBAL_VERIFICATION_CODE");
        req.addParam("domain", domain);
        req.addParam("email", email);
        req.addParam("phone_number", phone);
        send(req, voidCallback(callback));
    }

    @Override
    public void verifyCodeByEmail(String domain, String orgId, String email, String code, Callback<BizGroupMember> callback) {
        verifyCode(domain, orgId, "email", email, code, callback);
    }

    @Override
    public void verifyCodeByPhone(String domain, String orgId, String phone, String code, Callback<BizGroupMember> callback) {
        verifyCode(domain, orgId, "phone_number", phone, code, callback);
    }

    private void verifyCode(String domain, String orgId, String key, String account, String code, final Callback<BizGroupMember> callback) {
        ApiRequest req = newRequest("VERIFY_VERIFICATION_CODE");
        req.addParam("domain", domain);
        req.addParam("org_id", orgId);
        req.addParam(key, account);
        req.addParam("verification_code", code);
        send(req, new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                // The member stays null unless the response has a user id; org_id is read without
                // a check, so it may be null.
                BizGroupMember member = null;
                if (data != null && data.getString("user_id") != null) {
                    member = new BizGroupMember(data.getString("org_id"), data.getString("user_id"));
                }
                if (callback != null) {
                    callback.onSuccess(member);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    @Override
    public void lookUpOrgsByEmailOrPhoneNumber(String domain, String email, String phone, String code, String appId, final Callback<List<String>> callback) {
        ApiRequest req = newRequest("LOOKUP_ORGS");
        req.addParam("domain", domain);
        req.addParam("email", email);
        req.addParam("phone_number", phone);
        req.addParam("verification_code", code);
        req.addParam("app_id", appId);
        send(req, new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                if (callback != null) {
                    // A missing response yields null, not an empty list.
                    callback.onSuccess(data == null ? null : data.getStringList("orgs"));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    @Override
    public void resetPassword(String domain, String token, String password, Callback<Void> callback) {
        ApiRequest req = newRequest("RESET_PASSWORD");
        req.addParam("domain", domain);
        req.addParam("token", token);
        req.addParam("password", password);
        send(req, voidCallback(callback));
    }

    @Override
    public void resetPasswordVerified(String domain, String account, boolean isPhoneNumber, String verificationCode, String password, Callback<Void> callback) {
        ApiRequest req = newRequest("RESET_PASSWORD_WITH_VERIFICATION_CODE");
        req.addParam("domain", domain);
        // For example, isPhoneNumber true sends account under "phone_number"; false sends it under
        // "email".
        req.addParam(isPhoneNumber ? "phone_number" : "email", account);
        req.addParam("verification_code", verificationCode);
        req.addParam("password", password);
        send(req, voidCallback(callback));
    }

    @Override
    public void getPasswordRule(String ruleId, Callback<ResponseData> callback) {
        ApiRequest req = newRequest("GET_PASSWORD_RULE");
        req.addParam("rule_id", ruleId);
        // Passed straight to send, which already handles a null callback.
        send(req, callback);
    }

    private static ApiRequest newRequest(String type) {
        ApiRequest req = new ApiRequest(type);
        // Each request gets a fresh random UUID as its id, so no two calls share one.
        req.setRequestId(UUID.randomUUID().toString());
        return req;
    }

    /**
     * Turns any successful response into onSuccess(null) and passes failures on with their code
     * and message.
     */
    private static Callback<ResponseData> voidCallback(final Callback<Void> callback) {
        return new Callback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        };
    }

    /** Sends the request; success hands on its data, failure its code and message. */
    private void send(final ApiRequest req, final Callback<ResponseData> callback) {
        Log.i(TAG, "send(), req={}", req);
        sdk.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                // Logged before the null check, so even responses nobody listens for are recorded.
                Log.i(TAG, "{}, response={}", req.getType(), response);
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onSuccess(response.getData());
                } else {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void deleteAccount(String email, String phoneNumber, String verificationCode, Callback<Void> callback) {
        // Unlike the other requests, no domain is sent here.
        ApiRequest req = newRequest("DELETE_USER");
        req.addParam("email", email);
        req.addParam("phone_number", phoneNumber);
        req.addParam("verification_code", verificationCode);
        send(req, voidCallback(callback));
    }
}
