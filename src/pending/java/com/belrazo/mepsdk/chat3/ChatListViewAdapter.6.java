package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.ApplicationDelegate;
import app.chat.settings.ChatConfig;
import app.pdf.form.DecoratedFeed;
import app.util.FileUtils2;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseListAdapter;
import ui.ClickEvent;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed>
                                                    implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern BELRAZO_URL_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    private ItemActionListener listener;
    private int highlightColor =0;
    private int fileTextColor = 0;
    private int ownSubTextColor = 0;
    private int defaultTextColor = 0;
    private int highlightIndex = 0;
    private int dividerColor = 0;
    private ChatConfig chatSession;

    private BitmapDrawable avatarDrawable;
    private BitmapDrawable bitmapDrawableTen;
    private BitmapDrawable bitmapDrawableOne;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable meetIcon;

    private Handler uiHandler = new Handler();
    private Context context2;
    private List<Boolean> expandedStates;

    public interface ItemActionListener {
        void onItemAction(ItemAction action, DecoratedFeed item, View view, Object param);
    }

    /**
     * A null card falls back to the plain file view, and so does any exception thrown while
     * binding. Both fallbacks are posted to amountText's message queue, so they run after the
     * current bind returns and only when that view exists. Views set before an exception keep
     * their values.
     */
    private void bindVCard(final ViewHolder holder, DecoratedFeed item, VCard vcard) {
        if (vcard == null) {
            if (holder.amountText != null) {
                holder.amountText.post(new Runnable() {
                    @Override
                    public void run() {
                        fallbackToFile(item);
                    }
                });
            }
            return;
        }
        try {
            if (holder.priceText != null) {
                holder.priceText.setTag(ViewIds.chat_item_tag_file_vcard, vcard);
            }
            // The parsed card is kept on the item, and on priceText as a tag, so later handling
            // can reuse it without parsing again.
            item.setVcard(vcard);

            String fullName = null;
            SimpleProperty fnProperty = vcard.getFormattedName();
            if (fnProperty != null) {
                // Without an FN property the name row shows an empty string, not null.
                fullName = (String) fnProperty.getValue();
            } else {
                fullName = "";
            }

            String first = "";
            String last = "";
            StructuredName nameProperty = vcard.getStructuredName();
            if (nameProperty != null) {
                // First and last stay empty only when the card has no N property; when it does,
                // the values come from that property as they are.
                first = nameProperty.getGiven();
                last = nameProperty.getFamily();
            }

            List<Photo> photoProperties = vcard.getPhotos();
            if (photoProperties != null && !photoProperties.isEmpty()) {
                // Only the first photo is used; a card with no photos gets an initials-only
                // avatar.
                Photo photo = photoProperties.get(0);
                byte [] photoData = photo.getData();
                if (holder.secondaryAvatar != null) {
                    holder.secondaryAvatar.setVisibility(View.VISIBLE);
                    holder.secondaryAvatar.setAvatarBytes(photoData, ActorNames.buildInitials(first, last));
                }
            } else {
                if (holder.secondaryAvatar != null) {
                    holder.secondaryAvatar.setVisibility(View.VISIBLE);
                    holder.secondaryAvatar.setAvatar(null, ActorNames.buildInitials(first, last));
                }
            }

            if (holder.amountText != null) {
                holder.amountText.setText(fullName);
                holder.amountText.setVisibility(View.VISIBLE);
            }
            if (holder.spinner != null) {
                // The spinner is hidden only after a successful bind; the error path leaves it as
                // it was.
                holder.spinner.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            if (holder.amountText != null) {
                holder.amountText.post(new Runnable() {
                    @Override
                    public void run() {
                        fallbackOnVCardError(item);
                    }
                });
            }
        }
    }

    /**
     * The badge needs all four conditions to hold: last of its group, feature flag on, editable
     * session, and an actor other than the binder description. These are checked left to right, so
     * actor2 is only read after the first three pass. Shared feeds and type 10 never show it.
     */
    private void updateStatusBadge(ViewHolder holder, DecoratedFeed item) {
        if (holder.statusBadge != null) {
            if (item.isSharedFeed() || item.getType() == 10) {
                holder.statusBadge.setVisibility(View.GONE);
            } else {
                BoardUser actor2 = item.getFeed().getActor2();
                if (isLastOfGroup(positionOf(item)) &&
                        FlagManager.getInstance().isEnabled(ChatFeature.feed_status_badge) &&
                        MyProfileInteractorImpl.getInstance().isEditable() &&
                        !actor2.getUserId().equals(MyProfileInteractorImpl.getInstance().getBinderDescription())) {
                    holder.statusBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.statusBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindPageImage(ViewHolder holder, DecoratedFeed item, boolean allowAutoLoad) {
        BinderFeed feed = item.getFeed();
        BoardItem flow = feed.getFlow();
        int minW = (int) context2.getResources().getDimension(DimenRes.mep_feed_preview_size);
        if (flow != null && flow.isFlowTodo()) {
            if (holder.progressContainer != null) {
                // The container is at least as wide as the name/time row plus 40dp, and never
                // narrower than minW. For example, with minW 200px, a 150px row plus 40dp (120px
                // at 3x density) gives 270px.
                int width = holder.nameAndTime.getRealWidth() + UiUtils.dpToPx(context2, 40.0F);
                if (width <= minW) {
                    holder.progressContainer.setMinimumWidth(minW);
                } else {
                    holder.progressContainer.setMinimumWidth(width);
                }
            }
        } else {
            holder.progressContainer.setMinimumWidth(minW);
        }

        if (holder.ownerText != null) {
            holder.ownerText.setVisibility(View.GONE);
        }

        BinderPage page = feed.getFirstPage();
        if (holder.checkIcon != null) {
            holder.checkIcon.setVisibility(View.GONE);
        }

        // Type 22 previews the original signature file instead of the attached file.
        Document2 doc2 = item.getType() == 22 ? feed.getFeedOriginalSignatureFile() : feed.getFile(); // could be null
        if (page == null) {
            // With no page, a generic file icon is shown in a box 1.2 times as wide as it is tall.
            // For example, minW 200px gives 240 x 200.
            holder.progressContainer.setMinimumWidth((int) (minW*1.2));
            holder.progressContainer.setMinimumHeight(minW);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setTag(ViewIds.tag_item_data, "");
            if (holder.iconView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.iconView.setLayoutParams(layoutParams);
            }
            FileItem fileItem = feed.getResource();
            // The resource's file is used only when the feed itself carries none.
            if (doc2==null && fileItem!=null) {
                doc2 = fileItem.getResourceFile();
            }
            if (doc2 != null) {
                holder.iconView.setImageResource(FileUtils2.getIconResource(doc2, true));
            } else {
                holder.iconView.setImageResource(DrawableRes.mep_chat_item_default_image_bg);
            }
        } else {
            holder.progressContainer.setMinimumWidth(minW);
            holder.progressContainer.setMinimumHeight(minW);

            holder.iconView.setVisibility(View.VISIBLE);
            int externalCount = 0;
            if (doc2 != null) {
                externalCount = doc2.getPageCount();
            }

            // The page-count label appears only for documents with more than one page.
            if (holder.ownerText != null && externalCount > 1) {
                holder.ownerText.setVisibility(View.VISIBLE);
                holder.ownerText.setText(ApplicationDelegate.getStringWithArgs(StringRes.page_count_format, externalCount));
            }

            int w, h;
            // A rotation that is a multiple of 180 keeps the page's orientation. Any other value,
            // including -90, swaps width and height. For example, an 800 x 600 page rotated 90 is
            // laid out as 600 x 800.
            if (page.getRotate() % 180 == 0) {
                w = (int) page.getWidth();
                h = (int) page.getHeight();
            } else {
                w = (int) page.getHeight();
                h = (int) page.getWidth();
            }

            float scale = BitmapUtils.getFitScale(w, h);
            int scaledW = (int) (scale * w);
            int scaledH = (int) (scale * h);

            int maxSize = context2.getResources().getDimensionPixelSize(DimenRes.mep_chat_bubble_max_photo);

            // Oversized pages keep the original aspect ratio within maxSize
            if (scaledW == 0 || scaledH == 0) {
                // If either side scaled to zero, the view falls back to a maxSize square.
                scaledW = maxSize;
                scaledH = maxSize;
            } else if (scaledW > maxSize || scaledH > maxSize) {
                if (scaledW > scaledH) {
                    // The ratio comes from the unscaled sides, so the longer side is clamped to
                    // maxSize. For example, w 1200, h 800 and maxSize 600 give 600 x 400.
                    scaledH = (int) (h * 1.0f / w * maxSize);
                    scaledW = maxSize;
                } else {
                    scaledW = (int) (w * 1.0f / h * maxSize);
                    scaledH = maxSize;
                }
            }

            if (holder.iconView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
                layoutParams.width = scaledW;
                layoutParams.height = scaledH;
                holder.iconView.setLayoutParams(layoutParams);
            }

            // The placeholder is only used on the path that loads a GIF directly.
            Drawable placeHolder = PageHelper.createPlaceholder(scaledW, scaledH);
            if (!allowAutoLoad || !page.isGifImage()) {
                // Non-GIF pages, and any page when auto-load is off, get a thumbnail sized to the
                // computed box.
                ImageLoader.loadPageThumbnailSized(page, holder.iconView, scaledW, scaledH);
            } else {
                // Large GIFs off wifi are loaded only after a tap on the check icon
                if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() &&
                        page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > (2 * 1024 * 1024)) {
                    // The limit is 2,097,152 bytes; a file of exactly that size still loads at
                    // once. The icon is tagged with the page and the target image view so a tap
                    // can load into the right place.
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        holder.checkIcon.setTag(ViewIds.chat_item_tag_gif_page, page);
                        holder.checkIcon.setTag(ViewIds.chat_item_tag_file_vcard, holder.iconView);
                    }
                } else {
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.GONE);
                    }
                    PageHelper.loadThumbnail(page, holder.iconView, placeHolder);
                }
            }
        }
    }

    private void bindDocumentItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindBaseFile(holder, item, context);
        bindAttachment(holder, item);
    }

    private void bindStarIcon(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return ;
        }
        // A color of 0 means unset; the star keeps whatever tint it already had.
        int color = 0;
        if (item.isSharedFeed()) {
            color = highlightColor;
        } else {
            color = defaultTextColor;
        }

        if (holder.starIcon != null) {
            if (item.getFeed().isFavorite())
                holder.starIcon.setVisibility(View.VISIBLE);
            else
                holder.starIcon.setVisibility(View.GONE);
            if (color != 0) {
                holder.starIcon.setColorFilter(color);
            }
        }
    }

    private static void openUrl(LinkPreviewUtil.LinkPreview data, View view) {
        try {
            // A malformed URL is only logged and nothing is opened.
            UiUtils.openUrl(ApplicationDelegate.getContext(), new URL(data.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Post base objects set the text; for other types the text view keeps its previous
     * content.
     */
    private void bindEntityTitle(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }

        BinderFeed feed = item.getFeed();
        BoardItem boardItem = feed.getFlow();
        if (boardItem == null) {
            return;
        }

        String title = "";
        ObjectRef obj = boardItem.getBaseObject();
        // Posts with media show a fixed title instead of their text.
        if (obj instanceof Post) {
            Post post = (Post) obj;
            if (post.hasMedia()) {
                title = ApplicationDelegate.getStringById(StringRes.post_media_title);
            } else {
                title = BinderCommentUtil.getFallbackName(post);
            }

            bindPlainText(holder, title);
        }
    }

    /**
     * The list position is passed on as the type argument of the email action.
     */
    private void onEmailResourceClick(final DecoratedFeed item, int position, View view) {
        notifyEmailResource(item, position);
    }

    /**
     * Returns early when there is no first page or its type is not 60. In that case the views keep
     * whatever an earlier bind left in them.
     */
    private void bindBookmarkFeed(ViewHolder holder, DecoratedFeed item) {
        if (item == null || holder == null) {
            return;
        }

        BinderFeed feed = item.getFeed();
        BinderPage binderPage = feed.getFirstPage();

        if (binderPage == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }
        if (binderPage.getPageType() != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", binderPage.getPageType());
            return;
        }

        // A thumbnail counts as a title here, so a cover image alone keeps the URL on one
        // ellipsized line.
        boolean isTitleEmpty = true;
        boolean isDescEmpty = true;

        Document2 docFile = binderPage.getFile();
        String title = null;
        if (docFile != null) {
            title = docFile.getName();
        } else {
            title = binderPage.getName();
        }
        String description = binderPage.getDescription();
        String url = binderPage.getUrl();

        Log.d("ChatListViewAdapter", "setFeedBookMark, hasCover={}, title={}, description={}, url={}",
                binderPage.hasThumbnail(), title, description, url);

        // Bind WEBPAGE content part
        if (!binderPage.hasThumbnail()) {
            holder.progressContainer.setVisibility(View.GONE);
        } else {
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);

            float scale = BitmapUtils.getScaleForSmallSize((int)binderPage.getWidth(), (int)binderPage.getHeight());
            int w = (int) (scale * binderPage.getWidth());
            int h = (int) (scale * binderPage.getHeight());

            if (holder.iconView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = h;
                holder.iconView.setLayoutParams(layoutParams);
            }

            ImageLoader.loadPageThumbnailSized(binderPage, holder.iconView, w, h);
            isTitleEmpty = false;
        }

        // Bind title
        if (TextUtils.isEmpty(title)) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(title);
            isTitleEmpty = false;
        }

        // Bind descriptionS
        if (TextUtils.isEmpty(description)) {
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(description);
            isDescEmpty = false;
        }

        // Bind url
        if (TextUtils.isEmpty(url)) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
            holder.dueText.setVisibility(View.GONE);
        } else {
            holder.dueText.setVisibility(View.VISIBLE);
            // With nothing but the URL to show, it wraps and is auto-linked. Otherwise it stays on
            // one line and linking is turned off. Both branches set all three properties because a
            // reused view keeps the last values given.
            if (isTitleEmpty && isDescEmpty) {
                holder.dueText.setSingleLine(false);
                holder.dueText.setEllipsize(null);

                // Make url text like a hyperlink.
                holder.dueText.setAutoLinkMask(Linkify.ALL);
            } else {
                holder.dueText.setSingleLine();
                holder.dueText.setEllipsize(TextUtils.TruncateAt.END);
                holder.dueText.setAutoLinkMask(0);
            }
            holder.dueText.setText(url);
        }
    }

    private  void applyTextColor(DecoratedFeed item, View view) {
        if (item == null || view == null) {
            return;
        }
        // 0 means no color was configured, and the view's current color is kept.
        int color = 0;
        if (item.isSharedFeed()) {
            color = highlightColor;
        } else {
            color = defaultTextColor;
        }

        if (view instanceof FlexibleRichTextView) {
            if (color != 0) {
                ((FlexibleRichTextView) view).setTextColor(color);
            }
        } else if (view instanceof TextView) {
            if (color != 0) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    private void bindBaseFile(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }

        BinderFeed feed = item.getFeed();
        BoardItem boardItem = feed.getFlow();
        if (boardItem == null) {
            return;
        }

        String resourceName = "";
        BinderPage page = null;
        Document2 file = null;
        ObjectRef obj = boardItem.getBaseObject();
        if (obj instanceof Document2) {
            file = (Document2) obj;
            page = file.getFirstPage();
            resourceName = file.getName();
        } else if (obj instanceof BinderPage) {
            page = (BinderPage)obj;
            file = page.getFile();
            resourceName = file.getName();
        }

        // The page creator wins; the original resource's owner is used only when the page has
        // none.
        Contact actor = page!=null ? page.getCreator(): null;
        if (actor == null && file != null) {
            FileItem resource = file.getOriginalResource();
            if (resource != null) {
                actor = resource.getResource();
            }
        } else if (file == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }

        bindPlainText(holder, resourceName);

        if (holder.nameLabel != null) {
            String actorName = ActorNames.getFallbackName(actor);
            // The creator line is hidden when no display name can be built.
            holder.nameLabel.setVisibility(TextUtils.isEmpty(actorName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(actorName)) {
                holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.file_creator_format, actorName));
            }
        }

        bindImagePreview(holder, file, page, true);
    }

    private void applyLinkColors(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }

        // Shared feeds use the highlight and file colors; other feeds use the default color and
        // highlightIndex. Any color left at 0 is skipped.
        int color = 0;
        int linkColor = 0;
        if (item.isSharedFeed()) {
            color = highlightColor;
            linkColor = fileTextColor;
        } else {
            color = defaultTextColor;
            linkColor = highlightIndex;
        }

        if (holder.dateText != null && color != 0) {
            holder.dateText.setTextColor(color);
        }

        if (holder.subtitleText != null && color != 0) {
            holder.subtitleText.setTextColor(color);
        }

        if (holder.dueText != null && linkColor != 0) {
            holder.dueText.setTextColor(linkColor);
            holder.dueText.setLinkTextColor(linkColor);
        }
    }

    /**
     * Optional parts are hidden first so a reused holder does not show content from an earlier
     * item. The upload indicator stays visible until the feed is a server feed.
     */
    private void bindItemCommon(ViewHolder holder, DecoratedFeed item) {
        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        if (holder.linkLayout != null) {
            holder.linkLayout.setVisibility(View.GONE);
        }

        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.GONE);
        }

        if (holder.richText != null) {
            holder.richText.setVisibility(View.GONE);
            holder.richText.setTag(item);
        }

        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.GONE);
        }

        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.GONE);
        }

        if (holder.errorText != null) {
            holder.errorText.setEllipsize(TextUtils.TruncateAt.END);
        }

        Post comment = item.getFeed().getPageComment();
        BinderPage page = item.getFeed().getFirstPage();

        // Web pages without a thumbnail show no preview
        if (page != null && (page.getPageType() != 60 || page.hasThumbnail())) {
            // Details are bound before the plain text, so the status description set next is the
            // one shown.
            bindDetails(holder, item, true);
        }

        bindPlainText(holder, ItemStatusText.getDescription(item.getFeed()));

        bindQuoteItem(holder, item, comment);
    }

    private void onSignClick(DecoratedFeed item, ViewHolder holder, View view, ClickEvent event) {
        if (listener != null) {
            listener.onItemAction(ItemAction.SIGN, item, holder.timeText, null);
        }
    }

    /**
     * Every part is reset to hidden before the switch. A feed or base-object type with no matching
     * case keeps only this reset state.
     */
    private void bindTypedItem(ViewHolder holder, DecoratedFeed item, Context context) {
        holder.linkLayout.setVisibility(View.GONE);

        holder.actionContainer.setVisibility(View.GONE);

        holder.richText.setVisibility(View.GONE);
        holder.richText.setTag(item);

        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        if (holder.iconView != null) {
            holder.iconView.setVisibility(View.GONE);
        }

        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.GONE);
        }

        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.GONE);
            // The background is reapplied each time because a type-specific binder may have
            // replaced it.
            holder.progressContainer.setBackground(ApplicationDelegate.getDrawable3(DrawableRes.mep_progress_bg));
        }

        if (holder.errorText != null) {
            holder.errorText.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (holder.roleText != null) {
            holder.roleText.setVisibility(View.GONE);
        }

        if (holder.commentPreview != null) {
            holder.commentPreview.setVisibility(View.GONE);
        }

        BinderFeed feed = item.getFeed();
        // Dispatch on the feed type, and for board items on the base object type
        switch (feed.getType()) {
            case 102:
                BoardItem flow = feed.getFlow();
                if (flow == null) {
                    return;
                }

                // A base-object type not listed here binds nothing beyond the reset above.
                switch (flow.getBaseObjectType()) {
                    case 10:
                        bindForm(holder, item, context);
                        break;

                    case 70:
                        bindDocumentItem(holder, item, context);
                        break;

                    case 20:
                        bindFullItem(holder, item, context);
                        break;

                    case 60:
                        bindFooter(holder, item, context);
                        break;

                    case 50:
                        bindMeetingItem(holder, item, context);
                        break;

                    case 80:
                        bindSignatureItem(holder, item, context);
                        break;
                }
                break;

            case 260: {
                // Type 260 is bound only when it is a reply to a position comment.
                if (feed.isCalriZoReply()) {
                    bindFlowEntry(holder, item, context);
                }
            }
            break;

            case 605:
            case 606:
                bindTransactionFeed(holder, item);
                break;

            case 1206:
                bindMessageDetails(holder, item);
                break;

            case 1231:
                bindFeedContent(holder, item);
                break;

        }

    }

    private void notifyEmailResource(DecoratedFeed item, Integer type) {
        if (listener != null && item != null) {
            listener.onItemAction(ItemAction.EMAIL_RESOURCE, item, null, type);
        }
    }

    /**
     * Returns before touching any view when the feed has no position comment. Otherwise the
     * preview and rich text are made visible, and the upload indicator shows until the feed is a
     * server feed.
     */
    private void bindCalriZo(ViewHolder holder, DecoratedFeed item) {
        Position comment = item.getFeed().getPageCalriZo();

        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedCalriZo: no position comment!");
            return;
        }

        BinderPage page = comment.getBoardPage();

        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(item);

        bindPositionPreview(holder, page, comment);

        String text = BinderCommentUtil.getDisplayName(comment);
        if (holder.richText != null) {
            // The item is stored as a tag so click handling on the text can find its feed.
            holder.richText.setTag(item);
            holder.richText.setVisibility(View.VISIBLE);
            if (comment.isEdited()) {
                // suffix that marks the comment as edited
                holder.richText.setText(text + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.richText.setText(text);
            }
        }
    }
}
