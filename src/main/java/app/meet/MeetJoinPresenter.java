package app.meet;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Presenter for joining a meet or an audio call. muteOverride may be null; null leaves the
 * auto-mute flag unset.
 */
public interface MeetJoinPresenter extends Presenter<MeetJoinView, UserBinder> {
	
	/**
	 * Joins the live meet of the binder's session key.
	 */
	void startScheduledMeet(Boolean muteOverride, boolean muted);
	/**
	 * <p>Set the associated session key (aka. meet id).</p>
     */
	void setMeetId(String meetId);
	/**
	 * Get the setting if it will be auto mute or not. 
	 */
	boolean isAutoMute();
	/**
	 * Joins the live meet anonymously with the given user details.
	 *
	 * @param lastname String, the user last name.
	 * @param firstname String, the user first name.
	 * @param email String, the user's email address.
	 * @param sessionKey String, the live meet session key.
	 * @param muteOverride Boolean, overrides the 'auto mute' setting when not null.
	 * @param muted boolean, the muted preference.
	 */
	void joinMeetByInvitation(String lastname, String firstname, String email, String sessionKey, Boolean muteOverride, boolean muted);
	/**
	 * Set the preference value for the auto mute.
	 */
	void setAutoMute(boolean autoMute);

	/**
	 * Joins an audio call for the current binder; muteOverride and muted work as in
	 * joinMeetByInvitation.
	 */
	void joinAudioCall(Boolean muteOverride, boolean muted);

	void setBinder(UserBinder binder);

	void onDestroy();
}
