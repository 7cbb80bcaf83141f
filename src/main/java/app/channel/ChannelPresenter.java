/*
 * Drives the screen that opens or creates a chat channel with a contact, and reports results to an
 * attached ChannelView. initialize must run before any create or check call, since it builds both
 * interactors and registers the change listener that cleanup later removes. createChannel and
 * createChannelFromForm choose a path from the social type and from whether a relation already
 * exists. They either reuse a matching binder, or create or confirm a relation and then fetch the
 * binder by the id the server returns. Every asynchronous callback reads the shared view field
 * when it completes and skips the view if detachView has cleared it.
 */
package app.channel;

import app.ApplicationDelegate;
import app.binder.support.InteractorFactory;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import app.resources.StringRes;
import app.ui.Presenter;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import java.util.List;

public class ChannelPresenter implements Presenter<ChannelView, Void> {
    /**
     * Created in initialize and set to null by cleanup. Each path that uses it either checks for
     * null itself or relies on a caller that did.
     */
    private UserRelationInteractorImpl channelInteractor;
    /**
     * Created in initialize and never cleared. The member checks use it without a null check, so
     * they need initialize to have run first.
     */
    private BizGroupMemberInteractor memberInteractor;

    /**
     * Package-private so ChannelCreatedCallback can report errors. It is null while no view is
     * attached.
     */
    ChannelView view;

    /**
     * Registered with the binder manager in initialize and removed in cleanup, so the view hears
     * of channel changes only between those two calls.
     */
    AclManager.ChangeListener listener = new AclManager.ChangeListener() {
        @Override
        public void onChanged() {
            if (view != null) {
                view.onChannelUpdated();
            }
        }
    };

    /**
     * Runs on every attachView. It takes the value of the first profile tag whose key is
     * invitation_message, so a later tag with the same key is ignored.
     */
    void loadInvitationMessage() {
        List<Tag> tags = MyProfileInteractorImpl.getInstance().getTags();
        String msg = null;
        if (tags != null) {
            for (Tag tag : tags) {
                if ("invitation_message".equals(tag.getKey())) {
                    msg = tag.getValue();
                    break;
                }
            }
        }
        // Fall back to the built-in text when no custom invitation message is set.
        if (TextUtils.isEmpty(msg)) {
            msg = ApplicationDelegate.getStringById(StringRes.default_invitation_message);
        }
        if (view != null) {
            view.showInvitationMessage(msg);
        }
    }

    /**
     * When cleanup has already cleared the interactor, the request is skipped and the callback is
     * never called, so the view gets neither success nor error.
     */
    private void sendCreateChannelRequest(String email,
                                          String displayName,
                                          String firstName,
                                          String lastName,
                                          String phoneNumber,
                                          String accountId,
                                          int socialType,
                                          Callback<String> callback) {
        if (channelInteractor != null) {
            channelInteractor.createSocialChannel(email, displayName, firstName, lastName, phoneNumber, accountId, socialType, callback);
        }
    }

    /**
     * Creates a relation by email and then confirms it. Only after both steps succeed is the
     * welcome message sent and the binder fetched, with the id returned by confirmRelation used as
     * the binder id. A null relation from the first step ends the flow with no call to the view.
     * Callers must make sure channelInteractor is not null, because it is used here without a
     * check.
     */
    private void createChannelFromContact(String displayName,
                                          String firstName,
                                          String lastName,
                                          String email,
                                          String phoneNumber,
                                          String message) {
        channelInteractor.createRelationByEmail(displayName,
                firstName,
                lastName,
                email,
                "",
                phoneNumber,
                null,
                new Callback<UserRelation>() {
                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.onError(errorCode, errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess(UserRelation userRelation) {
                        if (userRelation == null) {
                            return;
                        }
                        channelInteractor.confirmRelation(userRelation, false, new Callback<String>() {
                            @Override
                            public void onError3(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.onError(errorCode, errorMsg);
                                }
                            }

                            @Override
                            public void onSuccess(String userRelationId) {
                                sendWelcomeMessage(userRelationId, message);
                                fetchUserBinder(userRelationId);
                            }

                        });
                    }
                });
    }

    /**
     * Fetches the binder for the given id and passes it to the view's onChannelOpened. Every
     * creation path ends here, using the id its creation callback returned.
     */
    final void fetchUserBinder(String binderId) {
        InteractorFactory.getInstance().getBinderInteractor().fetchBinder(binderId, new Callback<UserBinder>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (view != null) {
                    view.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                if (view != null) {
                    view.onChannelOpened(userBinder);
                }
            }
        });

    }

    /**
     * Confirms the relation and lets ChannelCreatedCallback send the welcome message and open the
     * binder. Once cleanup has run, it does nothing.
     */
    private void sendWelcomeThenOpen(UserRelation userRelation, String welcomeMessage) {
        if (channelInteractor == null) {
            return;
        }
        channelInteractor.confirmRelation(userRelation, false, new ChannelCreatedCallback(this, welcomeMessage));
    }

    /**
     * Returns the first binder, in list order, that is not inactive, has a channel type, belongs
     * to an active board member, has the requested social type and has the relation's user as its
     * primary member. A null list or no match gives null.
     */
    private UserBinder findMatchingBinder(List<UserBinder> socialBinders, int socialType, UserRelation relation) {
        if (socialBinders == null) {
            return null;
        }
        for (UserBinder binder : socialBinders) {
            // Inactive binders are skipped before any of the member checks run.
            if (binder.isInactive()) {
                continue;
            }
            // A binder with no primary member can never match, because the match compares the
            // owner's user id with the relation's user id.
            BoardUser owner = BinderUtil.getPrimaryMember(binder);
            if (owner != null && BinderUtil.hasChannelType(binder)
                    && binder.getBoardItem().isActiveBoardMember()
                    && binder.getSocialType() == socialType
                    && TextUtils.equals(owner.getUserId(), relation.getUserId())) {
                return binder;
            }
        }
        return null;
    }

    /**
     * Static so ChannelCreatedCallback can call it without an instance. When the sync manager has
     * welcome messages disabled, it only logs. Otherwise it binds a new feeds interactor to a
     * binder entity that carries just the id, then forwards the text. A null or empty message is
     * not sent, and the result is only logged, so callers never learn whether the message went
     * out.
     */
    static void sendWelcomeMessage(String binderId, String message) {
        if (CoreManager.getInstance().getUserManager().getSyncManager().isWelcomeMessageEnabled()) {
            BinderItemInteractor interactor = new BinderFeedsInteractor();
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(binderId);
            // The binder is set on the interactor before forwarding, because forwardTextMessage
            // takes no binder id of its own.
            interactor.addItemsListener(binder, null);
            interactor.addEventListener(MEPClientDelegate.getChatContentHandler());

            if (!TextUtils.isEmpty(message)) {
                Callback<Void> callback = new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", errorCode, message);

                    }

                    @Override
                    public void onSuccess(Void result) {
                        Log.i("ChannelContract", "forwardTextMessage: success");

                    }
                };
                interactor.forwardTextMessage(message, null, null, null, null, callback);
            }
        } else {
            Log.d("ChannelContract", "sendWelcomeMessage: welcome message disabled.");
        }
    }

    // Reuses an existing direct channel with the contact, otherwise creates one.
    private void createDirectChannel(String welcomeMessage, UserRelation userRelation) {
        Log.d("ChannelContract", "createDirectChannel: ");
        // The same fallback runs when the lookup returns null and when it fails. A lookup error
        // therefore leads to a create attempt instead of an error on the view.
        Runnable runWhenMissing = () -> sendWelcomeThenOpen(userRelation, welcomeMessage);

        CoreManager.getInstance().getSessionManager()
                .getBinderForContact(userRelation.getUserId(), 1,
                        new Callback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder userBinder) {
                                if (userBinder != null) {
                                    // An existing binder is opened directly without confirming the
                                    // relation again, but the welcome message is still sent to its
                                    // board id first.
                                    sendWelcomeMessage(userBinder.getBoardId(), welcomeMessage);
                                    if (view != null) {
                                        view.onChannelOpened(userBinder);
                                    }
                                } else {
                                    runWhenMissing.run();
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String errorMessage) {
                                runWhenMissing.run();
                            }
                        });
    }

    /**
     * Used for a non-zero social type. It searches the contact's related binders for a matching
     * channel and opens it. If none matches, it requests a new social channel from the relation's
     * details, passing the relation's user id as the account id, and opens the binder by the
     * returned id. No welcome message is sent on this path.
     */
    private void createSocialChannel(int socialType, UserRelation userRelation) {
        Log.d("ChannelContract", "createSocialChannel: ");
        CoreManager.getInstance().getSessionManager()
                .getRelatedBinders(userRelation.getUserId(), 6,
                        new Callback<List<UserBinder>>() {
                            @Override
                            public void onError3(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.onError(errorCode, errorMessage);
                                }
                            }

                            @Override
                            public void onSuccess(List<UserBinder> socialBinders) {
                                UserBinder relationBinder =
                                        findMatchingBinder(socialBinders, socialType, userRelation);
                                Log.d("ChannelContract", "createChannel(), relationBinder={}", relationBinder);
                                if (relationBinder == null) {
                                    sendCreateChannelRequest(
                                            userRelation.getEmail(),
                                            userRelation.getDisplayName(),
                                            userRelation.getFirstName(),
                                            userRelation.getLastName(),
                                            userRelation.getPhoneNumber(),
                                            userRelation.getUserId(),
                                            socialType,
                                            new Callback<String>() {
                                                @Override
                                                public void onError3(int errorCode, String errorMessage) {
                                                    if (view != null) {
                                                        view.onError(errorCode, errorMessage);
                                                    }
                                                }

                                                @Override
                                                public void onSuccess(String userRelationId) {
                                                    // The id returned by createSocialChannel is used
                                                    // directly as the binder id to fetch.
                                                    fetchUserBinder(userRelationId);
                                                }
                                            });
                                } else {
                                    if (view != null) {
                                        view.onChannelOpened(relationBinder);
                                    }
                                }
                            }
                        });
    }


    @Override
    public void detachView() {
        view = null;
    }

    /**
     * With a known relation, type 0 reuses or creates a direct channel and any other type a social
     * one. With no relation, a social channel request is sent from the user's own fields whatever
     * the type. The welcome message is used only on the direct path. For example, a user with a
     * relation and type 0 ends in createDirectChannel, while the same user with type 2 ends in
     * createSocialChannel.
     */
    public void createChannel(User2 userObject, int socialType, String welcomeMessage) {
        Log.d("ChannelContract", "createChannel(), userObject={}, type={}", userObject, socialType);
        UserRelation userRelation = CoreManager.getInstance().getSyncStatus().findRelation(userObject.getUserId());
        Log.d("ChannelContract", "createChannel(),userRelation={}", userRelation);
        if (userRelation != null) {
            if (socialType == 0) {
                createDirectChannel(welcomeMessage, userRelation);
            } else {
                createSocialChannel(socialType, userRelation);
            }
        } else {
            sendCreateChannelRequest(
                    userObject.getEmail(),
                    userObject.getDisplayName(),
                    userObject.getFirstName(),
                    userObject.getLastName(),
                    userObject.getPhoneNumber(),
                    userObject.getUserId(),
                    socialType,
                    new Callback<String>() {
                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.onError(errorCode, errorMessage);
                            }
                        }

                        @Override
                        public void onSuccess(String userRelationId) {
                            // As on the social path, the returned id is fetched as a binder id and
                            // no welcome message is sent.
                            fetchUserBinder(userRelationId);
                        }
                    });
        }
    }

    @Override
    public void initialize(Void ignored) {
        channelInteractor = new UserRelationInteractorImpl();
        memberInteractor = new BizGroupInteractorImpl();
        channelInteractor.init(SdkManager.getSdk(), null);
        CoreManager.getInstance().getBinderManager().addListener(listener);

    }

    /**
     * Looks the phone number up as a group member. A failure and a null result both reach the view
     * as onMemberChecked(null), so the view cannot tell them apart.
     */
    public void checkPhoneRegistered(String phoneNumber) {
        memberInteractor.findGroupMember(phoneNumber, new Callback<BizGroupMember>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.d("ChannelContract", "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onMemberChecked(null);
                }
            }

            @Override
            public void onSuccess(final BizGroupMember bizGroupMember) {
                Log.i("ChannelContract", "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", bizGroupMember);
                if (view != null) {
                    view.onMemberChecked(bizGroupMember);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        if (channelInteractor != null) {
            channelInteractor.cleanup();
            channelInteractor = null;
        }
        CoreManager.getInstance().getBinderManager().removeListener(listener);
    }

    @Override
    public void attachView(ChannelView view) {
        this.view = view;
        loadInvitationMessage();
    }


    /**
     * Reports the same way as checkPhoneRegistered, but looks the value up with getGroupMember
     * instead of findGroupMember.
     */
    public void checkEmailRegistered(String emailOrPhone) {
        memberInteractor.getGroupMember(emailOrPhone, new Callback<BizGroupMember>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.d("ChannelContract", "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onMemberChecked(null);
                }
            }

            @Override
            public void onSuccess(final BizGroupMember bizGroupMember) {
                Log.i("ChannelContract", "checkEmailRegistered() onCompleted, bizGroupMember={}", bizGroupMember);
                if (view != null) {
                    view.onMemberChecked(bizGroupMember);
                }
            }
        });
    }

    /**
     * Type 0 creates and confirms a relation by email and sends the welcome message. Any other
     * type requests a social channel with no account id and sends no welcome message. Either way
     * the result is opened through fetchUserBinder.
     */
    public void createChannelFromForm(String displayName, String firstName, String lastName, String email, String phoneNumber, int socialType, String welcomeMessage) {
        Log.d("ChannelContract", "createChannel(). firstName={}, lastName={}, type={}, msg={}", firstName, lastName, socialType, welcomeMessage);
        if (socialType == 0) {
            // Checked here because createChannelFromContact uses the interactor without a null
            // check.
            if (channelInteractor == null) {
                return;
            }
            createChannelFromContact(displayName, firstName, lastName, email, phoneNumber, welcomeMessage);
        } else {
            sendCreateChannelRequest(email, displayName, firstName, lastName,
                    phoneNumber, null, socialType, new Callback<String>() {
                        @Override
                        public void onError3(int errorCode, String message) {
                            if (view != null) {
                                view.onError(errorCode, message);
                            }
                        }

                        @Override
                        public void onSuccess(String userRelationId) {
                            fetchUserBinder(userRelationId);
                        }
                    });
        }
    }

}
