package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import app.ui.BaseListAdapter;
import core.AppObjectFactory;
import app.ApplicationDelegate;
import app.pdf.form.DecoratedFeed;
import app.pdf.form.MediaState;
import app.flags.FlagManager;
import java.util.HashMap;
import java.util.List;

import app.feed2.MediaItemHolder;

import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.chat.settings.ChatConfig;
import theme.ThemeColors;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

	private ChatConfig chatSession;

	private Context context2;

	private boolean hasHeader = false;

	private int textColor2 = 0;
	private int fileTextColor = 0;
	private int defaultTextColor = 0;
	private int accentColor = 0;

	private int badgeColor = 0;
	private int badgeColor2 = 0;
	private int badgeColor3 = 0;

	private int accentColor2 = 0;

	private int quaternaryColor = 0;
	private int dividerColor2 = 0;

	private BoardUser boardUser;

	private Bitmap cachedBitmap;
	private Bitmap cachedBitmapAlt;

	private BitmapDrawable avatarDrawable;
	private BitmapDrawable badgeDrawable;
	private BitmapDrawable markerDrawable;
	private BitmapDrawable statusDrawable;
	private BitmapDrawable overlayDrawable;
	private BitmapDrawable indicatorDrawable;

	protected ItemFormatter textFormatter;

	private ActionListener listener;

	HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

	private List<Boolean> expandedStates;

	/**
	 * This looks up the optional row views. Any of them may be absent from a layout, so later
	 * binding checks them for null.
	 */
	private void findViews(ViewHolder holder, View view) {
		holder.statusBadge = (ImageView) view.findViewById(ViewIds.statusBadge);
		holder.uploadProgress = (ProgressBar) view.findViewById(ViewIds.uploadProgress);
		holder.rowContainer = (ViewGroup) view.findViewById(ViewIds.rowContainer);
		holder.avatar = (MXAvatarImageView) view.findViewById(ViewIds.avatar);
		if (holder.avatar != null) {
			// The avatar border is 2 wide. The adapter handles taps and long presses on the
			// avatar.
			holder.avatar.setBorderColor(2, getContext().getResources().getColor(ColorRes.avatarBorder));
			holder.avatar.setOnClickListener(this);
			holder.avatar.setOnLongClickListener(this);
		}
		holder.labelText = (TextView) view.findViewById(ViewIds.labelText);
		holder.nameAndTime = (NameAndTimeTextView) view.findViewById(ViewIds.nameAndTime);
		holder.tagText = (AppCompatTextView) view.findViewById(ViewIds.tagText);
		holder.pinIcon = (ImageView) view.findViewById(ViewIds.pinIcon);
		if (holder.pinIcon != null) {
			holder.pinIcon.setOnClickListener(this);
		}
		holder.overlayIcon = (ImageView) view.findViewById(ViewIds.overlayIcon);
	}

	// bind message text to item view
	private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
		BinderFeed binderFeed = item.getFeed();
		if (binderFeed.getType() == 610) {
			bindTodoText(holder, item);
		} else {
			SpannableStringBuilder spannableStringBuilder = textFormatter.buildSpannable(context, item);
			if (holder.timeText != null) {
				holder.timeText.setMaxLines(Integer.MAX_VALUE);
				holder.timeText.setText(spannableStringBuilder);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	// bind quoted post
	private void bindQuote(ViewHolder holder, Post post, DecoratedFeed item) {
		bindFileEntry(holder, post, item);
	}

	// the VCF file could not be parsed, show it as a normal file
	private void fallbackToFile(DecoratedFeed item) {
		Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
		// Type 8 makes the row render as a plain file. The item itself is changed, and every row
		// is rebound.
		item.type = 8;
		notifyDataSetChanged();
	}

	private void updateBadge(ViewHolder holder, BinderFeed item) {
		if (holder.lockIcon == null || item == null) {
			return;
		}

		if (!isDisplayable(item)) {
			holder.lockIcon.setVisibility(View.GONE);
			return;
		}

		BinderPage binderPage = item.getFirstPage();
		if (binderPage == null) {
			holder.lockIcon.setVisibility(View.GONE);
			return;
		}

		// Only page type 20 shows the lock icon. Every other case, including a missing page or an
		// item that is not displayable, hides it.
		if (binderPage.getPageType() == 20) {
			holder.lockIcon.setVisibility(View.VISIBLE);
		} else {

			holder.lockIcon.setVisibility(View.GONE);
		}
	}

	// update text color of the item
	private void applyTextColor(DecoratedFeed pageWrapper, ViewHolder layoutHolder) {
		if (pageWrapper == null || layoutHolder == null) {
			return;
		}

		int color;
		if (pageWrapper.isSharedFeed()) {
			color = this.textColor2;
		} else {
			color = defaultTextColor;
		}

		// A colour of 0 means it is not configured, so the layout's own text colour is kept.
		if (color != 0) {
			layoutHolder.richText.setTextColor(color);
		}
	}

	/**
	 * This sizes and loads a page thumbnail. last marks the page where GIFs may play or offer a
	 * download button.
	 */
	private void bindImagePreview(ViewHolder holder, Document2 item, BinderPage page, boolean last) {

		if (holder.checkIcon != null) {
			holder.checkIcon.setVisibility(View.GONE);
		}

		if (holder.progressContainer != null) {
			holder.progressContainer.setVisibility(View.VISIBLE);
		}

		if (page == null) {
			if (holder.progressContainer != null) {
				holder.progressContainer.setVisibility(View.GONE);
			}
			holder.iconView.setVisibility(View.GONE);
			// Clearing the tag keeps a recycled view from carrying the thumbnail tag of the row it
			// showed before.
			holder.iconView.setTag(ViewIds.thumbnailTag, "");
			if (holder.nameLabel != null) {
				holder.nameLabel.setVisibility(View.GONE);
			}
			return;
		}

		if (page.getPageType() == 60 && !page.hasThumbnail()) {
			ViewGroup.LayoutParams lp = holder.progressContainer.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.progressContainer.setLayoutParams(lp);
			holder.iconView.setImageResource(ResourceIdsMain.gifPlaceholder);
			holder.iconView.setTag(ViewIds.thumbnailTag, "");
			return;
		}

		holder.iconView.setVisibility(View.VISIBLE);

		long rotate = page.getRotate();
		int originalWidth = 0;
		int originalHeight = 0;
		// A rotation of 0 or 180 keeps the orientation, and 90 or 270 swaps the sides. For
		// example, an 800x600 page rotated 90 is laid out as 600 wide and 800 high.
		if (rotate % 180 == 0) {
			originalWidth = (int) page.getWidth();
			originalHeight = (int) page.getHeight();
		} else {
			originalWidth = (int) page.getHeight();
			originalHeight = (int) page.getWidth();
		}

		float scaleForLargeSize = BitmapUtils.getScaleForLargeSize(originalWidth, originalHeight);
		int maxWidth = (int) (originalWidth * scaleForLargeSize);
		int maxHeight = (int) (originalHeight * scaleForLargeSize);

		// A page with no stored size scales to 0, so the default preview size is used instead.
		if (maxWidth == 0 || maxHeight == 0) {
			maxWidth = context2.getResources().getDimensionPixelSize(DimenRes.previewDefaultWidth);
			maxHeight = context2.getResources().getDimensionPixelSize(DimenRes.previewDefaultHeight);
		}

		if (holder.progressContainer != null) {
			int defaultSize = context2.getResources().getDimensionPixelSize(DimenRes.previewMinSize);
			ViewGroup.LayoutParams lp = holder.progressContainer.getLayoutParams();
			// Each side is clamped up to previewMinSize, so a 40x300 preview with a 100 minimum
			// gets a 100x300 container.
			lp.width = maxWidth < defaultSize ? defaultSize : maxWidth;
			lp.height = maxHeight < defaultSize ? defaultSize : maxHeight;
			holder.progressContainer.setLayoutParams(lp);
		}

		Drawable placeholder = PageHelper.createPlaceholder(maxWidth, maxHeight);

		if (last && page.isGifImage()) {
			// large GIFs off Wi-Fi show a download button instead of loading right away
			if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
				if (holder.checkIcon != null) {
					holder.checkIcon.setVisibility(View.VISIBLE);
					// The page and target image view ride on the button's tags so its click
					// handler can start the load later.
					holder.checkIcon.setTag(ViewIds.gifPageTag, page);
					holder.checkIcon.setTag(ViewIds.gifImageViewTag, holder.iconView);
				}
			} else {
				if (holder.checkIcon != null) {
					holder.checkIcon.setVisibility(View.GONE);
				}
				PageHelper.loadThumbnail(page, holder.iconView, placeholder);
			}
		} else {
			ImageLoader.loadPageThumbnailSized(page, holder.iconView, maxWidth, maxHeight);
		}
	}

	private void bindTodoText(ViewHolder holder, DecoratedFeed item) {
		BinderFeed binderFeed = item.getFeed();
		String todoTitle;
		String todoStatus = "";
		int valueOffset = 0;
		long todoDueTime = 0;
		boolean isCompeleted = false;
		IconType typeIcon = null;

		if (binderFeed.getType() == 610) {
			typeIcon = IconType.TODO;
			todoTitle = binderFeed.getActivityTodo().getName();
			todoStatus = " [ICONTAG] " + todoTitle;
			todoDueTime = binderFeed.getTodoDueDate();
			isCompeleted = binderFeed.getActivityTodo().isCompleted();
			valueOffset = todoTitle.length();
		} else {
			BaseTask task = binderFeed.getFlow();
			if (task != null) {
				todoDueTime = binderFeed.getFlowDueDate();
				typeIcon = IconType.TODO;
				todoTitle = task.getName();
				isCompeleted = task.isCompleted();
				valueOffset = todoTitle.length();
				if (typeIcon != null) {
					todoStatus = " [ICONTAG] " + todoTitle;
				} else {
					todoStatus = " " + todoTitle;
				}
			}
		}

		String deadlineTime = context2.getString(StringRes.dueOn, AndroidUtils.formatTimestamp(todoDueTime));
		String statusText = deadlineTime + todoStatus;

		SpannableString spannableStatusString = new SpannableString(statusText);
		// the [ICONTAG] placeholder is covered by the type icon
		if (typeIcon != null) {
			// 9 is the length of "[ICONTAG]" and 33 is SPAN_EXCLUSIVE_EXCLUSIVE. indexOf finds the
			// first match, so the deadline text must not contain the tag.
			spannableStatusString.setSpan(createTypeIconSpan(item, typeIcon), statusText.indexOf("[ICONTAG]"), statusText.indexOf("[ICONTAG]") + 9, 33);
		}
		spannableStatusString.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(context2, ColorIds.captionColor, 0)), 0, statusText.length() - todoStatus.length(), 33);
		if (isCompeleted) {
			// valueOffset is the title length, so only the title is struck through and the
			// deadline and icon are not.
			spannableStatusString.setSpan(new StrikethroughSpan(), statusText.length() - valueOffset, statusText.length(), 33);
		}

		if (holder.timeText != null) {
			holder.timeText.setMaxLines(2);
			holder.timeText.setText(spannableStatusString);
		}
	}

	private void showPositionPreview(final ViewHolder layoutHolder, final BinderPage page, final Position position) {
		if (page == null || page.isDeleted()) {
			Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
			return;
		}

		String thumbPath = page.getThumbnailPath();
		if (TextUtils.isEmpty(thumbPath)) {
			// Without a cached thumbnail the avatar is shown instead. Both loads are posted to run
			// after the current bind.
			layoutHolder.commentPreview.post(() -> loadAvatar(page, layoutHolder, position));
		} else {
			layoutHolder.commentPreview.post(() -> loadPagePreview(layoutHolder, thumbPath, position, page));
		}
	}

	/**
	 * This binds a meeting row, hiding upload progress for unavailable items and showing the retry
	 * views when a retry is needed.
	 */
	private void bindMeetingRow(ViewHolder holder, DecoratedFeed item, Context context) {
		BinderFeed feed = item.getFeed();
		// A locked feed that is not hidden is marked deleted in a posted task that runs after this
		// bind returns. The rest of the row is left unbound.
		if (ItemStatusText.isLocked(feed) && !item.isHidden() && holder.downloadProgress != null) {
			holder.downloadProgress.post(() -> {
				markAsDeleted(item);
			});
			return;
		}

		boolean hideProgress = item.isUnavailable();

		if (holder.uploadProgress != null) {
			holder.uploadProgress.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
		}

		if (holder.previewImage != null) {
			holder.previewImage.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
		}

		if (holder.downloadProgress != null) {
			holder.downloadProgress.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
			// The fractional progress percent is truncated toward zero.
			holder.downloadProgress.setProgress((int) feed.getProgressPercent());
		}

		bindHeaderRow(holder, item, true);
		bindTitleText(holder, item, context);
		updateBadge(holder, feed);
	}

	private void bindPreviewView(ViewHolder holder, BinderPage page, Position annotation, DecoratedFeed item) {
		if (holder.checkIcon != null) {
			holder.checkIcon.setVisibility(View.GONE);
		}

		holder.commentPreview.setVisibility(View.VISIBLE);
		holder.progressContainer.setVisibility(View.GONE);
		holder.commentPreview.setTag(item);
		showPositionPreview(holder, page, annotation);
	}

	private void bindTransaction(DecoratedFeed item, ViewHolder holder) {

		BaseTask task = item.getFeed().getTodo();
		String todoText = task.getName();
		if (holder.errorText != null) {
			if (!TextUtils.isEmpty(todoText)) {
				holder.errorText.setText(todoText);
			} else {
				holder.errorText.setText("");
			}
		}

		if (holder.progressContainer != null) {
			holder.progressContainer.setVisibility(View.VISIBLE);
			holder.progressContainer.setBackground(null);
		}

		if (holder.iconView != null) {
			holder.iconView.setImageResource(ResourceIdsMain.transactionIcon);
			holder.iconView.setVisibility(View.VISIBLE);
		}

		if (holder.nameLabel != null) {
			holder.nameLabel.setVisibility(View.VISIBLE);
			String createdBy = ActorNames.getNameForContact(task.getCreator());
			holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.createdBy, createdBy));
		}
	}

	private void bindSenderLine(ViewHolder holder, Binder2 reference, boolean show, boolean isEnabled) {

		if (reference != null) {
			int threadColor;

			// The colour depends on enabled state and on show, where show is the reference's
			// deleted flag. A colour of 0 means it is not configured, and the fallbacks below
			// apply.
			if (isEnabled) {
				if (show) {
					threadColor = quaternaryColor;
				} else {
					threadColor = badgeColor3;
				}
			} else {
				if (show) {
					threadColor = accentColor2;
				} else {
					threadColor = badgeColor;
				}
			}

			List<EntityBase> referenceFileList = reference.getReferenceFiles();
			// Only the first reference file is shown, and an empty list leaves the action
			// container as it was.
			if (referenceFileList != null && !referenceFileList.isEmpty()) {
				EntityBase entity = referenceFileList.get(0);
				if (entity != null) {
					String title = PageHelper.getDisplayName(entity);
					holder.actionContainer.setVisibility(View.VISIBLE);
					holder.quoteText.setText(title);
				}
			}

			if (show) {
				holder.roleText.setVisibility(View.VISIBLE);
				holder.quoteText.setTextColor(threadColor == 0 ? ThemeColors.resolveViewColor(holder.quoteText, ColorIds.quoteColor) :
						threadColor);
			} else {
				holder.roleText.setVisibility(View.GONE);
				holder.quoteText.setTextColor(threadColor == 0 ? accentColor : threadColor);
			}
		}
	}

	/**
	 * Later sources override earlier ones: the global flag, then the chat session, then the
	 * profile settings when present. Enterprise defaults to enabled when there is no binder
	 * manager. The result is always false when the adapter has a header.
	 */
	private boolean isActionAllowed() {
		boolean readReceiptEnabled = FlagManager.getInstance().isEnabled(ChatFeature.readReceipt);
		if (this.chatSession != null) {
			readReceiptEnabled = this.chatSession.isReadReceiptEnabled();
		}
		if (MyProfileInteractorImpl.getInstance().getSettings() != null) {
			readReceiptEnabled = MyProfileInteractorImpl.getInstance().getSettings().isReadReceiptEnabled();
		}

		boolean enterpriseEnabled = true;
		if (AppObjectFactory.getInstance().getBinderManager() != null) {
			enterpriseEnabled = AppObjectFactory.getInstance().getBinderManager().isEnterpriseEnabled();
		}

		return readReceiptEnabled && enterpriseEnabled && !hasHeader;
	}

	private void bindPlainText(ViewHolder holder, String text) {

		// strip line breaks
		if (holder.errorText != null) {
			if (!TextUtils.isEmpty(text)) {
				// Only "\n" is removed, and any "\r" stays in the text.
				holder.errorText.setText(text.replace("\n", ""));
			} else {
				holder.errorText.setText("");
			}
		}
	}

	private static void loadPagePreview(ViewHolder holder, String path, Position position, BinderPage page) {
		holder.commentPreview.showPreview(path, position.getCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), position.getX(), position.getY(), page.getRotate());
	}


	// bind the referenced file
	private void bindContentSummary(ViewHolder holder, DecoratedFeed item) {
		if (item == null) {
			return;
		}
		Binder2 reference = item.getFeed().getSignatureReference();

		if (reference != null) {
			bindSenderLine(holder, reference, reference.isDeleted(), item.isSharedFeed());
		}
	}

	// bind sender name and time
	private void bindTimeAndName(ViewHolder holder, DecoratedFeed item) {
		BinderFeed feed = item.getFeed();
		BinderEntity binder = feed.getCurrentUser();
		BoardUser actor = feed.getActor2();
		long timestamp = feed.getTimestamp();
		String displayName;
		// Type 10 rows name the sender by description, falling back to the sender email when the
		// description is empty.
		if (item.getType() == 10) {
			displayName = item.getFeed().getDescription();
			if (TextUtils.isEmpty(displayName)) {
				displayName = item.getFeed().getSenderEmail();
			}
		} else {
			// In an inbox, an action by an active guest is shown under the current user's name.
			if (binder != null && binder.isInbox() && actor != null && actor.isActiveGuest()) {
				displayName = AppObjectFactory.getInstance().getUserManager().getCurrentUser().getDisplayName();
			} else {
				displayName = ItemStatusText.getActorName(feed);
			}
		}

		if (holder.nameAndTime != null) {
			ViewGroup.LayoutParams layoutParams = holder.nameAndTime.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.nameAndTime.setLayoutParams(layoutParams);

			if (dividerColor2 != 0) {
				holder.nameAndTime.setTimeTextColor(dividerColor2);
			}

			// The name is shown only for rows that are not shared and whose position needs a
			// header. Other rows show the time alone with an empty name.
			if (!item.isSharedFeed() && shouldShowHeader(positionOf(item))) {
				if (badgeColor2 != 0) {
					holder.nameAndTime.setNameTextColor(badgeColor2);
				}

				holder.nameAndTime.setVisibility(View.VISIBLE);
				if (holder.tagText != null) {
					if (actor != null && actor.hasLabel()) {
						holder.tagText.setVisibility(View.VISIBLE);
					}
				}
				String timeAsString = CountFormatter.formatTime(timestamp);
				holder.nameAndTime.setNameAndTime(displayName, " - " + timeAsString);
			} else {

				if (holder.tagText != null) {
					holder.tagText.setVisibility(View.GONE);
				}
				holder.nameAndTime.setVisibility(View.VISIBLE);
				String timeAsString = CountFormatter.formatTime(timestamp);
				holder.nameAndTime.setNameAndTime("", timeAsString);
			}
		}
	}

	private void bindFileItem(ViewHolder holder, DecoratedFeed item, final Context context) {
		resetColors(holder, item);
		bindTitleText(holder, item, context);
		if (holder.checkIcon != null) {
			// The play button and the retry views are never visible together.
			int checkIconVisibility = item.needsRetry() ? View.GONE : View.VISIBLE;
			holder.checkIcon.setVisibility(checkIconVisibility);
			holder.checkIcon.setTag(item);
		}

		Object tag = item.getTag();
		// The item's tag holds the playback state, so the button shows pause while playing and
		// play otherwise.
		if (tag instanceof MediaState) {
			MediaState mediaState = (MediaState) tag;
			if (holder.checkIcon != null) {
				if (mediaState == MediaState.PLAYING) {
					holder.checkIcon.setImageResource(ResourceIdsMain.pauseIcon);
				} else {
					holder.checkIcon.setImageResource(ResourceIdsMain.playIcon);
				}
			}
		}

		if (holder.uploadProgress != null) {
			BinderPage page = item.getFeed().getFirstPage();
			// Progress shows while there is no page or the page is not yet on the server. The play
			// button stays disabled until then.
			boolean showProgress = page == null || !page.isServerPage();
			holder.uploadProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			if (holder.checkIcon != null) {
				holder.checkIcon.setEnabled(!showProgress);
			}
		}

		if (holder.previewImage != null) {
			holder.previewImage.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
		}

		if (holder.downloadProgress != null) {
			holder.downloadProgress.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
			holder.downloadProgress.setProgress((int) item.getFeed().getProgressPercent());
		}
	}

	private void bindFullItem(ViewHolder holder, DecoratedFeed item, final Context context) {
		bindItemContent(holder, item, context);
		bindEntity2(holder, item);
	}

	/**
	 * This does nothing for a null item or for a feed without email attachments.
	 */
	private void bindAttachments(DecoratedFeed item, ViewHolder holder) {
		if (item == null) {
			return;
		}

		List<FileItem> attachlist = item.getFeed().getEmailAttachmentFiles();
		if (attachlist == null || attachlist.isEmpty()) {
			return;
		}

		resetViews(holder);
		// The item is flagged before its attachment views are added. Each attachment view gets its
		// index in the list.
		item.setFlagged(true);
		for (int i = 0; i < attachlist.size(); i++) {
			addFileItemView(holder.actionContainer, attachlist.get(i), item, i);
		}

		if (holder != null && holder.optionViews != null && holder.optionViews.length > 0) {
			holder.optionViews[0].setVisibility(View.VISIBLE);
		}
	}

	private void bindQuoteItem(ViewHolder holder, DecoratedFeed item, Post post) {
		if (post == null) {
			return;
		}

		// Posts with media are drawn by the payload view. Text-only posts go through the rich text
		// view.
		if (post.hasMedia()) {
			if (holder.linkLayout != null) {
				holder.linkLayout.setVisibility(View.VISIBLE);
			}
			if (holder.payload != null) {
				holder.payload.setKeepWidth(true);
				holder.payload.bind(item);
			}
		} else {
			String before = "[QUOTE]";
			String quoteMsg = BinderCommentUtil.getDisplayName(post);
			String text = before + quoteMsg;
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
			spannableStringBuilder.setSpan(createTypeIconSpan(item, IconType.QUOTE), text.indexOf("[QUOTE]"), text.indexOf("[QUOTE]") + 7, 33);
			if (holder.richText != null) {
				holder.richText.setVisibility(View.VISIBLE);
				// the text view turns these tags into the quote and edited markers
				if (post.isModified()) {
					holder.richText.setText("~!@#_QUOTE_TAG_~!@#" + quoteMsg + "~!@#_EDIT_TAG_~!@#");
				} else {
					holder.richText.setText("~!@#_QUOTE_TAG_~!@#" + quoteMsg);
				}
			}
		}
	}

	enum IconType {
		QUOTE,
		FILE,
		MEET,
		TODO,
		TRANSACTION
	}
}
