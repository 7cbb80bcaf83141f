/*
 * Plays one or more media items described by the launching intent in a Media3 ExoPlayer, with
 * pinch-zoom and pan of the video frame and picture-in-picture support. initializePlayer2 creates
 * the player and its MediaSession and releasePlayer tears them down, at lifecycle points that
 * depend on the API level. Before each release the autoplay flag, item index, position and track
 * selection are copied into fields, so the next player resumes where the old one stopped. Touch
 * events go to a scale detector and, when no pinch is in progress, to a gesture detector that
 * pans, resets zoom or forwards taps. Playback status is posted on the EventBus as tagged
 * payloads, and incoming payloads tagged 505 can finish the screen, stop and seek, or resume
 * playback.
 */
package com.belrazo.binder.ui.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import app.ApplicationDelegate;
import app.network.HttpFactory;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.payload.TaggedPayload;

import androidx.media3.session.MediaSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class PlayerActivity extends Activity {

    private static final String TAG = "PlayerActivity";
    /**
     * Intent action that selects the multi-item extras format read by getMediaItems; any other
     * action reads a single item from the intent data.
     */
    private static final String VIEW_LIST_ACTION = "com.talmelor.belrazo.player.action.VIEW_LIST";

    private PlayerView playerView;
    private ExoPlayer player;
    private MediaSession notificationHelper;
    private Button pipButton;

    /**
     * Last known track selection; it is applied to each newly built player and refreshed from the
     * live player by saveTrackSelection before release and state saving.
     */
    private TrackSelectionParameters trackSelectionParameters;
    private boolean playWhenReady;

    private Button closeButton;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private AspectRatioFrameLayout contentFrame;

    /**
     * Current zoom of the content frame, kept between 0.4 and 4.0 by onScale and reset to 1 by a
     * double tap; the clamp methods use it to size the pan range.
     */
    private float scale = 1.0f;
    /**
     * Set on every ACTION_UP, so the first scroll callback of the next gesture is swallowed and
     * does not move the frame.
     */
    private boolean ignoreNextScroll = true;

    /**
     * An itemIndex of -1 means no saved start position, and initializePlayer2 then lets the player
     * start from its default position and ignores position.
     */
    private int itemIndex;
    private long position;

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The player view gets the first chance at key events, and the activity sees only the ones
        // it leaves unconsumed.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscriber method receives events
        // for the whole life of the activity, including while stopped.
        EventBus.getDefault().register(this);
        setContentView(LayoutRes.activity_player);

        pipButton = findViewById(ViewIds.btn_pip);
        pipButton.setOnClickListener(this::onPipClicked);
        updatePipButtonVisibility();

        closeButton = findViewById(ViewIds.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);

        playerView = findViewById(ViewIds.player_view);
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) PlayerActivity::onControllerVisibilityChanged);
        playerView.requestFocus();

        contentFrame = playerView.findViewById(ViewIds.content_frame);

        // Taps do not reach the player view directly; the gesture detector's onSingleTapUp
        // forwards them with performClick.
        playerView.setClickable(false);

        final ScaleGestureDetector.OnScaleGestureListener scaleGestureListener =
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScale(final ScaleGestureDetector detector) {
                        float oldScale = scale;
                        // The factor is applied to the running scale and then clamped, e.g. scale
                        // 3.5 times factor 1.2 gives 4.2, which is stored as 4.0.
                        scale *= detector.getScaleFactor();
                        if (scale < 0.4f) {
                            scale = 0.4f;
                        } else if (scale > 4.0f) {
                            scale = 4.0f;
                        }

                        // Skips view updates when clamping left the scale unchanged, such as when
                        // pinching further at a limit.
                        if (oldScale != scale) {
                            contentFrame.setScaleX(scale);
                            contentFrame.setScaleY(scale);
                        }

                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Calling the clamp methods with a zero delta returns the current
                        // translation pulled back into the range allowed at the new scale; when
                        // the scale ends at exactly 1 that target is 0, so the frame recenters.
                        float currentTX = contentFrame.getTranslationX();
                        float maxTX = clampTranslationX(0);
                        float currentTY = contentFrame.getTranslationY();
                        float maxTY = clampTranslationY(0);

                        List<Animator> animators = new ArrayList<>(2);
                        if (currentTX != maxTX) {
                            ObjectAnimator translationX = ObjectAnimator.ofFloat(contentFrame,
                                    "translationX", new float[] {currentTX, maxTX});
                            animators.add(translationX);
                        }

                        if (currentTY != maxTY) {
                            ObjectAnimator translationY = ObjectAnimator.ofFloat(contentFrame,
                                    "translationY", new float[] {currentTY, maxTY});
                            animators.add(translationY);
                        }

                        // Only axes that are out of range get an animator, and none starts when
                        // both already fit.
                        if (!animators.isEmpty()) {
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.setInterpolator(new AccelerateInterpolator());
                            animatorSet.setDuration(800);
                            animatorSet.playTogether(animators);
                            animatorSet.start();
                        }
                    }
                };
        scaleDetector = new ScaleGestureDetector(this, scaleGestureListener);

        final GestureDetector.SimpleOnGestureListener gestureListener =
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Log.d(TAG, "onSingleTapUp()");
                        playerView.performClick();

                        return super.onSingleTapUp(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        Log.d(TAG, "onDoubleTap()");
                        scale = 1f;
                        contentFrame.setScaleX(1f);
                        contentFrame.setScaleY(1f);
                        contentFrame.setTranslationX(0f);
                        contentFrame.setTranslationY(0f);

                        return super.onDoubleTap(e);
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float xf, float yf) {
                        // The scroll right after an ACTION_UP is dropped; see ignoreNextScroll.
                        if (ignoreNextScroll) {
                            ignoreNextScroll = false;
                            return true;
                        }

                        contentFrame.setTranslationX(clampTranslationX(xf));
                        contentFrame.setTranslationY(clampTranslationY(yf));

                        return true;
                    }
                };
        gestureDetector = new GestureDetector(this, gestureListener);

        // A saved state restores the values written by onSaveInstanceState; a fresh start uses
        // default track parameters and the reset playback state.
        if (savedInstanceState != null) {
            final Bundle bundle = savedInstanceState.getBundle("track_selector_parameters");
            trackSelectionParameters = TrackSelectionParameters.fromBundle(bundle);
            playWhenReady = savedInstanceState.getBoolean("auto_play");
            itemIndex = savedInstanceState.getInt("item_index");
            position = savedInstanceState.getLong("position");
        } else {
            trackSelectionParameters = new TrackSelectionParameters.Builder(/* context= */ this).build();
            resetPlaybackState();
        }
    }

    /**
     * Returns the new X translation after applying a scroll delta, kept within the range the
     * scaled frame can move. Scroll distances are positive when the finger moves left, so
     * subtracting xf moves the content with the finger. Example with pivotX 500, width 1000 and
     * scale 2: the range is -500 to 500, so a translation of 480 with xf -40 becomes 520 and is
     * clamped to 500. At scale 0.5 the same frame may move between -250 and 250. At scale 1 the
     * result is always 0.
     */
    private float clampTranslationX(final float xf) {
        float maxTX;
        float currentTX;
        if (scale > 1.0f) {
            // pan
            currentTX = contentFrame.getTranslationX();
            currentTX -= xf;
            maxTX = (contentFrame.getPivotX() * (scale - 1));
            currentTX = Math.min(currentTX, maxTX);
            maxTX = -((contentFrame.getWidth() - contentFrame.getPivotX()) * (scale - 1));
            currentTX = Math.max(currentTX, maxTX);
        } else if (scale < 1.0f) {
            // pan
            currentTX = contentFrame.getTranslationX();
            currentTX -= xf;
            maxTX = (contentFrame.getPivotX() * (1 - scale));
            currentTX = Math.min(currentTX, maxTX);
            maxTX = -((contentFrame.getWidth() - contentFrame.getPivotX()) * (1 - scale));
            currentTX = Math.max(currentTX, maxTX);
        } else {
            currentTX = 0f;
        }

        return currentTX;
    }

    /**
     * Same clamping as clampTranslationX on the vertical axis, using pivotY and height; e.g.
     * pivotY 300, height 600 and scale 3 allow translations from -600 to 600.
     */
    private float clampTranslationY(final float yf) {
        float maxTY;
        float currentTY;
        if (scale > 1.0f) {
            // pan
            currentTY = contentFrame.getTranslationY();
            currentTY -= yf;
            maxTY = (contentFrame.getPivotY() * (scale - 1));
            currentTY = Math.min(currentTY, maxTY);
            maxTY = -((contentFrame.getHeight() - contentFrame.getPivotY()) * (scale - 1));
            currentTY = Math.max(currentTY, maxTY);
        } else if (scale < 1.0f) {
            // pan
            currentTY = contentFrame.getTranslationY();
            currentTY -= yf;
            maxTY = (contentFrame.getPivotY() * (1 - scale));
            currentTY = Math.min(currentTY, maxTY);
            maxTY = -((contentFrame.getHeight() - contentFrame.getPivotY()) * (1 - scale));
            currentTY = Math.max(currentTY, maxTY);
        } else {
            currentTY = 0f;
        }

        return currentTY;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Posts status 0 with position 0, the same as at the end of playback, so subscribers see
        // playback stop when the screen is destroyed.
        postPlaybackStatus(0, 0);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // The old player is released and the saved position reset, so the new intent's items start
        // fresh; on newer APIs onResume rebuilds the player because it is now null.
        releasePlayer();
        resetPlaybackState();
        setIntent(intent);

        if (pipButton != null) {
            updatePipButtonVisibility();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationDelegate.setCurrentActivity(null);
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);

        // On API 23 and below the player lives between onResume and onPause; newer APIs use
        // onStart and onStop instead, so playback can continue while paused, for example in
        // picture-in-picture.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // An empty result array is ignored, leaving the activity without a player.
        if (grantResults.length == 0) {
            return;
        }

        // Only the first result is checked; if granted, the player is built now because the
        // earlier attempt returned without one while the permission request was pending.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer2();
        } else {
            showMessage(StringRes.permission_denied);
            finish();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.d(
                TAG,
                "onPictureInPictureModeChanged(), isInPictureInPictureMode={}",
                isInPictureInPictureMode);
        // While in picture-in-picture the close and mini buttons are hidden; on return they come
        // back and the controller, turned off by enterPipMode, is turned on and shown.
        if (isInPictureInPictureMode) {
            setActionsVisible(false);
        } else {
            setActionsVisible(true);
            if (playerView != null) {
                playerView.setUseController(true);
                playerView.setClickable(false);
                playerView.showController();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationDelegate.setCurrentActivity(this);

        // On newer APIs onStart has usually built the player already; the null check covers a
        // player released by onNewIntent while the activity stayed started.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer2();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The live player is copied into the fields first so the bundle holds its current track
        // selection, item and position, not the values from the last release.
        saveTrackSelection();
        savePlayerState();

        outState.putBundle("track_selector_parameters", trackSelectionParameters.toBundle());
        outState.putBoolean("auto_play", playWhenReady);
        outState.putInt("item_index", itemIndex);
        outState.putLong("position", position);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer2();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Subscribe
    public void onSubscribeEvent(final TaggedPayload event) {
        // Events with any tag other than 505 are ignored.
        if (event.getTag() != 505) {
            return;
        }
        // The payload is unboxed before the switch, so every event tagged 505 must carry a
        // non-null Long, even one that only finishes the activity.
        long position = (Long) event.getPayload();
        switch (event.firstValue) {
            case 0:
                finish();
                break;
            case 20:
                if (player != null) {
                    // Stopping before the seek leaves the player idle at the requested position
                    // with autoplay off; the default branch seeks, turns autoplay on and prepares
                    // again.
                    player.stop();
                    player.seekTo(position);
                    player.setPlayWhenReady(false);
                }
                break;
            default:
                if (player != null) {
                    player.seekTo(position);
                    player.setPlayWhenReady(true);
                    player.prepare();
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);
        // ACTION_UP is checked before the detectors run, so the flag is set when a gesture ends.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ignoreNextScroll = true;
        }
        // The scale detector sees every event; the gesture detector is fed only when no pinch is
        // in progress, so a pinch does not also pan or tap.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
            }
        }
        // Returns false whatever the detectors did.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app with the home action tries to switch to picture-in-picture; enterPipMode
        // logs and does nothing when it is not supported.
        enterPipMode();
    }

    // Internal methods

    private static void onControllerVisibilityChanged(final int visibility) {
    }

    private MediaSource.Factory createDataSourceFactory() {
        // Every media source loads data through the data source factory from HttpFactory rather
        // than the media source factory's own default.
        return new DefaultMediaSourceFactory(this).setDataSourceFactory(HttpFactory.getClient(/* context= */ PlayerActivity.this));
    }

    private void enterPipMode() {
        if (!isPipSupported()) {
            Log.w(TAG, "enterPIPMode: PiP disabled!");
            return;
        }

        if (playerView != null) {
            // The controller is turned off before entering picture-in-picture so it does not
            // appear in the small window; onPictureInPictureModeChanged turns it back on on exit.
            playerView.setUseController(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams params =
                    new PictureInPictureParams.Builder().build();
            this.enterPictureInPictureMode(params);
        } else {
            this.enterPictureInPictureMode();
        }
    }

    /**
     * Builds the player on first call and on later calls reuses it, only replacing its items and
     * preparing again. An empty item list, which includes a pending storage permission request,
     * returns with no player change.
     */
    private void initializePlayer2() {
        List<MediaItem> mediaItems = buildMediaItems(getIntent());
        if (mediaItems.isEmpty()) {
            return;
        }
        Log.d(TAG, "initializePlayer(), player={}", player);
        if (player == null) {
            player = new ExoPlayer.Builder(/* context= */ this)
                    .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this))
                    .setRenderersFactory(new DefaultRenderersFactory(/* context= */ this))
                    .setMediaSourceFactory(createDataSourceFactory())
                    .build();
            player.setTrackSelectionParameters(trackSelectionParameters);
            player.addListener(new PlayerListener());
            player.setPlayWhenReady(playWhenReady);
            player.addAnalyticsListener(new EventLogger());
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            playerView.setPlayer(player);
        }
        // When a start item exists, the seek comes first and resetPosition is false so
        // setMediaItems keeps it; with itemIndex -1 the items start from the default position.
        boolean haveStartPosition = itemIndex != -1;
        if (haveStartPosition) {
            player.seekTo(itemIndex, position);
        }
        player.setMediaItems(mediaItems, /* resetPosition= */ !haveStartPosition);
        player.prepare();
        // One MediaSession is kept per player; releasePlayer releases and clears it so the next
        // player gets a new one.
        if (notificationHelper == null) {
            notificationHelper = new MediaSession.Builder(/* context= */ this, player).build();
        }
    }

    private boolean shouldAutoClose() {
        return getIntent().getBooleanExtra("auto_close", false);
    }

    /**
     * PiP counts as supported only on API 26 and up, when the device has the picture-in-picture
     * feature and the app op for this app's uid is allowed; a failed package lookup is logged and
     * gives false.
     */
    private boolean isPipSupported() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                // Android 8.0+: Check if App Ops permission is allowed
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int pipOpp =
                        appOps.checkOpNoThrow(
                                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                getPackageManager()
                                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                                        .uid,
                                getPackageName());
                if (pipOpp == AppOpsManager.MODE_ALLOWED) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException notFoundException) {
            Log.w(TAG, "isSupportPIP: PiP is disabled!");
        }
        return false;
    }

    /**
     * The session is released before the player, and the player's state is saved before release so
     * the next initializePlayer2 resumes at the same item, position and autoplay setting.
     */
    private void releasePlayer() {
        if (notificationHelper != null) {
            notificationHelper.release();
            notificationHelper = null;
        }
        if (player != null) {
            saveTrackSelection();
            savePlayerState();
            player.release();
            player = null;
            playerView.setPlayer(/* player= */ null);
        }
    }

    private boolean shouldShowMiniButton() {
        Intent intent = getIntent();
        // The mini button is shown by default: with no intent, or when the extra is absent.
        return intent == null || intent.getBooleanExtra("show_mini_button", true);
    }

    private void savePlayerState() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            itemIndex = player.getCurrentMediaItemIndex();
            // Negative content positions are stored as 0, so a restored start position is never
            // negative.
            position = Math.max(0, player.getContentPosition());
        }
    }

    private void saveTrackSelection() {
        if (player != null) {
            trackSelectionParameters = player.getTrackSelectionParameters();
        }
    }

    private void resetPlaybackState() {
        playWhenReady = true;
        itemIndex = -1;
        position = -9223372036854775807L;
    }

    /**
     * Counts as recoverable only a source error whose cause chain contains a
     * BehindLiveWindowException; the loop walks getCause until it finds one or reaches null.
     */
    private static boolean isRecoverableError(PlaybackException error) {
        if (!(error instanceof ExoPlaybackException)) {
            return false;
        }
        ExoPlaybackException exception = (ExoPlaybackException) error;
        if (exception.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = exception.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private static MediaItem buildMediaItem(
            Uri uri, Intent intent, String extrasKeySuffix) {
        String mimeType = intent.getStringExtra("mime_type" + extrasKeySuffix);
        String title = intent.getStringExtra("title" + extrasKeySuffix);

        return new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(mimeType)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build())
                .build();
    }

    /**
     * With a request, the item takes its id, URI, cache key, MIME type and stream keys from the
     * request; an existing DRM configuration keeps its settings but gets the request's key set id.
     * A null request returns the item unchanged.
     */
    private static MediaItem applyDownloadRequest(
            MediaItem mediaItem, DownloadRequest downloadRequest) {
        if (downloadRequest == null) {
            return mediaItem;
        }

        MediaItem.Builder builder = mediaItem.buildUpon();
        builder
                .setMediaId(downloadRequest.id)
                .setUri(downloadRequest.uri)
                .setCustomCacheKey(downloadRequest.customCacheKey)
                .setMimeType(downloadRequest.mimeType)
                .setStreamKeys(downloadRequest.streamKeys);
        MediaItem.DrmConfiguration drmConfiguration =
                mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.drmConfiguration;
        if (drmConfiguration != null) {
            builder.setDrmConfiguration(
                    drmConfiguration
                            .buildUpon()
                            .setKeySetId(downloadRequest.keySetId)
                            .build());
        }

        return builder.build();
    }

    /**
     * Returns an empty list as soon as an item fails the cleartext traffic check or causes a
     * storage permission request; the permission path builds the player later in
     * onRequestPermissionsResult.
     */
    private List<MediaItem> buildMediaItems(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        for (MediaItem item : getMediaItems(intent)) {
            mediaItems.add(applyDownloadRequest(item, null));
            if (!Util.checkCleartextTrafficPermitted(item)) {
                return Collections.emptyList();
            }
            if (Util.maybeRequestReadStoragePermission(this, item)) {
                return Collections.emptyList();
            }
        }
        return mediaItems;
    }

    private void updatePipButtonVisibility() {
        // The PiP button needs both device support and the intent's show_mini_button flag.
        boolean shown = isPipSupported() && shouldShowMiniButton();
        Log.d(TAG, "checkPiPVisibility: shown={}", shown);
        pipButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void postPlaybackStatus(int status, long position) {
        // Wraps position, 506, the status and 0 into one TaggedPayload and posts it to the default
        // EventBus.
        final TaggedPayload event = TaggedPayload.ofValues(
                position,
                506,
                status,
                0);
        EventBus.getDefault().post(event);
    }

    private class PlayerListener implements Player.Listener {

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            if (playWhenReady) {
                postPlaybackStatus(10, Math.max(0, player.getContentPosition()));
            } else {
                postPlaybackStatus(20, Math.max(0, player.getContentPosition()));
            }
        }

        @Override
        public void onPlaybackStateChanged(final int playbackState) {
            // User interaction is enabled only while the player is ready or buffering with
            // autoplay on, and disabled in every other state.
            if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
                    && player.getPlayWhenReady()) {
                ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
            } else {
                ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
            }

            // Playback end posts status 0 and closes the screen when the intent set auto_close;
            // buffering shows a progress indicator and ready dismisses it.
            if (playbackState == Player.STATE_ENDED) {
                postPlaybackStatus(0, 0);

                if (shouldAutoClose()) {
                    finish();
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                ProgressHelper.showSimple(PlayerActivity.this);
            } else if (playbackState == Player.STATE_READY) {
                ProgressHelper.dismissFor(PlayerActivity.this);
            }
        }

        @Override
        public void onPlayerError(final PlaybackException error) {
            if (isRecoverableError(error)) {
                // Resetting the state drops the saved start item, so the same player reloads the
                // items from their default position; other errors only snapshot the state.
                resetPlaybackState();
                initializePlayer2();
            } else {
                savePlayerState();
            }
        }

        @Override
        public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition,
                Player.PositionInfo newPosition,
                int reason) {
            if (player.getPlayerError() != null) {
                savePlayerState();
            }
            // Discontinuities with reason 1 post status 10 with the current position floored at 0.
            if (reason == 1) {
                postPlaybackStatus(10, Math.max(0, player.getContentPosition()));
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {}
    }

    /**
     * For VIEW_LIST_ACTION, reads uri_0, uri_1 and so on until the first missing index, each item
     * using mime_type and title extras with the same suffix, e.g. uri_0 and uri_1 with no uri_2
     * give two items. Any other action gives one item from the intent data and the unsuffixed
     * extras.
     */
    public static List<MediaItem> getMediaItems(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        if (VIEW_LIST_ACTION.equals(intent.getAction())) {
            int index = 0;
            while (intent.hasExtra("uri_" + index)) {
                mediaItems.add(
                        buildMediaItem(
                                Uri.parse(intent.getStringExtra("uri_" + index)),
                                intent,
                                "_" + (index)));
                index++;
            }
        } else {
            mediaItems.add(buildMediaItem(intent.getData(), intent, ""));
        }
        return mediaItems;
    }

    private void showToast(final String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showMessage(int messageId) {
        String message = getString(messageId);
        showToast(message);
    }

    private void onPipClicked(final View view) {
        enterPipMode();
    }

    private void onCloseClicked(final View view) {
        finish();
    }

    private void setActionsVisible(final boolean show) {
        Log.d(TAG, "showActions: show={}", show);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // The mini button also follows show_mini_button, but this does not check PiP support the
        // way updatePipButtonVisibility does.
        pipButton.setVisibility(show && shouldShowMiniButton() ? View.VISIBLE : View.GONE);
    }
}
