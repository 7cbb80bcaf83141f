/*
 * Binds one feed row of a recycled list from the adapter's DecoratedFeed and routes its clicks to
 * a FeedItemClickListener. The constructor looks up every child view it may use; any of them can
 * be absent from a given layout, which is why each use is null-checked. bind(pos) fills the fields
 * common to every row, then dispatches on FeedAdapter.getDataViewType to one of the private bind
 * helpers. setMaxLines and setEllipsize only store values that those helpers apply at bind time,
 * so they must be called before bind. Because holders are reused, bind first resets optional views
 * (caption, extra layout, detail) that only some types show again.
 */
package app.feed2;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ApplicationDelegate;
import app.pdf.form.DecoratedFeed;
import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.ui2.BaseViewHolder;
import richtext.ItemEntry;

import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.MemberPermissionUtil;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class FeedItemViewHolder extends BaseViewHolder implements View.OnClickListener {

	private static final String LOG_TAG = "i";

	private FeedItemClickListener clickListener;
	private TextView subtitleView;
	private TextView timeView;
	private FlexibleRichTextView contentView;
	private ImageView actionIcon;
	private ProgressBar progressBar;
	private TextView dateView;
	private TextView labelView;
	private TextView detailView;
	private TextView captionView;
	private TextView badgeView;
	private TextView actionText;
	private ImageView arrowView;
	private NameAndTimeTextView nameAndTimeView;
	private MXAvatarImageView avatarView;
	private ImageView statusIcon;
	private ImageView iconView;
	private LinearLayout extraLayout;
	private Button actionButton;

	/**
	 * Stored from the constructor argument; nothing in this class reads it.
	 */
	private int layoutMode = 0;
	public MediaItemHolder attachmentHelper;
	/**
	 * Null means the content view keeps its own ellipsize setting.
	 */
	private TextUtils.TruncateAt ellipsize;
	/**
	 * Zero means the content view keeps its own line limit.
	 */
	private int maxLines;
	private FeedAdapter adapter;
	/**
	 * The user whose avatar was most recently requested. Async avatar callbacks compare against
	 * it, so a result arriving after the holder was rebound to another row is ignored.
	 */
	private BoardUser avatarUser;

	public FeedItemViewHolder(View view, FeedItemClickListener listener, FeedAdapter adapter, int type, int layoutMode, boolean isPublic) {
		// The second argument is the negation of isPublic. In public mode the action button gets
		// no click listener and the action text gets no long-click forwarding.
		super(view, !isPublic);
		clickListener = listener;
		this.adapter = adapter;
		nameAndTimeView = view.findViewById(ViewIds.tv_name_and_time);
		avatarView = view.findViewById(ViewIds.iv_avatar);

		statusIcon = view.findViewById(ViewIds.iv_status);
		subtitleView = view.findViewById(ViewIds.tv_subtitle);
		timeView = view.findViewById(ViewIds.tv_time);
		contentView = view.findViewById(ViewIds.tv_content);
		actionIcon = view.findViewById(ViewIds.iv_action);
		progressBar = view.findViewById(ViewIds.progress_bar);

		attachmentHelper = new MediaItemHolder(view);
		dateView = view.findViewById(ViewIds.tv_date);
		iconView = view.findViewById(ViewIds.iv_icon);
		labelView = view.findViewById(ViewIds.tv_label);
		detailView = view.findViewById(ViewIds.tv_detail);
		captionView = view.findViewById(ViewIds.tv_caption);
		badgeView = view.findViewById(ViewIds.tv_badge);
		arrowView = view.findViewById(ViewIds.iv_arrow);
		actionText = view.findViewById(ViewIds.tv_action);
		if (actionText != null) {
			actionText.setOnClickListener(this);
		}
		extraLayout = view.findViewById(ViewIds.layout_extra);
		actionButton = view.findViewById(ViewIds.btn_action);
		this.layoutMode = layoutMode;
		if (actionIcon != null) {
			actionIcon.setOnClickListener(this);
		}

		if (!isPublic) {
			if (actionText != null) {
				// Long clicks on the child are forwarded to the row's root view, so the row's own
				// long-click handling runs even when the touch lands on this child.
				actionText.setOnLongClickListener((View v) -> { view.performLongClick(); return true; });
			}
			if (actionButton != null) {
				actionButton.setOnClickListener(this);
			}
		}
		if (contentView != null) {
			contentView.setTextColor(ThemeColors.getColor(contentView, ColorIds.feed_content_text));
			contentView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
				@Override
				public void onViewClick(View v) {

				}

				@Override
				public void onImageClick(ImageView imageView) {
					// The image view's tag is read as its URL string. An empty tag opens nothing.
					String url = (String) imageView.getTag();
					if (!TextUtils.isEmpty(url)) {
						URL urlObj = null;
						try {
							urlObj = new URL(url);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						UiUtils.openUrl(ApplicationDelegate.getContext(), urlObj);
					}
				}

				@Override
				public void onButtonClick(View v) {

				}

				@Override
				public void onSpanClick(ItemEntry span) {

				}

				@Override
				public boolean onViewLongClick(View v) {
					view.performLongClick();
					return true;
				}
			});

			contentView.setOnLongClickListener((View v) -> { view.performLongClick(); return true; });
		}
	}

	private void bindTimeAndContent(BinderFeed item) {
		if (dateView != null) {
			dateView.setText(DateFormatter.formatTodayShortcut(item.getTimestamp()));
		}
		if (contentView == null) {
			return;
		}
		if (maxLines != 0) {
			contentView.setMaxLines(maxLines);
		}

		if (ellipsize != null) {
			contentView.setEllipsize(ellipsize);
		}
		contentView.setText(BinderFlowUtil.getFeedContent(item));
	}

	/**
	 * Picks the icon for the feed type. Types not listed leave resId at 0, in which case the icon
	 * view keeps whatever it showed before.
	 */
	private void bindIcon(BinderFeed item) {
		int resId = 0;
		boolean tinted = false;

		switch (item.getType()) {
			case 270:
			case 240:
				resId = ResourceIdsMain.ic_feed_page;
				tinted = true;
				break;
			case 271:
			case 230:
				resId = ResourceIdsMain.ic_feed_update;
				break;
			case 606:
			case 1206:
			case 1231:
				resId = ResourceIdsMain.ic_feed_reference;
				break;
			case 104:
			case 262:
			case 611:
				resId = ResourceIdsMain.ic_feed_request;
				break;
			case 801:
				resId = ResourceIdsMain.ic_feed_meet_invite;
				tinted = true;
				break;
			case 803:
				resId = ResourceIdsMain.ic_feed_meet_start;
				tinted = true;
				break;
			case 804:
				resId = ResourceIdsMain.ic_feed_meet_recording;
				tinted = true;
				break;
			case 800:
			case 802:
				resId = ResourceIdsMain.ic_feed_meet;
				tinted = true;
				break;
			case 805:
				resId = ResourceIdsMain.ic_feed_meet_end;
				tinted = true;
				break;
			case 806:
				resId = ResourceIdsMain.ic_feed_meet_cancel;
				tinted = true;
				break;
		}

		// A color filter is applied only for tinted cases and is cleared for the others.
		if (iconView != null && resId != 0) {
			iconView.setImageResource(resId);
			if (tinted) {
				iconView.setColorFilter(ThemeColors.getColor(iconView, ColorIds.feed_accent));
			} else {
				iconView.clearColorFilter();
			}
		}

	}

	/**
	 * bindIcon runs first, then type-specific extras, then the label text. For type 1200 with no
	 * signature file the method returns before the label is set.
	 */
	private void bindSystemMessage(BinderFeed item) {

		if (item == null) {
			return;
		}
		bindIcon(item);

		switch (item.getType()) {
			case 610:
				if (labelView != null) {
					labelView.setTextColor(ThemeColors.getColor(labelView, ColorIds.feed_label_highlight));
				}
				break;
			case 1200:
				SignatureFile file = item.getFeedSignatureFile();
				if (file == null) {
					return;
				}
				int status = file.getStatus2();
				// Only status 40 touches the detail view. It shows the signature_decline_reason
				// string formatted with the signee's message, or hides the view when the message
				// is empty.
				if (status == 40) {
					Signature signee = item.getFeedSignatureSignee();
					if (detailView != null && signee != null) {
						String message = signee.getMsg();
						if (!TextUtils.isEmpty(message)) {
							String text = ApplicationDelegate.getStringWithArgs(StringRes.signature_decline_reason, message);
							detailView.setText(text);
							detailView.setVisibility(View.VISIBLE);
						} else {
							detailView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 804:
				if (extraLayout != null) {
					// Re-shows the extra layout that bind hid for this view type, so the recording
					// button appears only on type 804 rows.
					extraLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
		String text = BinderFlowUtil.getFeedContent(item);
		if (labelView != null) {
			labelView.setText(text);
		}

	}

	/**
	 * Same steps as bindTimeAndContent: the date, then the line limit and ellipsize if set, then
	 * the feed content.
	 */
	private void bindRichTextWithTime(BinderFeed item) {
		if (dateView != null) {
			dateView.setText(DateFormatter.formatTodayShortcut(item.getTimestamp()));
		}

		if (contentView == null) {
			return;
		}
		if (maxLines != 0) {
			contentView.setMaxLines(maxLines);
		}
		if (ellipsize != null) {
			contentView.setEllipsize(ellipsize);
		}

		contentView.setText(BinderFlowUtil.getFeedContent(item));
	}

	/**
	 * Same steps as bindTimeAndContent, kept as a separate entry for its own view type.
	 */
	private void bindFormattedText(BinderFeed item) {
		if (dateView != null) {
			dateView.setText(DateFormatter.formatTodayShortcut(item.getTimestamp()));
		}

		if (contentView == null) {
			return;
		}

		if (maxLines != 0) {
			contentView.setMaxLines(maxLines);
		}
		if (ellipsize != null) {
			contentView.setEllipsize(ellipsize);
		}
		contentView.setText(BinderFlowUtil.getFeedContent(item));
	}

	private void bindTime(long feedTime) {
		if (timeView != null) {
			timeView.setText(DateFormatter.formatTodayShortcut(feedTime));
		}
	}

	/**
	 * Opens the session recording for the row's feed. A null feed or a null URL is only logged.
	 */
	private void playMeetRecording(BinderFeed feed) {
		if (feed != null) {
			String recordUrl = feed.getSessionRecordingUrl();
			if (recordUrl != null) {
				Log.d(LOG_TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
				UiUtils.openMediaFile(ApplicationDelegate.getContext(), recordUrl);
			} else {
				Log.e(LOG_TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
			}
		} else {
			Log.e(LOG_TAG, "PLAY_MEET_RECORDING, binderFeed is null");
		}
	}

	/**
	 * Shows the post's display name instead of the feed content. The content view is left
	 * untouched when the post is null.
	 */
	private void bindFileMessage(BinderFeed item, Post comment) {
		bindAvatarAndName(item);
		if (contentView != null && comment != null) {
			if (maxLines != 0) {
				contentView.setMaxLines(maxLines);
			}
			if (ellipsize != null) {
				contentView.setEllipsize(ellipsize);
			}
			String text = BinderCommentUtil.getDisplayName(comment);
			if (comment.isModified()) {
				// A fixed marker string is appended to the text of modified posts before it
				// reaches the rich text view.
				text += "~!@#_EDIT_TAG_~!@#";
			}
			contentView.setText(text);
		}
	}

	/**
	 * Delegates the attachment area to MediaItemHolder, which receives the whole DecoratedFeed
	 * rather than only the BinderFeed.
	 */
	private void bindAttachment(DecoratedFeed feedItem) {
		bindAvatarAndName(feedItem.getFeed());
		if (attachmentHelper != null) {
			attachmentHelper.bind(feedItem);
		}
	}

	private void bindPlaybackControls(BinderFeed item) {
		bindAvatarAndName(item);
		BinderEntity todoTask = null;
		if (item.getType() == 606) {
			todoTask = item.getTodoReference();
		} else if (item.getType() == 1206) {
			todoTask = item.getSignatureReference();
		} else if (item.getType() == 1231) {
			todoTask = item.getTransactionReference();
		}
		boolean deleted = false;
		if (todoTask != null) {
			deleted = todoTask.isDeleted();
			String taskName = BinderFileUtil.getEntityName(todoTask);
			if (actionText != null && !TextUtils.isEmpty(taskName)) {
				actionText.setText(taskName);
			}
		}
		// Server feeds show the arrow. Any other feed shows the progress bar instead.
		if (item.isServerFeed()) {
			if (arrowView != null) {
				arrowView.setVisibility(View.VISIBLE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			if (arrowView != null) {
				arrowView.setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		if (deleted) {
			if (badgeView != null) {
				badgeView.setVisibility(View.VISIBLE);
			}
			if (actionText != null) {
				actionText.setTextColor(ThemeColors.getColor(actionText, ColorIds.feed_deleted_text));
			}
		} else {
			if (badgeView != null) {
				badgeView.setVisibility(View.GONE);
			}
			if (actionText != null) {
				actionText.setTextColor(ThemeColors.getColor(actionText, ColorIds.feed_accent));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// On Android Q and later this stops force-dark from recoloring the accent text
					// that was just set.
					actionText.setForceDarkAllowed(false);
				}
			}
		}
	}

	/**
	 * Records avatarUser before starting any load. The status icon visibility comes from
	 * MemberPermissionUtil.canShareWith for the actor.
	 */
	private void bindAvatarAndName(BinderFeed feed) {
		BoardUser user = feed.getActor2();
		avatarUser = user;
		String avatar = null;
		if (user != null) {
			avatar = AvatarHelper.getAvatar(user);
		}
		if (statusIcon != null) {
			statusIcon.setVisibility(MemberPermissionUtil.canShareWith(user) ? View.VISIBLE : View.GONE);
		}
		if (avatarView != null) {
			// With no avatar available yet, the picture is loaded asynchronously. On success the
			// loaded value is shown, on error an empty picture with initials. Both are skipped if
			// the holder has been rebound meanwhile.
			if (TextUtils.isEmpty(avatar) && user != null) {
				AvatarHelper.loadAvatar(user, new EntityBase.PropertyListener() {
					@Override
					public void onStringProperty(String propertyName, String value) {
						if (avatarUser != user) {
							return;
						}
						avatarView.setAvatarPictureWithInitials(value, ActorNames.getInitialsFallback(user));
					}

					@Override
					public void onIntProperty(String propertyName, int result, String errorMessage) {
						if (avatarUser != user) {
							return;
						}
						avatarView.setAvatarPictureWithInitials("", ActorNames.getInitialsFallback(user));
					}

					@Override
					public void onLongProperty(String propertyName, long value, long defaultValue) {
					}
				});
			} else {
				avatarView.setAvatarPictureWithInitials(avatar, ActorNames.getInitialsFallback(user));
			}
		}
		if (subtitleView != null) {
			String actorName = ItemStatusText.getActorName(feed);
			subtitleView.setText(actorName);
		}
	}

	/**
	 * Sets the label from the feed content, then applies the same avatar, reference and status
	 * styling as view type 104.
	 */
	private void bindLabel(BinderFeed feed) {
		if (feed == null) {
			return;
		}
		String text = BinderFlowUtil.getFeedContent(feed);
		if (labelView != null) {
			labelView.setText(text);
		}
		bindPlaybackControls(feed);
	}

	private void bindCaption(BinderFeed feed) {
		if (dateView != null) {
			dateView.setText(DateFormatter.formatTodayShortcut(feed.getTimestamp()));
		}

		if (contentView != null) {
			if (maxLines != 0) {
				contentView.setMaxLines(maxLines);
			}
			if (ellipsize != null) {
				contentView.setEllipsize(ellipsize);
			}
			String content = BinderFlowUtil.getFeedContent(feed);
			contentView.setText(TextUtils.isEmpty(content) ? "" : content);
		}

		// The caption that bind hid is shown again only for type 1200 with status 40, at least one
		// signee and a non-empty signee message. The message is wrapped in curly quotes, e.g.
		// “message”.
		if (feed.getType() == 1200) {
			SignatureFile file = feed.getFeedSignatureFile();
			if (file == null) {
				return;
			}
			int status = file.getStatus2();
			if (status == 40 && file.fetchSignees() != null && !file.fetchSignees().isEmpty()) {
				Signature signee = feed.getFeedSignatureSignee();
				String message = signee.getMsg();
				if (captionView != null && !TextUtils.isEmpty(message)) {
					captionView.setVisibility(View.VISIBLE);
					captionView.setText(String.format("“%s”", message));
				}
			}
		}
	}

	@Override
	public void bind(int pos) {

		// The tag is set before the null-feed check, so clicks on the action text carry this row's
		// item even when it has no feed.
		DecoratedFeed feedItem = adapter.getItem(pos);

		if (actionText != null) {
			actionText.setTag(feedItem);
		}
		BinderFeed item = feedItem.getFeed();
		if (item == null) {
			return;
		}

		bindTime(item.getTimestamp());
		if (nameAndTimeView != null) {
			String actorName = ItemStatusText.getActorName(item);
			nameAndTimeView.setNameAndTime(actorName, DateFormatter.formatTodayShortcut(item.getTimestamp()));
		}

		// Reset on every bind. Only bindCaption shows it again, so a recycled row does not keep a
		// stale caption.
		if (captionView != null) {
			captionView.setVisibility(View.GONE);
		}

		// View types not listed below get only the time and the name/time line.
		int viewType = FeedAdapter.getDataViewType(item);
		switch (viewType) {
			case 106:
				bindLabel(item);
				break;
			case 110:
				bindTimeAndContent(item);
				break;
			case 105:
				// The extra layout and detail view are hidden here and re-shown by
				// bindSystemMessage only for the types that need them. The button's tag gives
				// playMeetRecording its feed.
				if (extraLayout != null) {
					extraLayout.setVisibility(View.GONE);
					actionButton.setTag(feedItem);
				}

				if (detailView != null) {
					detailView.setVisibility(View.GONE);
				}
				bindSystemMessage(item);
				break;
			case 107:
				bindFormattedText(item);
				break;
			case 108:
				bindRichTextWithTime(item);
				break;
			case 102:
				bindFileMessage(item, ItemStatusText.getExpiryFor(item));
				break;
			case 103:
				bindAttachment(feedItem);
				break;
			case 104:
				bindPlaybackControls(item);
				break;
			case 109:
				bindCaption(item);
				break;
		}
	}

	public void setEllipsize(TextUtils.TruncateAt ellipsize) {
		this.ellipsize = ellipsize;
	}

	public void onItemLongClick(View view, int position) {

	}

	@Override
	public void onClick(View v) {
		// feedItem is null when the clicked view's tag is not a DecoratedFeed. The listener
		// callbacks receive it as is, while the recording button does nothing without it.
		Object tag = v.getTag();
		DecoratedFeed feedItem = null;
		if (tag instanceof DecoratedFeed) {
			feedItem = (DecoratedFeed) tag;
		}
		int id = v.getId();
		if (id == ViewIds.iv_action) {
			if (clickListener != null) {
				clickListener.onActionClick(v, feedItem);
			}
		} else if (id == ViewIds.tv_action) {
			if (clickListener != null) {
				clickListener.onContentClick(v, feedItem);
			}
		} else if (id == ViewIds.btn_action) {
			if (feedItem != null) {
				playMeetRecording(feedItem.getFeed());
			}
		}
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public interface FeedItemClickListener {
		void onActionClick(View view, DecoratedFeed feedItem);

		void onContentClick(View view, DecoratedFeed feedItem);
	}

}
