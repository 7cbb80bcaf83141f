/*
 * Plays the audio behind feed items one at a time through a shared AudioPlayer and mirrors its
 * state back into each item's cached info. togglePlayback is the entry point: it resets the
 * previous item to NORMAL, makes the tapped item current and starts a DownloadCallback, which
 * marks it DOWNLOAD and asks the item's post for its media path. When the path arrives,
 * startPlayback installs a player callback bound to that item, which writes progress and state and
 * notifies the PlaybackListener. currentItem is the shared state that every callback checks, so
 * results for an item that is no longer selected are dropped.
 */
package app.feed2;

import app.ApplicationDelegate;
import app.audio.AudioPlayer;
import app.pdf.form.DecoratedFeed;
import app.pdf.form.MediaState;
import app.resources.StringRes;
import ui.Resource;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.util.Log;

public class AudioPlaybackController {
	private static final String LOG_TAG = "l";

	private AudioPlayer player;
	private PlaybackListener listener;
	/**
	 * The one download that may still start playback. Replacing it or calling release() first
	 * calls clearItem, so a late callback from the old request finds a null item and does nothing.
	 */
	private DownloadCallback pendingDownload;
	/**
	 * Set when a download is requested. Cleared by the pause toggle, stopPlayback, completion, a
	 * download error or release.
	 */
	private DecoratedFeed currentItem;

	public AudioPlaybackController(PlaybackListener listener) {
		this.listener = listener;
		this.player = AudioPlayer.getInstance(ApplicationDelegate.getContext());
	}

	/**
	 * Runs once a download has resolved a local path; an empty path shows the unavailable toast
	 * instead. Each call replaces the player's listener with one bound to this item, so progress
	 * and completion are reported for the latest started item.
	 */
	private void startPlayback(DecoratedFeed item, String path) {
		if (TextUtils.isEmpty(path)) {
			UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.audio_unavailable);
			return;
		}
		if (player == null) {
			return;
		}

		player.setListener(new AudioPlayer.PlaybackCallback() {
			@Override
			public void onProgress(float durationMs, float positionMs) {

				updatePlaybackState(item, MediaState.PLAYING);

				// Percent and offset are written only while this item is still the current one, so
				// ticks arriving after a switch do not overwrite another row's progress.
				if (isPlaying() && item != null && item == currentItem) {
					Resource info = item.getCachedInfo();
					if (info != null) {
						float remainingMs = durationMs - positionMs;
						// Less than 400 ms left: shown as fully played
						if (remainingMs < 400) {
							int percent = (int) (100 * durationMs / durationMs);
							info.setPercent(percent);
							info.setOffset(0);
						} else {
							// Example: duration 10000 ms and position 2500 ms give percent 25 and
							// offset 7500. At position 9700 the remaining 300 ms takes the branch
							// above instead, giving percent 100 and offset 0.
							int percent = (int) (positionMs * 100 / durationMs);
							info.setPercent(percent);
							info.setOffset(remainingMs);
						}
					}
					if (item.getFeed() != null && listener != null) {
						listener.onPlaybackUpdated(item);
					}
				}
			}

			@Override
			public void onCompleted() {
				updatePlaybackState(item, MediaState.NORMAL);
				currentItem = null;
				if (listener != null) {
					listener.onPlaybackFinished(item);
				}
			}

			@Override
			public void onStopped() {
				updatePlaybackState(item, MediaState.NORMAL);
			}
		});

		player.play(path);
	}

	/**
	 * A null item or missing cached info skips the state write. The listener is notified only when
	 * the item still has a feed.
	 */
	private void updatePlaybackState(DecoratedFeed item, MediaState state) {
		if (state == MediaState.PLAYING) {
			// User interaction is enabled while an item is PLAYING; no state disables it.
			ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
		}

		if (item != null && item.getCachedInfo() != null) {
			item.getCachedInfo().setState(state);
		}

		if (item != null && item.getFeed() != null && listener != null) {
			listener.onPlaybackUpdated(item);
		}
	}

	/**
	 * Matches on both id and object id rather than on identity, so a different BinderFeed instance
	 * for the same entry still counts as playing.
	 */
	public boolean isPlayingItem(BinderFeed item) {
		return isPlaying() && currentItem != null &&
				item.getId().equals(currentItem.getFeed().getId()) &&
				item.getObjectId().equals(currentItem.getFeed().getObjectId());
	}

	/**
	 * Identity comparison: only the exact DecoratedFeed passed to togglePlayback matches.
	 */
	public boolean isCurrentItemActive(DecoratedFeed item) {
		return item == currentItem && isPlaying();
	}

	/**
	 * After this call isPlaying returns false and the listener is dropped, until togglePlayback
	 * fetches the player again.
	 */
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (pendingDownload != null) {
			pendingDownload.clearItem();
			pendingDownload = null;
		}
		currentItem = null;
		ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
		listener = null;
	}

	public void togglePlayback(DecoratedFeed item) {

		// Re-fetched on every toggle, so the controller still works after release() has nulled the
		// field.
		player = AudioPlayer.getInstance(ApplicationDelegate.getContext());
		if (item == null) {
			return;
		}
		if (isCurrentItemActive(item)) {
			if (player != null) {
				player.pause();
			}
			updatePlaybackState(currentItem, MediaState.NORMAL);
			currentItem = null;
		} else {

			if (isPlaying()) {
				if (player != null) {
					player.pause();
				}
				updatePlaybackState(currentItem, MediaState.NORMAL);
			} else if (currentItem != null) {
				updatePlaybackState(currentItem, MediaState.NORMAL);
			}

			currentItem = item;
			// A previous request is detached before the new one starts, so only the newest
			// download can begin playback.
			if (pendingDownload != null) {
				pendingDownload.clearItem();
				pendingDownload = null;
			}
			pendingDownload = new DownloadCallback();
			pendingDownload.startDownload(currentItem);
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public boolean isPaused() {
		return player != null && player.isPaused();
	}

	/**
	 * Does nothing unless the player reports playing, so an item whose download is still pending
	 * stays current.
	 */
	public void stopPlayback() {
		if (isPlaying()) {
			if (player != null) {
				player.stop();
				player.pause();
			}
			updatePlaybackState(currentItem, MediaState.NORMAL);
			currentItem = null;
		}
	}

	public interface PlaybackListener {
		void onPlaybackUpdated(DecoratedFeed item);

		void onPlaybackFinished(DecoratedFeed item);
	}

	/**
	 * Download callback that will start playback when file is ready.
	 */
	private class DownloadCallback implements EntityBase.PropertyListener {
		/**
		 * Target of this request; null once detached, which makes every callback a no-op.
		 */
		private DecoratedFeed item;

		public DownloadCallback() {
		}

		/**
		 * Receives the resolved media path. Playback starts only if the item is still currentItem
		 * (equals check), and the callback then detaches itself.
		 */
		@Override
		public void onStringProperty(String propertyName, String result) {
			Log.d(LOG_TAG, "onComplete(), result = {}", result);
			if (item != null && item.equals(currentItem)) {
				startPlayback(item, result);
				clearItem();
			}
		}

		@Override
		public void onIntProperty(String propertyName, int errorCode, String errorMessage) {
			Log.e(LOG_TAG, "onError errorCode={},errorMessage={}", errorCode, errorMessage);
			if (item != null && item.equals(currentItem)) {
				updatePlaybackState(item, MediaState.NORMAL);
				currentItem = null;
				UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.audio_unavailable);
				clearItem();
			}
		}

		@Override
		public void onLongProperty(String propertyName, long result, long defaultValue) {
		}

		public void clearItem() {
			this.item = null;
		}

		/**
		 * The DOWNLOAD state is set before the request. If the post is missing or has no media, no
		 * path request is made.
		 */
		public void startDownload(DecoratedFeed item) {
			if (item == null) {
				return;
			}
			updatePlaybackState(item, MediaState.DOWNLOAD);
			this.item = item;
			Post comment = ItemStatusText.getExpiryFor(item.getFeed());
			if (comment != null && comment.hasMedia()) {
				comment.ensureMediaPath(this);
			}
		}
	}
}
