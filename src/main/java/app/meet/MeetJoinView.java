/*
 * Callbacks a presenter uses to report a meet ending, joins, errors, messages and started audio
 * calls to the screen.
 */
package app.meet;

import app.ui.BaseView;

import android.os.Bundle;

import com.belrazo.sdk.meet.model.Meet;

public interface MeetJoinView extends BaseView {
	void onMeetEnded();

	void showMessage(String message);

	void onMeetJoined(String meetId);

	void onError(int errorCode, String errorMessage);

	void onAudioCallStarted(Meet meetItem, Bundle extras);

}
