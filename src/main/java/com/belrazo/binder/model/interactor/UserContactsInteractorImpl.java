/*
 * Answers member lookups against the signed-in user's own profile and a contacts map, and sends
 * ADD_CONTACT requests through a BinderService. attach must run before any other call, because the
 * client and listener are set there and findMember, loadMembers and unsubscribe all use the
 * client. cleanup releases the subscription id through setSessionToken when one is held.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

public class UserContactsInteractorImpl implements BinderAgentInteractor {
    private static final String TAG = UserContactsInteractorImpl.class.getSimpleName();
    /**
     * Lookups lock on this map while they walk its values, so any code that changes the map has to
     * hold the same lock.
     */
    private final Map<String, ResourceEntry> contacts = new HashMap();
    private BinderAgentListener listener;
    private String subscriptionId;
    private BinderService client;

    /**
     * Does nothing when no id is held; otherwise it passes the id on and clears it, so calling
     * cleanup twice sends nothing the second time.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.setSessionToken(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void attach(BinderService client, BinderAgentListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }


    @Override
    public User2 findMember(String userId) {
        if (TextUtils.isEmpty(userId))
            return null;

        // The signed-in user is answered from MyProfileInteractorImpl settings without searching
        // contacts.
        if (Objects.equals(client.getUserId(), userId)) { // myself
            return MyProfileInteractorImpl.getInstance().getSettings();
        }

        synchronized (contacts) {
            for (ResourceEntry entry : contacts.values()) {
                // ResourceEntry is assigned to a User2 here, and the first entry whose user id
                // matches is returned.
                User2 user = entry;
                if (Objects.equals(user.getUserId(), userId))
                    return user;
            }
        }

        return null;
    }

    @Override
    public synchronized User2 lookupMember(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return null;

        User2 user = MyProfileInteractorImpl.getInstance().getSettings();
        if (user != null) {
            // A match on the mobile, work or extension number of the user's own profile wins
            // before any contact is checked.
            if (PhoneNumberUtils.compare(phoneNumber, user.getPhoneNumber()) ||
                    PhoneNumberUtils.compare(phoneNumber, user.getWorkPhoneNumber()) ||
                    PhoneNumberUtils.compare(phoneNumber, user.getExtensionPhoneNumber())) {
                return user;
            }
        }

        synchronized (contacts) {
            if (contacts != null) {
                for (ResourceEntry entry : contacts.values()) {
                    user = entry;
                    // PhoneNumberUtils.compare lets differently formatted forms of one number
                    // match, and the first contact that matches any of its three numbers is
                    // returned.
                    if (PhoneNumberUtils.compare(phoneNumber, user.getPhoneNumber()) ||
                            PhoneNumberUtils.compare(phoneNumber, user.getWorkPhoneNumber()) ||
                            PhoneNumberUtils.compare(phoneNumber, user.getExtensionPhoneNumber())) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void loadMembers(String userId, final Callback<ResourceEntry> callback) {
        // An empty userId only logs a warning and returns, so the callback is never called.
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        req.addParam("contact_user_id", userId);


        Log.d(TAG, "addContactWithUserId(), request={}", req);
        client.startRequestAsync(req, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse executeResponse, String error) {
                // The callback is called only on failure, with the response code and message; a
                // successful reply does not reach it.
                if (!executeResponse.isSuccess()) {
                    callback.onError(executeResponse.getCode(), executeResponse.getMessage());
                }
            }
        });
    }
}
