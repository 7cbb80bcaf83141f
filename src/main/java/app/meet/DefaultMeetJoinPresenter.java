/*
 * Joins a live meet by the binder's session key, anonymously by invitation, or as an audio call,
 * and reports progress to an attached MeetJoinView. attachView starts a main-looper poll of the
 * meet state that repeats every 5 seconds while a view is attached, and detachView clears the view
 * and any queued polls. Each successful join applies the same mute flags through applyJoinOptions
 * before the view is told. The auto-mute setting lives in per-user shared preferences, which do
 * not exist when no user id is known.
 */
package app.meet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.call.Call;
import app.call2.CallManager2;
import app.callback.ResultCallback;
import app.feature.MeetFeatureConfig;
import app.feature.MeetFeatureFlags;
import app.resources.StringRes;
import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.util.Log;

public class DefaultMeetJoinPresenter implements MeetJoinPresenter {
	public final static String TAG = "e";

	// Polls the meet state every 5 seconds until the meet has ended
	private final Handler pollHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LiveMeetManager manager = LiveMeetManager.getInstance();
			// The binder's session key wins; the meetId given to setMeetId is used only while no
			// binder is set.
			String meetId = binder != null ? binder.getMeetSessionKey() : DefaultMeetJoinPresenter.this.meetId;

			manager.getMeetInfo2(meetId, new com.belrazo.binder.model.interactor.Callback<Integer>() {
				@Override
				public void onError3(int errorCode, String errorMsg) {
					if (view != null) {
						// A failed query is retried after 5000 ms only while a view is attached,
						// so detaching ends the chain.
						pollHandler.sendEmptyMessageDelayed(0, 5000);
					}
				}

				@Override
				public void onSuccess(Integer state) {
					// State 0 counts as ended only while a view is attached; with no view, polling
					// stops.
					if (state == 0 && view != null) {
						view.onMeetEnded();
						// Clears any queued poll so the meet is not queried again once it has
						// ended.
						pollHandler.removeCallbacksAndMessages(null);
					} else if (view != null) {
						pollHandler.sendEmptyMessageDelayed(0, 5000);
					}
				}
			});
		}
	};

	/**
	 * Null while detached; every asynchronous result checks it because results can arrive after
	 * detachView.
	 */
	private MeetJoinView view = null;
	private UserBinder binder;

	private String meetId;
	/**
	 * Null when the user id is empty, in which case isAutoMute returns false and setAutoMute
	 * writes nothing.
	 */
	private final SharedPreferences preferences;

    DefaultMeetJoinPresenter() {
		String userId = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
		if(!TextUtils.isEmpty(userId)) {
			// Each user gets a separate file, e.g. user id "42" gives "user_cfg_42".
			preferences = ApplicationDelegate.getContext().getSharedPreferences("user_cfg_" + userId, Context.MODE_PRIVATE);
		} else {
			preferences = null;
		}
    }

	@Override
	public void setBinder(UserBinder binder) {
		this.binder = binder;
	}

	@Override
	public void setMeetId(String meetId) {
		this.meetId = meetId;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void startScheduledMeet(final Boolean muteOverride, final boolean muted) {
		// Returns before showing loading, so the view gets no callback when a meet is already
		// running.
		if (LiveMeetManager.isMeetInProgress()) {
			Log.w(TAG, "startScheduledMeet(), meet already started!");
			return;
		}

		// setBinder must have been called first, because the session key is read from the binder.
		Log.d(TAG, "joinMeet meetId" + binder.getMeetSessionKey());
		// A null or empty session key returns silently, without notifying the view.
		if(TextUtils.isEmpty(binder.getMeetSessionKey())) {
			return;
		}

		if(view != null) {
			view.showLoading();
		}

		LiveMeetManager.getInstance().joinMeetWithVideo(binder.getMeetSessionKey(), new LiveMeetManager.JoinCallback() {
			@Override
			public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
			}

			@Override
			public void onJoinSuccess(String meetId) {
				// The flags are set before the view is told, so the joined screen starts with them
				// in effect.
				applyJoinOptions(muteOverride, muted);
				if(view != null) {
					view.onMeetJoined(meetId);
					view.hideLoading();
				}
			}

			@Override
			public void onJoinFailed(int errorCode, String errorMessage) {
				if(view != null) {
					view.hideLoading();
					view.onError(errorCode, errorMessage);
				}
			}
		}, null);
	}

	private void showLoading() {
		// Reads the field once, so the null check and the call use the same reference.
		BaseView v = view;
		if (v != null) {
			v.showLoading();
		}
	}

	private void hideLoading() {
		BaseView v = view;
		if (v != null) {
			v.hideLoading();
		}
	}

	@Override
	public boolean isAutoMute() {
		// Defaults to false when the key has never been written.
		return preferences != null && preferences.getBoolean("auto_mute", false);
	}

	@Override
	public void joinMeetByInvitation(String lastName, String firstName, String email, String meetId, final Boolean muteOverride, final boolean muted) {
		// This path shows no loading itself, yet both outcomes call hideLoading on the view.
		LiveMeetManager.getInstance().joinSessionAsAnonymousForApp2(meetId, firstName, lastName, email, new LiveMeetManager.JoinCallback() {
			@Override
			public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
			}

			@Override
			public void onJoinSuccess(String meetId) {
				applyJoinOptions(muteOverride, muted);
				if(view != null) {
					view.onMeetJoined(meetId);
					view.hideLoading();
				}
			}

			@Override
			public void onJoinFailed(int errorCode, String errorMessage) {
				if(view != null) {
					view.hideLoading();
					view.onError(errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Builds the mute flags from the arguments. For example, (TRUE, false) gives hasAutoMute true,
	 * autoMute true and muted false, while a null muteOverride gives hasAutoMute false and leaves
	 * autoMute unset.
	 */
	private static void applyJoinOptions(Boolean muteOverride, boolean muted) {
		MeetFeatureFlags.Flags meetFlags = new MeetFeatureFlags.Flags();

		if (muteOverride == null) {
			meetFlags.hasAutoMute = false;
		} else {
			meetFlags.hasAutoMute = true;
			meetFlags.autoMute = muteOverride;
		}

		// An attendee whose participant list is not allowed always joins unmuted, whatever muted
		// says.
		if(LiveMeetManager.getInstance().isAttendee() && !MeetFeatureConfig.isParticipantListAllowed()) {
			meetFlags.muted = false;
		} else {
			meetFlags.muted = muted;
		}

		LiveMeetManager.getInstance().setMeetFlags2(meetFlags);
	}

	@Override
	public void setAutoMute(boolean value) {
		if(preferences != null) {
			// apply() stores the value without waiting for the disk write.
			preferences.edit().putBoolean("auto_mute", value).apply();
		}
	}

	@Override
	public void detachView() {
		view = null;
		// Removing queued messages stops the poll chain; a query already in flight sees a null
		// view and does not reschedule.
		pollHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void attachView(MeetJoinView view) {
		this.view = view;
		// Polls once at once; later polls are scheduled from the query results.
		pollHandler.sendEmptyMessage(0);
	}

	@Override
	public void joinAudioCall(final Boolean muteOverride, final boolean muted) {
		// Refuses to join during a phone call, shows a message instead and never shows loading.
		if(AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
			Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
			if(view != null) {
				view.showMessage(ApplicationDelegate.getStringById(StringRes.phone_call_in_progress));
			}
			return;
		}

		showLoading();
		// Built from the binder, so setBinder must have been called before this.
		final MeetItem meetItem = new MeetItem(binder);
		LiveMeetManager.getInstance().joinAudioCall(meetItem, new ResultCallback<Call>() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
				hideLoading();
				if (view != null) {
					view.onError(errorCode, errorMsg);
				}
			}

			@Override
			public void onSuccess(Call call) {
				Log.i(TAG, "joinAudioCall: completed");
				// The call is stored before the flags are applied and before the view is notified.
				CallManager2.getInstance().setCall(call);

				applyJoinOptions(muteOverride, muted);

				hideLoading();
				Bundle bundle = new Bundle();
				// The view receives the binder's board item wrapped in a UserContactAdapter, under
				// the key "call_peer_user".
				bundle.putParcelable("call_peer_user", new UserContactAdapter(binder.getBoardItem()));
				if (view != null) {
					view.onAudioCallStarted(meetItem, bundle);
				}
			}
		});
	}
}
