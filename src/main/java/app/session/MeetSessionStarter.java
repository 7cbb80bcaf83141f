/*
 * Contract to join a meet session by key, or to create one with a subject and password, with the
 * result passed to a ResultCallback.
 */
package app.session;

import com.belrazo.sdk.meet.model.MeetSession;

import app.callback.ResultCallback;

public interface MeetSessionStarter {
	void joinMeetSession(String sessionKey, final ResultCallback<MeetSession> callback);
	void createMeetSession(final String subject, String password, final ResultCallback<MeetSession> callback);
}
