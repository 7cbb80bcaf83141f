/*
 * Binds a feed post to a row that shows either an audio clip (play button, m:ss duration, progress
 * bar) or rich text with an optional link preview card. setModel wraps the post in a BinderItem
 * held as audioMessage, and bind picks the audio or text branch by whether the post has media.
 * Playback goes through the shared AudioPlayer: playAudio records the clip in playingMessage, asks
 * the entity for its media path and plays it when the path arrives, and this holder then receives
 * the progress, completion and stop callbacks. The play state lives on the BinderItem through
 * setOwner and getOwner, and updateAudioUi draws it. While a link preview is pending, the card
 * re-checks its status every 10 seconds through a Handler.
 */
package app.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.ApplicationDelegate;
import app.audio.AudioPlayer;
import app.feed2.BaseFeedViewHolder;
import com.belrazo.mepsdk.util2.DurationFormatter;
import app.pdf.form.MediaState;
import app.resources.AttrRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import richtext.ItemEntry;
import binder.item.BinderItem;

import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.ViewHelper;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class AudioMessageViewHolder extends BaseFeedViewHolder<Post> implements AudioPlayer.PlaybackCallback{

    private final static String TAG = "e";

    private FlexibleRichTextView contentView;
    /**
     * Applied to contentView in bind only when non-zero.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    private OnContentClickListener listener3;
    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar downloadProgress;
    private ProgressBar playbackProgress;
    private TextView durationText;
    /**
     * The bound post wrapped by setModel. updateAudioUi formats its getEntityId value as the m:ss
     * duration and reads its owner state and index from it.
     */
    private BinderItem audioMessage;
    /**
     * The item this holder last started, or null. It is compared with equals against audioMessage,
     * so a recycled holder bound to another post still tracks the clip it started.
     */
    private BinderItem playingMessage;
    /**
     * Assigned from AudioPlayer.getInstance in playAudio, so stopPlayer does nothing until a clip
     * has been tapped in this holder.
     */
    private AudioPlayer audioPlayer;
    private final Handler previewHandler = new Handler();
    /**
     * Kept as a single Runnable instance so that removeCallbacks can find and cancel the copy
     * posted earlier.
     */
    private final Runnable refreshStatusTask = this::refreshStatus;

    public ConstraintLayout attachmentLayout;
    public ConstraintLayout progressLayout;
    public ConstraintLayout previewLayout;
    private AppCompatTextView statusText;
    private AppCompatTextView titleText;
    private AppCompatTextView subtitleText;
    private ImageView previewImage;
    private ImageView placeholderImage;
    private ImageView retryIcon;
    private ProgressBar progressIndicator;

    /**
     * Delegates with handlebackPress false, which the full constructor passes to the base class as
     * false and true.
     */
    public AudioMessageViewHolder(Context context, View convertView,
                                  FeedItemListener listener, OnContentClickListener contentlistener,
                                  MessageHost host, View.OnClickListener onClickListener) {
        this(context, convertView, listener, contentlistener, host, onClickListener, false);
    }

    /**
     * Stores the state on the playing item when it is not the one shown here; otherwise stores it
     * on audioMessage, then redraws. audioMessage must already be set by setModel.
     */
    private void setPlayState(MediaState state) {
        if (playingMessage != null && !playingMessage.equals(audioMessage)) {
            playingMessage.setOwner(state);
            return;
        }
        audioMessage.setOwner(state);
        updateAudioUi();
    }

    /**
     * Forwards a long press on the text to the row view v and consumes it. The textView argument
     * is ignored.
     */
    private static boolean onLongClickContent(View v, View textView) {
        v.performLongClick();
        return true;
    }

    public interface OnContentClickListener {
        void onContentClick(View view);
    }

    public interface MessageHost {
    }

    /**
     * True only when this holder started the message and the shared player is still playing. A
     * finished or stopped clip does not count, so tapping it again starts it afresh.
     */
    private boolean isCurrentMessage(BinderItem message) {
        return playingMessage != null && playingMessage.equals(message)
                && AudioPlayer.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    /**
     * Asks the process-wide player, so this is also true while another holder's clip is playing.
     */
    private boolean isPlayerActive() {
        return AudioPlayer.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private void refreshStatus() {
        updateAttachmentView();
    }

    /**
     * Resets the tracked item to NORMAL before forgetting it. The order matters because
     * setPlayState reads playingMessage to decide which item to update.
     */
    private void stopPlayback() {
        if (playingMessage != null) {
            setPlayState(MediaState.NORMAL);
            playingMessage = null;
        }
    }

    /**
     * Status 4 hides the card. Otherwise the card is shown only if a preview exists: status 1
     * shows a spinner and schedules a re-check, status 2 shows the retry icon, and any other
     * status shows the title, subtitle and image.
     */
    private void updateAttachmentView() {
        int status = LinkPreviewUtil.getPreviewStatus(model);
        if (status == 4) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            LinkPreviewUtil.LinkPreview preview = LinkPreviewUtil.getLinkPreview(model);
            if (preview != null) {
                attachmentLayout.setVisibility(View.VISIBLE);
                // A new listener is set on each pass and captures the current preview, so a click
                // opens the URL from the latest pass.
                attachmentLayout.setOnClickListener((View view1) -> openUrl(preview, view1));
                if (status == 1) {
                    progressLayout.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.GONE);
                    progressIndicator.setVisibility(View.VISIBLE);
                    retryIcon.setVisibility(View.GONE);
                    // Only the host of the preview URL is shown while the preview is not ready.
                    statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    statusText.setTextColor(ThemeColors.getColor(statusText, AttrRes.pending_text_color));

                    // Re-check the preview status after a delay
                    previewHandler.removeCallbacks(refreshStatusTask);
                    // Every pass that still sees status 1 posts another check, so this polls every
                    // 10 s until the status changes. The handler runs on the looper of the thread
                    // that created this holder. refreshStatus reads whatever model is bound at that moment.
                    previewHandler.postDelayed(refreshStatusTask, 10000);
                } else if (status == 2) {
                    progressLayout.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.GONE);
                    retryIcon.setVisibility(View.VISIBLE);
                    progressIndicator.setVisibility(View.GONE);
                    statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    statusText.setTextColor(ThemeColors.getColor(statusText, AttrRes.content_text_color));
                } else {
                    progressLayout.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.VISIBLE);
                    if (titleText != null) {
                        titleText.setText(preview.getTitle());
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(preview.getSubtitle());
                    }
                    // An empty or null image URL falls back to the bundled placeholder drawable.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        previewImage.setVisibility(View.GONE);
                        placeholderImage.setVisibility(View.VISIBLE);
                        placeholderImage.setImageResource(ResourceIdsMain.link_placeholder);
                    } else {
                        previewImage.setVisibility(View.VISIBLE);
                        placeholderImage.setVisibility(View.GONE);
                        ImageLoader.loadRoundedImage(preview.getImage(), previewImage, ApplicationDelegate.getDimensionPixelSize2(DimenRes.preview_corner_radius));
                    }
                }

                // Dark styling applies only on API 29 (Q) and later. Because it runs after the
                // status branches, its white text replaces the colors they set.
                if (AndroidUtils.isDarkMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The cast requires the card's layout background to be a GradientDrawable.
                    GradientDrawable gradientDrawable = (GradientDrawable) attachmentLayout.getBackground();
                    gradientDrawable.setColor(ApplicationDelegate.getColor2(ColorRes.dark_preview_background));
                    attachmentLayout.setBackground(gradientDrawable);
                    if (titleText != null) {
                        titleText.setTextColor(Color.WHITE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setTextColor(Color.WHITE);
                    }
                    statusText.setTextColor(Color.WHITE);
                    placeholderImage.setColorFilter(ApplicationDelegate.getColor2(ColorRes.dark_preview_icon));
                    retryIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.dark_preview_icon));
                }
            }
        }
    }

    private void onPlayClick(View v) {
        playAudio(v, audioMessage);
    }

    /**
     * Works as a toggle. Tapping the clip this holder is playing stops it and resets it to NORMAL.
     * Tapping any other clip first stops whatever the shared player is playing, then records the
     * new clip and requests its media path.
     */
    private void playAudio(View v, BinderItem message) {
        if (message == null) {
            return;
        }
        audioPlayer = AudioPlayer.getInstance(ApplicationDelegate.getContext());
        if (isCurrentMessage(message)) {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
            setPlayState(MediaState.NORMAL);
            playingMessage = null;
        } else {
            // if there's audio playing, stop it
            if (isPlayerActive()) {
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
                stopPlayback();
            }
            // Set before the path request so that the download, progress and error callbacks
            // update this item.
            playingMessage = message;
            // The string callback delivers the local path in oldValue and starts playback, the
            // long callback marks the item DOWNLOAD, and the int callback logs the error and
            // resets the item.
            message.getEntity().ensureMediaPath(new ObjectRef.UpdateListener() {
                @Override
                public void onStringProperty(String propertyName, String oldValue) {
                    if (audioPlayer != null) {
                        // The listener is attached before play so the first progress callback
                        // reaches this holder.
                        audioPlayer.setListener(AudioMessageViewHolder.this);
                        audioPlayer.play(oldValue);
                    }
                }

                @Override
                public void onLongProperty(String propertyName, long index, long size) {
                    setPlayState(MediaState.DOWNLOAD);
                }

                @Override
                public void onIntProperty(String propertyName, int errorCode, String errorMessage) {
                    Log.e(TAG, "downloadMediaPath errorCode={},message={}", errorCode, errorMessage);
                    stopPlayback();
                }
            });
        }
    }

    /**
     * A malformed URL only prints the stack trace; nothing opens.
     */
    private static void openUrl(LinkPreviewUtil.LinkPreview preview, View view) {
        try {
            UiUtils.openUrl(ApplicationDelegate.getContext(), new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when this holder has obtained the player and it is playing. It pauses, stops and
     * resets the item, then clears playingMessage.
     */
    public void stopPlayer() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            audioPlayer.stop();
            setPlayState(MediaState.NORMAL);
            playingMessage = null;
        }
    }

    /**
     * A missing item or state is drawn as NORMAL. With no item the duration is zero. NORMAL shows
     * the play icon and duration and resizes the bar. DOWNLOAD adds the download spinner. PLAYING
     * shows the pause icon and uses the item's index as the progress. Any other state blanks the
     * icon and shows 0.
     */
    public void updateAudioUi() {
        long duration = 0;
        MediaState state = null;
        if (audioMessage != null) {
            duration = audioMessage.getEntityId();
            state = audioMessage.getOwner();
        }
        // Hidden first so that only the DOWNLOAD branch turns it back on.
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }

            if(state ==null){
                state = MediaState.NORMAL;
            }

            if(state  == MediaState.NORMAL){

                playButton.setImageResource(ResourceIdsMain.ic_play);
                String durationStr = DurationFormatter.format(duration, "m:ss");
                durationText.setText(durationStr);
                ViewGroup.LayoutParams layoutParams = playbackProgress.getLayoutParams();
                // The bar width comes from the duration and is set only in the NORMAL branch, so
                // the other states keep the last width.
                layoutParams.width = ViewHelper.computeBarWidth(duration);
                playbackProgress.setLayoutParams(layoutParams);
                playbackProgress.setProgress(0);

            } else if(state == MediaState.DOWNLOAD ){

                playButton.setImageResource(ResourceIdsMain.ic_play);
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.VISIBLE);
                }
                String durationStr = DurationFormatter.format(duration, "m:ss");
                durationText.setText(durationStr);
                playbackProgress.setProgress(0);

            } else if(state == MediaState.PLAYING){

                playButton.setImageResource(ResourceIdsMain.ic_pause);
                if (audioMessage != null) {
                    playbackProgress.setProgress(audioMessage.getIndex());
                    String durationStr = DurationFormatter.format((long) audioMessage.getEntityId(), "m:ss");
                    durationText.setText(durationStr);

                }

            } else {
                playButton.setImageResource(0);
                durationText.setText("0");
                playbackProgress.setProgress(0);
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
            }


        // User interaction is enabled while this holder shows PLAYING; no state disables it.
        if (state == MediaState.PLAYING) {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        }
    }

    /**
     * Each tick marks the item PLAYING and stores a percentage in its index and a remainder in its
     * progress. The row is redrawn only when the playing item is the one bound here.
     */
    @Override
    public void onProgress(float progress, float realDuration) {
        setPlayState(MediaState.PLAYING);
        if (playingMessage != null) {
            // step is progress minus realDuration. For example, progress 1000 and realDuration 250
            // give step 750, which is not below 400, so the index becomes (int)(25000 / 1000) = 25
            // and the stored progress becomes 750.
            float step = progress - realDuration;
            if (step < 400) {
                playingMessage.setIndex((int) (100 * progress / progress));
                playingMessage.setProgress(0.0F);
            } else {
                playingMessage.setIndex((int) (100 * realDuration / progress));
                playingMessage.setProgress(step);
            }
            if (playingMessage.equals(audioMessage)) {
                updateAudioUi();
            }
        }
    }

    /**
     * Resets the state before clearing playingMessage, because setPlayState needs it to find the
     * item.
     */
    @Override
    public void onCompleted() {
        setPlayState(MediaState.NORMAL);
        playingMessage = null;
    }

    /**
     * Unlike onCompleted, this keeps playingMessage set.
     */
    @Override
    public void onStopped() {
        setPlayState(MediaState.NORMAL);
    }

    @Override
    public void bind(int position) {
        // When highlighted is set, position 0 is skipped entirely and keeps whatever it showed
        // before.
        if (highlighted && position == 0) {
            return;
        }

        super.bind(position);
        if (model != null) {
            nameView.setVisibility(View.GONE);
            // Media posts show the audio row and hide the text. Other posts show the text and link
            // preview and hide the audio row.
            if (model.hasMedia()) {
                audioLayout.setVisibility(View.VISIBLE);
                this.contentView.setVisibility(View.GONE);
                this.updateAudioUi();

                // Reattached on every bind. It reads audioMessage only when tapped, so it plays
                // whichever post is bound at that time.
                playButton.setOnClickListener((v) -> onPlayClick(v));
            } else {
                this.contentView.setVisibility(View.VISIBLE);
                int lines = maxLines;
                if (lines != 0) {
                    contentView.setMaxLines(lines);
                }

                TextUtils.TruncateAt at = ellipsize;
                if (at != null) {
                    contentView.setEllipsize(ellipsize);
                }

                String text = BinderCommentUtil.getDisplayName(model);
                if (model.isModified()) {
                    // A fixed marker string is appended to modified posts before the text is set.
                    text += "~!@#_EDIT_TAG_~!@#";
                }
                contentView.setText(text);

                updateAttachmentView();
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setShown(boolean flag) {
        super.setShown(flag);
    }

    @Override
    public void setModel(Post model) {
        super.setModel(model);

        audioMessage = BinderItem.of(this.model);
    }

    /**
     * Passes handlebackPress and its negation to the base class. The content width and max width
     * are both the screen width minus UiUtils.dpToPx(context, 32).
     */
    public AudioMessageViewHolder(Context context, View view, FeedItemListener viewtype,
                                  OnContentClickListener listener, MessageHost host,
                                  View.OnClickListener onClickListener, boolean handlebackPress) {
        super(context, view, viewtype, handlebackPress, !handlebackPress);

        contentView = view.findViewById(ViewIds.rich_text_content);
        contentView.setImgClickable(true);
        contentView.setTextColor(ThemeColors.getColor(contentView, AttrRes.content_text_color));
        contentView.setContentWidth((int) UiUtils.getScreenSize(this.context).width - UiUtils.dpToPx(context, 32.0F));
        contentView.setMaxWidth((int) UiUtils.getScreenSize(this.context).width - UiUtils.dpToPx(context, 32.0F));
        contentView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
            @Override
            public void onViewClick(View v) {

            }

            @Override
            public void onImageClick(ImageView iv) {
                UiUtils.openImageFromTag(AudioMessageViewHolder.this.context, iv);
            }

            @Override
            public void onButtonClick(View buttonView) {
                if (listener3 != null) {
                    listener3.onContentClick(buttonView);
                }
            }

            @Override
            public void onSpanClick(ItemEntry span) {

            }

            @Override
            public boolean onViewLongClick(View v) {
                // Long presses on parts of the rich text are forwarded to the row view, so the
                // row's own long-click handling runs. The listener set on contentView below does
                // the same.
                view.performLongClick();
                return true;
            }
        });

        contentView.setOnLongClickListener((v) -> onLongClickContent(view, v));

        attachmentLayout = view.findViewById(ViewIds.link_preview_container);
        progressLayout = view.findViewById(ViewIds.link_preview_status_layout);
        previewLayout = view.findViewById(ViewIds.link_preview_content_layout);
        statusText = view.findViewById(ViewIds.link_preview_host_text);
        titleText = view.findViewById(ViewIds.link_preview_title);
        subtitleText = view.findViewById(ViewIds.link_preview_subtitle);
        previewImage = view.findViewById(ViewIds.link_preview_image);
        placeholderImage = view.findViewById(ViewIds.link_preview_placeholder);
        retryIcon = view.findViewById(ViewIds.link_preview_retry_icon);
        progressIndicator = view.findViewById(ViewIds.link_preview_progress);

        audioLayout = view.findViewById(ViewIds.audio_layout);
        playButton = view.findViewById(ViewIds.audio_play_button);
        downloadProgress = view.findViewById(ViewIds.audio_download_progress);
        playbackProgress = view.findViewById(ViewIds.audio_playback_progress);
        durationText = view.findViewById(ViewIds.audio_duration_text);
        // Receives the button clicks from the rich text.
        listener3 = listener;
    }

    @Override
    public void onPostBind(View view, int position) {
        // intentionally blank
    }
}
