/*
 * Meet callback that, on success, shows the fragment's share options for its share button;
 * onFailure does nothing.
 */
package app.meet;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class CloseCallback implements MeetCallback<Void> {
	
	final AbsMeetFragment fragment;
	
	CloseCallback(AbsMeetFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(Void aVoid) {
		fragment.showShareOptions(fragment.shareButton);
	}

	@Override
	public void onFailure(MeetError meetError) {
	}
}
