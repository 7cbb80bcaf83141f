package app.binder.support;

import app.callback.ResultCallback;

import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.util.Log;

public class AvatarFetcher {
    private static final String TAG = "e";

	/**
	 * Loads the thumbnail for the user identified by orgId and userId. The path arrives as the
	 * second string argument. Errors are turned into a public code and message before reaching the
	 * callback, which must be non-null.
	 */
	public static void fetchAvatar(final String orgId, final String userId, final ResultCallback<String> callback) {
		Log.i(TAG, "fetchAvatar() called");
		User2 user = new User2(orgId, userId);
		AvatarHelper.loadAvatarThumbnail(user, new ObjectRef.UpdateListener() {
			@Override
			public void onStringProperty(String property, String path) {
				Log.i(TAG, "fetchAvatar() onComplete(): path = {}", path);
				callback.onSuccess(path);
			}

			@Override
			public void onIntProperty(String property, int errorCode, String message) {
				Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, message);
				int internalErrorCode = ErrorMapper.mapErrorCode(errorCode);
				String internalErrorMessage = ErrorMapper.getErrorMessage(internalErrorCode);
				callback.onError(internalErrorCode, internalErrorMessage);
			}

			@Override
			public void onLongProperty(String property, long unused, long sequence) {

			}
		});
	}
}
