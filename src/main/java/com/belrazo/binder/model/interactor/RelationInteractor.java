/*
 * Declares asynchronous user-relation operations, each reporting through a Callback typed by its
 * result: a UserRelation from the create calls, a String from confirmRelation and nothing from
 * inviteInternal. init takes the service and a RelationListener, which declares no methods;
 * release ends use, and the default cleanup routes to it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserRelation;

import rpc.BinderService;

public interface RelationInteractor {
    void createRelation(String userId, String email, String phoneNumber, String firstName, String lastName, String displayName, String title, String message, boolean notify, Callback<UserRelation> callback);

    void createRelationByEmail(String userId, String email, String phoneNumber, String firstName, String lastName, String displayName, String title, Callback<UserRelation> callback);

    void confirmRelation(UserRelation userRelation, boolean notify, Callback<String> callback);

    void createRelationAndSend(String email, String phoneNumber, Callback<UserRelation> callback);

    void init(BinderService binderService, RelationListener relationListener);

    void release();

    /** The teardown name the presenters call; hands on to release(). */
    default void cleanup() {
        release();
    }

    void inviteInternal(String relationId, String email, String phoneNumber, String firstName, String lastName, String title, boolean notify, Callback<Void> callback);

    interface RelationListener {}
}
