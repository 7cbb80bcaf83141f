/*
 * Declares the asynchronous account operations: linking with an access token, requesting and
 * verifying codes by email or phone, looking up orgs, resetting passwords, reading a password rule
 * and deleting the account. Implementations supply only the abstract methods. Each default method
 * passes its arguments unchanged to one of them, so any behaviour change belongs in the target
 * method. Results come back as Void, a BizGroupMember, a list of strings or the raw ResponseData,
 * depending on the operation.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;

import java.util.List;

import apimodel.ResponseData;

/**
 * The account's sign-in, verification-code and password operations. Every operation reports
 * through the callback passed to it. Where callers use several names for one operation, the other
 * names hand on to the first.
 */
public interface TermsInteractor {
    /**
     * In TermsInteractorImpl a successful link goes first to the terms listener, when one is set,
     * with this callback as its value; errors go straight to the callback.
     */
    void linkWithAccessToken(String accessToken, Callback<Void> callback);

    /**
     * qrToken and mode are sent as they are, and the email travels under the "email" key.
     */
    void requestVerificationCodeByEmail(String domain, String orgId, String email, String qrToken, int mode, Callback<Void> callback);

    /**
     * Same request as the email variant, with the number under the "phone_number" key.
     */
    void requestVerificationCodeByPhone(String domain, String orgId, String phone, String qrToken, int mode, Callback<Void> callback);

    default void requestEmailVerificationCode(String domain, String orgId, String email, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCodeByEmail(domain, orgId, email, qrToken, mode, callback);
    }

    default void sendEmailVerificationCode(String domain, String orgId, String email, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCodeByEmail(domain, orgId, email, qrToken, mode, callback);
    }

    default void requestPhoneVerificationCode(String domain, String orgId, String phone, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCodeByPhone(domain, orgId, phone, qrToken, mode, callback);
    }

    default void sendPhoneVerificationCode(String domain, String orgId, String phone, String qrToken, int mode, Callback<Void> callback) {
        requestVerificationCodeByPhone(domain, orgId, phone, qrToken, mode, callback);
    }

    /**
     * Sends both email and phone, with no org id, qr token or mode.
     */
    void fetchGlobalVerificationCode(String domain, String email, String phone, Callback<Void> callback);

    /**
     * Success can deliver a null member when the response carries no user id.
     */
    void verifyCodeByEmail(String domain, String orgId, String email, String code, Callback<BizGroupMember> callback);

    void verifyCodeByPhone(String domain, String orgId, String phone, String code, Callback<BizGroupMember> callback);

    /**
     * The list is the response's "orgs" entry, or null when the response has no data.
     */
    void lookUpOrgsByEmailOrPhoneNumber(String domain, String email, String phone, String code, String appId, Callback<List<String>> callback);

    /**
     * Resets with a token; resetPasswordVerified resets with a verification code instead.
     */
    void resetPassword(String domain, String token, String password, Callback<Void> callback);

    /**
     * isPhoneNumber decides whether account is sent as the phone number or as the email.
     */
    void resetPasswordVerified(String domain, String account, boolean isPhoneNumber, String verificationCode, String password, Callback<Void> callback);

    /**
     * Hands back the response data unconverted.
     */
    void getPasswordRule(String ruleId, Callback<ResponseData> callback);

    default void fetchPasswordRule(String ruleId, Callback<ResponseData> callback) {
        getPasswordRule(ruleId, callback);
    }

    /**
     * Deletes the signed-in user's account once the verification code sent to the email or phone
     * number is confirmed.
     */
    void deleteAccount(String email, String phoneNumber, String verificationCode, Callback<Void> callback);
}
