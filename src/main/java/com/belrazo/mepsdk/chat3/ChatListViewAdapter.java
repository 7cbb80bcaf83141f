/*
 * Turns a chat's decorated feeds into list rows, and turns taps on those rows into listener
 * events. createView inflates one layout per feed type and side, fills a ViewHolder, and stores
 * the holder and the bubble background as view tags. bindView reads them back, tags every
 * clickable child with the row's DecoratedFeed, runs the shared binders and then a type-specific
 * binder, and finally rounds the bubble corners by the row's place in its sender group. Grouping
 * reads expandedStates, which notifyDataSetChanged rebuilds on every call. The methods at the end
 * edit the source list and keep a single unread mark row in it.
 */
package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.model.DocumentTemplate;
import com.belrazo.mepsdk.action.TransactionExtensionsKt;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.BaseListAdapter;
import app.branding.OrgBranding;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;
import app.binder.controller.ChatController;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import binder.steps.TransactionStepsKt;
import theme.ThemeColors;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import app.ApplicationDelegate;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ItemStatusText;
import ezvcard.VCard;
import cardrender.RichTextRenderer;
import app.resources.ViewIds;
import signature.SignatureHelper;
import uikit.ClickSpan;
import app.contact.vcard.VCardParseTask;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.annotation.pageview.widget.CalriZoPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.mepsdk.util2.ActorNames;
import java.util.Iterator;
import app.feed2.MediaItemHolder;
import feed.text.HandlerRegistry;
import android.graphics.drawable.Drawable;
import feed.text.TransactionType;
import app.resources.LayoutRes;
import app.settings.AppSettings;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.JobUtil;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.widget.RelativeLayout;
import app.RepeatManager;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.util2.DurationFormatter;
import app.resources.ColorRes;
import binder.steps.StepRowViews;
import android.text.style.StrikethroughSpan;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.ImageLoader;
import app.pdf.form.MediaState;
import app.resources.DimenRes;
import android.text.util.Linkify;
import app.util.FileUtils2;
import app.resources.DrawableRes;
import ui.ClickEvent;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import java.net.MalformedURLException;
import java.net.URL;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.mepsdk.util2.AvatarHelper;
import java.util.Map;
import app.feed.CoreManager;
import app.feature.MeetFeatureConfig;
import com.belrazo.mepsdk.util2.ImageRecycler;
import richtext.ItemEntry;
import android.os.Bundle;
import android.view.MotionEvent;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.mepsdk.alerts.Navigator;
import org.parceler.Parcels;

/**
 * List adapter for chat feeds. It binds transaction, pin, reference and attachment rows into a
 * shared ViewHolder, and it serves as the click and long-click handler for the row widgets.
 * It also covers transaction progress, status text, tag text, share badge and tint colours. Colour
 * fields use 0 to mean "not set, use the theme".
 *
 * List adapter over decorated feeds that also handles row clicks and long clicks. The binding
 * helpers write into holder views, and any of those views may be missing from a layout.
 *
 * List adapter for DecoratedFeed rows. Row views are recycled, so every bind path sets or clears
 * each field it touches.
 *
 * A list adapter that builds one chat row per DecoratedFeed. It is the click and long-click
 * listener for most row children, so onClick and onLongClick receive views from every row type and
 * have to tell them apart by the view itself.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    public interface ItemActionListener {

        void onItemAction(ActionType action, DecoratedFeed item, View widgetSource, Object data);
    }

    public static final Pattern BELRAZO_URL_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    private BinderEntity binderEntity;
    private EntityBase entity;
    /**
     * avatarBitmap and the three Bitmaps after it are the plain bitmaps that releaseResources
     * recycles. Each one is recycled there and then set to null, so any later reader must treat
     * null as already released.
     */
    private Bitmap avatarBitmap;
    private Bitmap bitmapTwo;
    private Bitmap bitmapThree;
    private Bitmap bitmapFour;
    /**
     * bitmapDrawableOne caches the QUOTE icon for rows that are not shared, and
     * bitmapDrawableThree does the same for the FILE icon. createTypeIconSpan builds each one on
     * first use. Every span of that kind reuses the same drawable, so the colour filter set last
     * on it applies to all spans that hold it.
     */
    private BitmapDrawable bitmapDrawableOne;
    private BitmapDrawable bitmapDrawableTwo;
    private BitmapDrawable bitmapDrawableThree;
    /**
     * meetIcon caches the MEET icon for rows that are not shared; bindPreviewView below caches it
     * for shared rows. Keeping two copies lets the two sides carry different colour filters
     * without overwriting each other.
     */
    private BitmapDrawable meetIcon;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable bitmapDrawableSix;
    private BitmapDrawable bitmapDrawableSeven;
    private BitmapDrawable bitmapDrawableEight;
    /**
     * Null until setActionListener is called, and null again after clearListener. Every dispatch
     * checks it first, so events are dropped silently while no listener is set.
     */
    private ItemActionListener listener;
    private BitmapDrawable meetChatDrawable;
    /**
     * Bubble fill for shared rows, applied to the row background in bindView. It starts from the
     * organisation branding, and notifyDataSetChanged replaces it with
     * sessionOutgoingBackgroundColor whenever that value is not 0.
     */
    private int outgoingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor();
    /**
     * Bubble fill for all other rows. bindView applies it only when it is not 0, so a zero keeps
     * the layout's own background colour. notifyDataSetChanged replaces it with
     * sessionIncomingBackgroundColor when that value is not 0.
     */
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBackgroundColor();
    /**
     * Text colour for shared rows. loadStyle sets it from the session's outgoing text colour, and
     * the customTheme flag then replaces it with ColorRes.transparentBg. A value of 0 keeps the
     * layout's colour.
     */
    private int highlightColor = 0;
    /**
     * fileTextColor and the colour fields after it use 0 to mean no override. Every reader tests
     * for 0 before it calls setTextColor or builds a colour filter, so a zero keeps whatever the
     * layout or theme already gives.
     */
    private int fileTextColor = 0;
    private int ownSubTextColor = 0;
    private int quaternaryColor = 0;
    private int incomingTextColor = 0;
    private int outgoingTextColor = 0;
    private int badgeColor = 0;
    /**
     * highlightIndex and mentionCount are read as colours. The non-shared side of applyTextColors,
     * createTypeIconSpan, bindTagText and applyLinkColors uses them where shared rows use
     * fileTextColor and ownSubTextColor.
     */
    private int highlightIndex = 0;
    private int mentionCount = 0;
    private int dividerColor2 = 0;
    /**
     * Loaded by loadStyle from the chat session. notifyDataSetChanged copies it into
     * incomingBubbleColor when it is not 0.
     */
    private int sessionIncomingBackgroundColor = 0;
    private int groupNameColor = 0;
    /**
     * Name colour for the sender line. bindTimeAndName applies it only to incoming rows that show
     * their header, and only when it is not 0.
     */
    private int actorNameTextColor = 0;
    /**
     * Text colour for rows that are not shared. loadStyle copies the session's incoming text
     * colour here, and the readers use it where shared rows use highlightColor.
     */
    private int defaultTextColor = 0;
    /**
     * VCard parse tasks keyed by the content URL they read. bindMessageImage adds them, the parse
     * callback removes them, and releaseResources cancels them all and sets the map to null, which
     * is why the callback checks for null. Binding the same URL twice keeps only the later task in
     * the map.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<String, AsyncTask>();
    /**
     * Copied from textFormatter.isEditable() in the constructor. When it is true, isActionAllowed
     * returns false, which hides every share badge and makes onUserEnterBinder return at once.
     */
    private boolean hasHeader = false;
    /**
     * Resolved once in the constructor from the theme's tint colour, or 0 if that cannot be
     * resolved. It colours links, the sign span, the fallback text of a live reference and the
     * type 29 title background, and tintFilter is built from it.
     */
    private int accentColor = 0;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that built the
     * adapter. bindFileEntry schedules its 10-second preview retries here, and
     * notifyDataSetChanged drops every pending callback on it.
     */
    private Handler uiHandler = new Handler();
    private Context adapterContext;
    /**
     * Paints every visible pixel of a drawable in accentColor and keeps its alpha; the constructor
     * shows how the filter gets that result.
     */
    private ColorFilter tintFilter;
    /**
     * May be null. The constructor checks it, but bindMessageText, bindFeedPin, formatMessageText
     * and refreshLatestItem call it without a check, so those paths need a formatter.
     */
    protected ItemFormatter textFormatter;
    /**
     * One Boolean per position, rebuilt by computeAvatarVisibility. bindTime, shouldShowHeader and
     * isLastOfGroup read it by position, so it must match the current item count.
     * notifyDataSetChanged makes sure of that by rebuilding it first.
     */
    private List<Boolean> expandedStates;
    /**
     * Looked up in SharedCache under the formatter's binder id. When nothing is cached there it is
     * null, chatSession stays null and no session colours are loaded.
     */
    protected ChatController chatController;
    /**
     * The controller's ChatConfig. It supplies the colours in loadStyle, the read-receipt setting
     * in isActionAllowed and the share-file setting in addFileItemView. It is null when there is
     * no controller.
     */
    private ChatConfig chatSession;
    /**
     * The member chosen by refreshLatestItem. bindShareIcon compares that member's last-accessed
     * time with the feed's creation time, and onUserEnterBinder compares the member's id with the
     * user who entered.
     */
    private BoardUser binder;
    /**
     * bitmapDrawableNine and bitmapDrawableTen cache the TRANSACTION icon for rows that are not
     * shared and for shared rows. Both use the same file image as FILE but keep colour filters of
     * their own.
     */
    private BitmapDrawable bitmapDrawableNine;
    private BitmapDrawable bitmapDrawableTen;
    /**
     * Caches the MEET icon for shared rows. The method with the same name is a separate member.
     */
    private BitmapDrawable bindPreviewView;
    /**
     * Caches the QUOTE icon for shared rows. It is the counterpart of bitmapDrawableOne and is
     * tinted on its own.
     */
    private BitmapDrawable ownQuoteDrawable;
    /**
     * Caches the FILE icon for shared rows. It is the counterpart of bitmapDrawableThree.
     */
    private BitmapDrawable bindImagePreview;
    private List<Boolean> itemFlags;

    /**
     * Needs a Context that can resolve theme attributes, since accentColor is read from it
     * immediately. With a formatter, the controller cached under the formatter's binder id
     * supplies the chat session and its colours, and the formatter's editability decides
     * hasHeader.
     */
    public ChatListViewAdapter(Context context, ItemFormatter formatter) {
        super(context);
        this.adapterContext = context;

        accentColor = ThemeColors.resolveColor(context, ColorIds.tintColor, 0);

        // LightingColorFilter multiplies each channel by the first colour and then adds the
        // second. Multiplying by black zeroes red, green and blue, and the add puts accentColor's
        // channels back, so the icon turns a solid accent colour and keeps its alpha. Example: a
        // grey pixel 0x808080 with an accent of 0x2196F3 becomes 0x2196F3.
        tintFilter = new LightingColorFilter(Color.BLACK, accentColor);

        this.textFormatter = formatter;
        expandedStates = new ArrayList<>();
        // With a null formatter there is no controller lookup, no style load, and hasHeader stays
        // false. loadStyle runs only when SharedCache holds a ChatController under the formatter's
        // binder id.
        if (formatter != null) {
            // The cache is keyed by the binder id and the string ChatController. A missing entry
            // gives null, which skips the style load below.
            chatController = (ChatController) SharedCache.getInstance().get(formatter.getBinderId(), "ChatController");
            if (chatController != null) {
                chatSession = chatController.getConfig();
                // loadStyle must run after chatSession is assigned, because it reads every colour
                // from the session.
                loadStyle();
            }
            // An editable formatter makes hasHeader true, and from then on isActionAllowed is
            // always false.
            hasHeader = textFormatter.isEditable();
        }
    }

    private void bindTransactionFeed(ViewHolder holder, DecoratedFeed feed) {
        Post todoComment = feed.getFeed().getTodoComment();
        bindTransaction(feed, holder);
        // 605: folder action, 606: task action
        if (feed.getFeed().getType() == 605) {
            bindFileItem(holder, feed, todoComment);
        } else if (feed.getFeed().getType() == 606) {
            bindTaskItem(holder, feed);
        }
    }

    /**
     * Colours the text views of media rows by side. Shared rows take fileTextColor and
     * ownSubTextColor, other rows take highlightIndex and mentionCount. A view is recoloured only
     * when its colour is not 0, so the layout default stays otherwise. The media holder and the
     * rich text follow with their own colour rules.
     */
    private void applyTextColors(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int highlightColor = 0;
        int subtitleColor = 0;
        if (feed.isSharedFeed()) {
            highlightColor = this.fileTextColor;
            subtitleColor = this.ownSubTextColor;
        } else {
            highlightColor = this.highlightIndex;
            subtitleColor = this.mentionCount;
        }

        if (holder.pageText != null && subtitleColor != 0) {
            holder.pageText.setTextColor(subtitleColor);
        }
        if (holder.errorText != null && highlightColor != 0) {
            holder.errorText.setTextColor(highlightColor);
        }
        if (holder.nameLabel != null && subtitleColor != 0) {
            holder.nameLabel.setTextColor(subtitleColor);
        }
        if (holder.roleText != null && highlightColor != 0) {
            holder.roleText.setTextColor(highlightColor);
        }
        // The media holder gets its duration text colour from applyBadgeCount.
        if (holder.payload != null) {
            applyBadgeCount(feed, holder.payload);
        }
        // richText may be null here. The View overload of applyTextColor returns early on null.
        applyTextColor(feed, holder.richText);
    }

    /**
     * Shows the feed's board comment, if there is one, as a quote or media block through
     * bindQuoteItem. A null comment leaves the quote views untouched.
     */
    private void bindAttachment(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        Post boardComment = feed.getFeed().getBoardComment();

        bindQuoteItem(holder, feed, boardComment);
    }

    /**
     * Draws only the transaction reference line. bindSenderLine receives the reference's deleted
     * flag as its show argument and the row's shared flag as isEnabled, the order every caller
     * uses.
     */
    private void bindEntity(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        BinderEntity binder = feed.getFeed().getTransactionReference();
        if (binder != null) {
            bindSenderLine(holder, binder, binder.isDeleted(), feed.isSharedFeed());
        }
    }

    /**
     * The attachment index is boxed into the data argument, so the listener knows which email
     * attachment's share icon was tapped.
     */
    private void notifyEmailResourceShare(DecoratedFeed feed, Integer position) {
        if (this.listener != null && feed != null) {
           this.listener.onItemAction(ActionType.EMAIL_RESOURCE_SHARE, feed, null, position);
        }
    }

    /**
     * Binds a type 32 row. bindTransactionHeader first hides the optional status views and writes
     * the title and subtitle. Then the transaction's progress, icon, label, first referenced file
     * and due date are filled in. Without a transaction, only the reset from bindTransactionHeader
     * applies.
     */
    private void bindTransactionView(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindTransactionHeader(holder, feed, context);

        BinderTransaction transaction = feed.getFeed().getTransaction();
        if (transaction != null) {
            bindTransactionProgress(holder, feed);
            // Integration transactions load their icon through FeedItemFactoryImpl. Other
            // transactions use a drawable resource id from BinderActionUtil, which Glide gets as
            // the image, the placeholder and the error image, so the same icon shows whether or
            // not loading succeeds.
            if (FeedItemFactoryImpl.isIntegration(transaction)) {
                FeedItemFactoryImpl.loadIcon(adapterContext, transaction, holder.thumbnail, FeedIconStyle.ACTION_ICON);
            } else {
                int icon = BinderActionUtil.getTransactionTitleRes(transaction);
                Glide.with(context).load(icon).placeholder(icon).error(icon).into(holder.thumbnail);
            }
            String transactionDesciption = BinderActionUtil.getTransactionLabel(transaction, true);
            holder.senderText.setText(transactionDesciption);

            // 75: transaction carrying signed document data
            if (transaction.getType() == 75) {
                JSONObject jsonObject = transaction.getDocuSignData();
                if (jsonObject != null) {
                    try {
                        // optJSONArray returns null when documents is missing or is not an array,
                        // and putOpt skips a null value. The wrapper is then an empty object, the
                        // template comes back with no items, and the hide branch runs.
                        JSONArray dataArray = jsonObject.optJSONArray("documents");
                        JSONObject object = new JSONObject();
                        object.putOpt("data", dataArray);
                        // The documents array is re-wrapped under the key data before Gson maps it
                        // onto DocumentTemplate.
                        DocumentTemplate template = new Gson().fromJson(object.toString(), DocumentTemplate.class);
                        if (template != null && template.getItems() != null && template.getItems().size() > 0) {
                            holder.videoIcon.setVisibility(View.VISIBLE);
                            holder.quoteText.setVisibility(View.VISIBLE);
                            holder.quoteText.setText(((DocumentTemplate.Document) template.getItems().get(0)).getName());
                            if (template.getItems().size() > 1) {
                                holder.sizeText.setVisibility(View.VISIBLE);
                                // The badge counts the documents after the first: 2 documents show
                                // +1 and 10 show +9. From 11 documents on, the text is fixed at
                                // 9+.
                                if (template.getItems().size() > 10) {
                                    holder.sizeText.setText("9+");
                                } else {
                                    holder.sizeText.setText(String.format("+%d", template.getItems().size() - 1));
                                }
                            } else {
                                holder.sizeText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.videoIcon.setVisibility(View.GONE);
                            holder.quoteText.setVisibility(View.GONE);
                            holder.sizeText.setVisibility(View.GONE);
                            holder.separator.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        holder.videoIcon.setVisibility(View.GONE);
                        holder.quoteText.setVisibility(View.GONE);
                        holder.sizeText.setVisibility(View.GONE);
                        holder.separator.setVisibility(View.GONE);
                    }

                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.quoteText.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.GONE);
                    holder.separator.setVisibility(View.GONE);
                }
            } else {

                List<BinderEntity> refs = null;
                // 30: only pending references are listed
                if (transaction.getType() == 30) {
                    // isStatusFive keeps only references whose binder type is 5. Other transaction
                    // types pass a null filter and list every reference.
                    refs = transaction.getTransactionReferences(reference -> isStatusFive(reference));
                 } else {
                    refs = transaction.getTransactionReferences(null);
                }
                // An empty reference list hides all four reference views, including the separator.
                // Otherwise the separator shows, even when the first reference has no file to
                // name, and the quote views then keep their earlier state.
                if (refs.isEmpty()) {
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.quoteText.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.GONE);
                    holder.separator.setVisibility(View.GONE);
                } else {
                    holder.separator.setVisibility(View.VISIBLE);
                    // Only the first file of the first reference is named. The other references
                    // are counted in sizeText.
                    List<EntityBase> pages = refs.get(0).getReferenceFiles();
                    EntityBase file = null;
                    if (pages != null && !pages.isEmpty()) {
                        file = pages.get(0);
                    }
                    if (file != null) {
                        String val = null;
                        Page firstPage = null;
                        if (file instanceof Document2) {
                            Document2 doc = (Document2) file;
                            firstPage = doc.getFirstPage();
                            val = doc.getName();
                        } else if (file instanceof Page) {
                            firstPage = (Page) file;
                            val = firstPage.getName();
                        }
                        // If the file has no name, a type 60 page falls back to the host of its
                        // URL and any other page falls back to its type label. firstPage is null
                        // when the file is neither Document2 nor Page.
                        if (TextUtils.isEmpty(val)) {
                            // 60: web link page
                            if (firstPage != null && firstPage.getPageType() == 60) {
                                val = Uri.parse(firstPage.getUrl()).getHost();
                            } else {
                                val = PageHelper.getTypeLabel(firstPage);
                            }
                        }
                        holder.videoIcon.setVisibility(View.VISIBLE);
                        holder.quoteText.setVisibility(View.VISIBLE);
                        holder.quoteText.setText(val);
                    }
                    // References are counted the same way as documents above: 3 references show
                    // +2, and 11 or more show 9+.
                    if (refs.size() > 1) {
                        holder.sizeText.setVisibility(View.VISIBLE);
                        if (refs.size() > 10) {
                            holder.sizeText.setText("9+");
                        } else {
                            holder.sizeText.setText(String.format("+%d", refs.size() - 1));
                        }
                    } else {
                        holder.sizeText.setVisibility(View.GONE);
                    }
                }
            }

            // The due-date line is visible only when an expiration exists and the status is below
            // 30. From status 30 on, the text is still written with the completed flag set, but
            // the view stays hidden. Example: an expiration with status 20 shows the line; status
            // 40 hides it.
            final int status = transaction.getStatus();
            final long expiration = transaction.getExpirationDate();

            if (holder.transactionDate != null) {
                holder.transactionDate.setVisibility(expiration > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }
            if (expiration > 0 && holder.transactionDate != null) {
                holder.transactionDate.setTextColor(ThemeColors.resolveColor(this.adapterContext, ColorIds.dueDateColor, 0));
                holder.transactionDate.setText(DateFormatter.formatRelativeLabel(
                        this.adapterContext, expiration, status >= 30));
            }
        }
    }

    /**
     * Binds a type 31 row: the pinned-binder banner first, then the transaction reference line.
     */
    private void bindReference(ViewHolder holder, DecoratedFeed feed) {
        bindFeedPin(holder, feed);
        bindEntity(holder, feed);
    }

    /**
     * Decides whether a row shows its sender header. Positions 0 and 1, and any position outside
     * the list, always show it. Otherwise a header appears when the row before has type 20, 21, 3,
     * 30 or 31, when the two rows have different actor ids, or, for the same actor, when
     * expandedStates marks this position. Example: rows 4 and 5 of type 0 from one actor show a
     * header at 5 only if expandedStates.get(5) is true. TextUtils.equals treats two null ids as
     * equal.
     */
    private boolean shouldShowHeader(int position) {
        boolean showHeader = false;
        if (position > 1 && position < this.getCount()) {
            BinderFeed prevFeed = getItem(position - 1).getFeed();
            BinderFeed nextFeed = getItem(position).getFeed();
            int type = getItem(position - 1).getType();
            if (type != 20 && type != 21 &&
                    type != 3 && type != 30 &&
                    type != 31) {
                if (TextUtils.equals(prevFeed.getActor2().getUserId(), nextFeed.getActor2().getUserId())) {
                    if (!expandedStates.get(position)) {
                        showHeader = false;
                    } else {
                        showHeader = true;
                    }
                } else {
                    showHeader = true;
                }
            } else {
                showHeader = true;
            }
        } else {
            showHeader = true;
        }
        return showHeader;
    }

    /**
     * Binds a type 26 row. The action line reads the meet-ended string with the meet's end time.
     * The selection overlay, when the layout has one, gets this adapter as its click listener only
     * for a direct chat as isDirectChat defines it.
     */
    private void bindStatusAndAction(ViewHolder holder, DecoratedFeed feed) {
        if (holder.actionText != null) {
            String messageAction = ApplicationDelegate.getString(StringRes.meetEnded, CountFormatter.formatTime(feed.getFeed().getMeetEndedTime()));
            holder.actionText.setText(messageAction);
        }
        if (holder.selectionOverlay != null && isDirectChat(feed)) {
            holder.selectionOverlay.setOnClickListener(this);
        }
    }

    /**
     * Fills the status area of a transaction row. A display status from the server wins. Otherwise
     * status 50 shows the completed view, 30 and 40 show an icon with a rejected or canceled
     * title, and any other status draws a progress ring. The ring's caption depends on where the
     * current step sits relative to the first pending one. title and amount stay null on paths
     * that leave those views as they are.
     */
    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed feed) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        String title = null, amount = null;
        final int status = transaction.getStatus();
        BinderTransaction.DisplayStatus displayStatus = transaction.getDisplayStatus();
        if (displayStatus != null) {
            if (holder.transactionStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }
        } else {
            if (status == 50) {
                if (holder.transactionStatus != null) {
                    holder.transactionStatus.setVisibility(View.VISIBLE);
                    holder.transactionStatus.showCompleted();
                }
            } else if (status == 30 || status == 40) {
                if (holder.touchArea != null) {
                    holder.touchArea.setVisibility(View.VISIBLE);
                }
                // transactionProgress and signerIcon are used without a null check, so any layout
                // that reaches this path must contain both.
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);

                int iconRes = ResourceIdsMain.transactionClosedIcon;
                if (status == 30) {
                    title = ApplicationDelegate.getString(StringRes.rejected);
                    iconRes = ResourceIdsMain.transactionRejectedIcon;
                } else if (status == 40) {
                    title = ApplicationDelegate.getString(StringRes.canceled);
                }
                // The empty string still makes the amount view visible below, with no text in it.
                amount = "";

                holder.signerIcon.setImageResource(iconRes);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.touchArea != null) {
                    holder.touchArea.setVisibility(View.VISIBLE);
                }
                if (holder.transactionStatus != null) {
                    holder.transactionStatus.setVisibility(View.GONE);
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);

                List<BinderTransaction.Step> steps = transaction.getSteps();
                holder.highlightView.setVisibility(View.VISIBLE);
                title = ApplicationDelegate.getString(StringRes.inProgress);

                // These four helpers read the transaction's steps. getFirstPendingStepOrder
                // returns Integer.MIN_VALUE when no step is pending, and the code below then draws
                // a full ring.
                BinderTransaction.Step currentStep = TransactionStepsKt.getCurrentStep(transaction);
                int firstPendingOrder = TransactionStepsKt.getFirstPendingStepOrder(transaction);
                int stepsDone = TransactionStepsKt.countHiddenSteps(transaction);
                int stepsLeft = TransactionStepsKt.countStepsAfterCurrent(transaction);

                TransactionProgressView.Status progressStatus = TransactionProgressView.Status.PROGRESS;
                if (currentStep == null) {
                    // With no current step, the caption is a count and the ring turns to the
                    // disabled style. Five steps and no pending step give 5/5. Five steps with one
                    // pending and 2 counted by countHiddenSteps give 2/5.
                    amount = (firstPendingOrder == Integer.MIN_VALUE ? steps.size() : stepsDone) + "/" + steps.size();
                    progressStatus = TransactionProgressView.Status.DISABLE;
                } else if (currentStep.getOrderNumber() > firstPendingOrder) {
                    amount = ApplicationDelegate.getString(StringRes.stepsLeft, stepsLeft);
                } else if (currentStep.getOrderNumber() == firstPendingOrder && !currentStep.isFinished()) {
                    holder.highlightView.setVisibility(View.GONE);
                    if (holder.noteText != null) {
                        holder.noteText.setVisibility(status == 10 ?
                                View.VISIBLE : View.GONE);
                        holder.noteText.setTag(feed);
                        if (transaction.getType() == 30
                                && !TransactionExtensionsKt.hasUploadAction(currentStep)) {
                            holder.noteText.setText(adapterContext.getString(StringRes.todoNotVisible));
                        } else {
                            holder.noteText.setText(adapterContext.getString(StringRes.todoHint));
                        }
                    }
                    amount = null;
                } else {
                    // Every other case gets the waiting caption, for instance a current step
                    // ordered before the first pending one, or one that is already finished.
                    amount = ApplicationDelegate.getString(StringRes.waitingForOthers);
                }

                holder.transactionProgress.setMaxNum(steps.size());
                // The ring fills to the step count when nothing is pending and to stepsDone
                // otherwise. -90 degrees is the start angle that every progress ring in this
                // adapter uses.
                holder.transactionProgress.setProgressNum(firstPendingOrder == Integer.MIN_VALUE ? (float) steps.size() : stepsDone);
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(progressStatus);
            }
        }
        // Both writes are skipped when the value is null, so a path that set no caption keeps the
        // previous text on a recycled row.
        if (title != null && holder.transactionTitle != null) {
            holder.transactionTitle.setText(title);
        }
        if (amount != null && holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.VISIBLE);
            holder.transactionAmount.setText(amount);
        }
    }

    /**
     * The pinned binder's display title, used when the binder has no name of its own.
     */
    private String getDefaultPinTitle(DecoratedFeed feed) {
        return BinderUtil.getDisplayTitle(feed.getFeed().getPinnedEntity());
    }

    /**
     * Shows the pinned-binder banner of a type 31 row. With no pinned entity, only the container
     * is hidden. Otherwise it writes the status line, a title, a lower-cased member count and an
     * external badge. The title is the entity's name, or BinderUtil's display title when the name
     * is empty. A null holder or feed is logged, and nothing else happens.
     */
    private void bindFeedPin(ViewHolder holder, DecoratedFeed feed) {
        if (holder != null && feed != null) {
            BinderEntity pinned = feed.getFeed().getPinnedEntity();
            if (pinned == null) {
                if (holder.pinContainer != null) {
                    holder.pinContainer.setVisibility(View.GONE);
                }
            } else {
                if (holder.pinContainer != null) {
                    holder.pinContainer.setVisibility(View.VISIBLE);
                }
                if (holder.pinText != null) {
                    holder.pinText.setText(ItemStatusText.getStatusMessage(feed.getFeed(), false));
                }
                String pinTitle = feed.getFeed().getPinnedEntity().getName();
                if (holder.pinTitle != null) {
                    String title = TextUtils.isEmpty(pinTitle) ? getDefaultPinTitle(feed) : pinTitle;
                    holder.pinTitle.setText(title);
                }
                if (holder.pinCount != null) {
                    // getPlural picks the plural form by the count and formats it with the same
                    // count, so 1 member and 3 members use different forms. The result is
                    // lower-cased for display.
                    holder.pinCount.setText(ApplicationDelegate.getPlural(PluralRes.memberCount, pinned.getMemberCount(),
                            Integer.valueOf(pinned.getMemberCount())).toLowerCase());
                    holder.pinCount.setVisibility(textFormatter.isReadOnly() ? View.GONE : View.VISIBLE);
                }
                if (holder.pinBadge != null) {
                    holder.pinBadge.setText(ApplicationDelegate.getString(StringRes.badgeFormat,
                            adapterContext.getString(StringRes.badgeLabel).toUpperCase()));
                }
                // A read-only formatter hides the badge outright. With the externalPinBadge flag
                // on, the badge shows when BinderUtil finds any external member. With the flag
                // off, it shows when the pinned binder itself is external.
                if (holder.pinBadge != null) {
                    if (textFormatter.isReadOnly()) {
                        holder.pinBadge.setVisibility(View.GONE);
                    } else if (FlagManager.getInstance().isEnabled(ChatFeature.externalPinBadge)) {
                        holder.pinBadge.setVisibility(BinderUtil.hasExternalMembers(pinned) ? View.VISIBLE : View.GONE);
                    } else {
                        holder.pinBadge.setVisibility(pinned.isExternal() ? View.VISIBLE : View.GONE);
                    }
                }
            }
            return;
        }
        Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = " + feed);
    }

    /**
     * Resets the optional status views of a transaction row to hidden before any transaction data
     * is bound, so a recycled row keeps no other transaction's note, status, date, highlight or
     * touch area. The progress binders then turn on only what their case needs. After the reset,
     * the title is written, and the subtitle too when it is not empty.
     */
    private void bindTransactionHeader(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }
        if (holder.transactionStatus != null) {
            holder.transactionStatus.setVisibility(View.GONE);
        }
        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }
        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }
        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.GONE);
        }
        if (transaction != null) {
            if (holder.titleText != null) {
                holder.titleText.setText(transaction.getTitle());
            }
            String description = transaction.getSubTitle();
            if (TextUtils.isEmpty(description)) {
                if (holder.descriptionText != null) {
                    holder.descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (holder.descriptionText != null) {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText(description);
                }
            }
        }
    }

    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * True only for a type 30 row whose meet has a board item that is not deleted, exactly two
     * members on its inner board, and a scheduled start time of 0. getItemViewType and createView
     * both call it, so its answer must not change between creating the row and binding it, or a
     * recycled layout would not match.
     */
    private static boolean isDirectChat(DecoratedFeed item) {
        if (item.getType() != 30) {
            return false;
        }
        BinderFeed feed = item.getFeed();
        if (feed == null || feed.getMeet() == null) {
            return false;
        }
        UserBinder meet = feed.getMeet();
        BoardUser binder = meet.getBoardItem();
        if (binder == null || binder.isDeleted()) {
            return false;
        }
        if (meet.getInnerBoard().getMembers().size() == 2 && 0 == meet.getScheduledStartTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds a type 29 row. If the transaction carries a card string, bindTransactionProgress fills
     * the progress area and the card is rendered as a rich view into signersLayout, replacing
     * whatever a recycled row held there. Otherwise bindTransaction draws the step summary and the
     * title goes into bodyText. The due-date line follows the same visibility rule as the other
     * transaction rows.
     */
    private void bindTransactionInfo(ViewHolder holder, DecoratedFeed item, final Context context) {
        bindTransactionHeader(holder, item, context);

        BinderFeed feed = item.getFeed();
        BinderTransaction trx = feed.getTransaction();
        if (trx != null) {
            String subTitle = trx.getCard();
            if (!TextUtils.isEmpty(subTitle)) {
                bindTransactionProgress(holder, item);
                holder.bodyText.setVisibility(View.GONE);
                int color = accentColor;
                // The link colour is set right before rendering, so the card's links come out in
                // accentColor.
                RichTextRenderer.setLinkColor(color);
                View view = RichTextRenderer.render(context, subTitle, true, null);
                holder.signersLayout.removeAllViews();
                holder.signersLayout.addView(view);
                holder.signersLayout.setVisibility(View.VISIBLE);
            } else {
                bindTransaction(holder, item);
                if (holder.bodyText != null) {
                    holder.bodyText.setVisibility(View.VISIBLE);
                    holder.bodyText.setText(trx.getTitle());
                }
                holder.signersLayout.setVisibility(View.GONE);
            }

            int status = trx.getStatus();
            long dueDate = trx.getExpirationDate();
            // Visible only for an expiration above 0 with a status below 30. Unlike the type 32
            // row, the text here is a countdown and gets no due-date text colour.
            if(holder.transactionDate != null) {
                holder.transactionDate.setVisibility(dueDate > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if(holder.transactionDate != null) {
                    String explainText = ApplicationDelegate
                            .getStringWithArgs(StringRes.due_date_label, CountFormatter.formatCountdown(dueDate, false));
                    holder.transactionDate.setText(explainText);
                }
            }
        }
    }

    /**
     * Returns an ImageSpan for the icon of kind, tinted for the row's side, or null when no
     * drawable was chosen. The row type decides the tint first. Types 2, 24 and 25 use the
     * sub-text colour for quotes and the text colour for other kinds. Event types 3, 20, 21 and 23
     * use dividerColor2. All other types use the text colour. A tint of 0 leaves the cached
     * drawable's filter as it was.
     */
    private ImageSpan createTypeIconSpan(DecoratedFeed item, ItemKind kind) {
        int tintColor = 0;
        switch (item.getType()) {
            case 2:
            case 24:
            case 25:
                if (kind == ItemKind.QUOTE) {
                    tintColor = item.isSharedFeed() ? ownSubTextColor : mentionCount;
                } else {
                    tintColor = item.isSharedFeed() ? fileTextColor : highlightIndex;
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                tintColor = dividerColor2;
                break;
            default:
                tintColor = item.isSharedFeed() ? fileTextColor : highlightIndex;
                break;
        }

        BitmapDrawable drawable = null;
        // 1 is the value of DynamicDrawableSpan.ALIGN_BASELINE. Only QUOTE switches to
        // ALIGN_BOTTOM.
        int align = 1;
        switch (kind) {
            case TODO:
                if (item.isSharedFeed()) {
                    if (avatarDrawable == null) {
                        avatarDrawable = createIconDrawable(ResourceIdsMain.ic_todo);
                    }
                    if (tintColor != 0) {
                        avatarDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = avatarDrawable;
                } else {
                    if (audioDrawable == null) {
                        audioDrawable = createIconDrawable(ResourceIdsMain.ic_todo);
                    }
                    if (tintColor != 0) {
                        audioDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = audioDrawable;
                }
                break;
            case MEET:
                if (item.isSharedFeed()) {
                    if (bindPreviewView == null) {
                        bindPreviewView = createIconDrawable(ResourceIdsMain.ic_meet);
                    }
                    if (tintColor != 0) {
                        bindPreviewView.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bindPreviewView;
                } else {
                    if (meetIcon == null) {
                        meetIcon = createIconDrawable(ResourceIdsMain.ic_meet);
                    }
                    if (tintColor != 0) {
                        meetIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = meetIcon;
                }
                break;
            case FILE:
                BinderFeed feed = item.getFeed();
                SignatureFile sigfile = feed.getFeedSignatureFile();
                // A type 1200 feed whose signature file has status 30 and is not self-signed gets
                // a new drawable on every call, tinted with tintFilter, the accent colour, instead
                // of the side's tint. Every other FILE icon comes from the two caches.
                if (feed.getType() == 1200 && sigfile != null
                        && sigfile.getStatus2() == 30 && !feed.isSelfSign()) {
                    drawable = createIconDrawable(ResourceIdsMain.ic_file);
                    drawable.setColorFilter(tintFilter);
                } else if (item.isSharedFeed()) {
                    if (bindImagePreview == null) {
                        bindImagePreview = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bindImagePreview.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bindImagePreview;
                } else {
                    if (bitmapDrawableThree == null) {
                        bitmapDrawableThree = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableThree.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableThree;
                }
                break;
            case QUOTE:
                if (item.isSharedFeed()) {
                    if (ownQuoteDrawable == null) {
                        ownQuoteDrawable = createIconDrawable(ResourceIdsMain.ic_quote);
                    }
                    if (tintColor != 0) {
                        ownQuoteDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = ownQuoteDrawable;
                } else {
                    if (bitmapDrawableOne == null) {
                        bitmapDrawableOne = createIconDrawable(ResourceIdsMain.ic_quote);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableOne.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableOne;
                }
                align = DynamicDrawableSpan.ALIGN_BOTTOM;
                break;
            case TRANSACTION:
                if (item.isSharedFeed()) {
                    if (bitmapDrawableTen == null) {
                        bitmapDrawableTen = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableTen.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableTen;
                } else {
                    if (bitmapDrawableNine == null) {
                        bitmapDrawableNine = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableNine.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableNine;
                }
                break;
        }

        // The null return covers a kind with no branch above.
        if (drawable == null) {
            return null;
        }

        return new ImageSpan(drawable, align);
    }

    /**
     * Binds a type 35 row from the feed's original signature file. The optional status views are
     * reset first and the touch area is shown. With a file, the icon, sender text, name,
     * description and file name are written, followed by the status area. Status 30 shows the
     * signed icon and 40 the declined icon. A current signee that SignatureHelper.isUnknownSignee
     * accepts gets the note. Anything else counts signees into a progress ring. The due date comes
     * last.
     */
    private void bindFileSignature(ViewHolder holder, DecoratedFeed item) {
        SignatureFile sigFile = item.getFeed().getFeedOriginalSignatureFile();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.GONE);
        }
        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }
        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }
        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.VISIBLE);
        }

        if (holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.GONE);
        }
        if (sigFile != null) {
            holder.thumbnail.setImageResource(ResourceIdsMain.ic_signature_file);

            holder.senderText.setText(adapterContext.getString(StringRes.signature_file_sender));

            if (holder.dateText != null) {
                holder.dateText.setText(sigFile.getName());
            }
            String description = sigFile.getDescription();
            if (TextUtils.isEmpty(description)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(description);
                }
            }

            holder.separator.setVisibility(View.VISIBLE);
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.quoteText.setVisibility(View.VISIBLE);
            holder.quoteText.setText(sigFile.getDisplayName());
            holder.sizeText.setVisibility(View.GONE);

            if (sigFile.getStatus2() == 30) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.ic_signed);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_completed);
                    holder.transactionTitle.setText(strTitle);
                }
            } else if (sigFile.getStatus2() == 40) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.ic_declined);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_declined);
                    holder.transactionTitle.setText(strTitle);
                }
            } else if (SignatureHelper.isUnknownSignee(sigFile.getCurrentSignee())) {
                if (holder.noteText != null) {
                    holder.noteText.setVisibility(View.VISIBLE);
                    holder.noteText.setTag(item);
                    holder.noteText.setText(adapterContext.getString(StringRes.current_signee_note));
                }
            } else {
                List<Signature> signees = sigFile.fetchSignees();
                // indexPending is the first signee who has not submitted. indexNext is the first
                // signee that isUnknownSignee accepts, and it moves on to a later accepted one
                // while the chosen one has already submitted. -1 means no such signee.
                int indexPending = -1, indexNext = -1, submittedCount = 0;
                if (signees != null && !signees.isEmpty()) {
                    for (int i = 0; i < signees.size(); i++) {
                        final Signature signee = signees.get(i);
                        if (signee.isSubmitted()) {
                            ++submittedCount;
                        } else if (indexPending == -1) {
                            indexPending = i;
                        }
                        if (SignatureHelper.isUnknownSignee(signee) && (indexNext == -1 || signees.get(indexNext).isSubmitted())) {
                            indexNext = i;
                        }
                    } // for each signing request(i.e. signee)
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_in_progress);
                    holder.transactionTitle.setText(strTitle);
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);
                holder.highlightView.setVisibility(View.VISIBLE);

                holder.transactionProgress.setMaxNum(signees.size());
                holder.transactionProgress.setProgressNum(submittedCount);
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);

                boolean sequential = sigFile.isSignByOrder();
                final String doneText = ApplicationDelegate.getStringById(StringRes.status_ready);
                String amountText = null;
                // Worked example with three signees: the first has submitted, the others have not,
                // and only the third is accepted by isUnknownSignee. That gives submittedCount 1,
                // indexPending 1, indexNext 2 and a 1/3 ring. Unordered signing shows the ready
                // text because indexNext exists. Ordered signing shows the waiting count 2 - 1 =
                // 1. Without any accepted signee, both modes show 1/3.
                if (!sequential) {
                    amountText = (indexNext != -1) ? ApplicationDelegate.getStringById(StringRes.status_ready) :
                            submittedCount + "/" + signees.size();
                } else {
                    if (indexNext == -1) {
                        amountText = submittedCount + "/" + signees.size();
                    } else if (indexPending == -1) {
                        amountText = doneText;
                    } else if (indexNext > indexPending) {
                        amountText = ApplicationDelegate.getStringWithArgs(StringRes.status_waiting_count, indexNext - indexPending);
                    } else if (indexNext < indexPending) {
                        // indexNext before indexPending means the accepted signee comes ahead of
                        // the first one still pending, so the ready text shows.
                        amountText = doneText;
                    } else {
                        // Equal indexes mean one signee is both next and pending, so that signee
                        // cannot have submitted and amountText becomes null. setText(null) then
                        // shows an empty amount.
                        final Signature signee = signees.get(indexNext);
                        amountText = signee.isSubmitted() ? doneText : null;
                    }
                }
                if (holder.transactionAmount != null) {
                    holder.transactionAmount.setVisibility(View.VISIBLE);
                    holder.transactionAmount.setText(amountText);
                }
            }
            // Visible only for a due date above 0 and a status below 30. For status 30 and above,
            // the text is written with the completed flag, but the view is hidden.
            long dueDate = sigFile.getDueDate();
            if(holder.transactionDate != null) {
                holder.transactionDate.setVisibility(dueDate > 0 && sigFile.getStatus2() < 30
                        ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if (holder.transactionDate != null) {
                    holder.transactionDate.setTextColor(ThemeColors.resolveColor(adapterContext, ColorIds.due_date_color, 0));
                    final boolean completed = sigFile.getStatus2() >= 30;
                    holder.transactionDate.setText(DateFormatter.formatRelativeLabel(adapterContext, dueDate, completed));
                }
            }
        }
    }

    /**
     * Binds a type 1 text row: the minimum width, the comment text with its edit marker, the item
     * tag for clicks, the upload spinner and the link preview. A row without a board comment shows
     * empty text.
     */
    private void bindTitle(ViewHolder holder, DecoratedFeed item) {
        if (holder.bodyText == null) {
            return;
        }
        BinderFeed feed = item.getFeed();
        BoardItem flowItem = feed.getFlow();

        if (flowItem != null && flowItem.isFlowTodo()) {
            if (holder.nameAndTime != null) {
                int desiredWidth2 = holder.nameAndTime.getRealWidth() + UiUtils.dpToPx(adapterContext, 20.0F);
                holder.bodyText.setMinWidth(desiredWidth2);
            }
        } else {
            holder.bodyText.setMinWidth(0);
        }

        Post flowComment = feed.getBoardComment();
        if (flowComment != null) {
            String _content;
            // Rich text is used when present; otherwise the plain text.
            if (!TextUtils.isEmpty(flowComment.getRichText())) {
                _content = flowComment.getRichText();
            } else {
                _content = flowComment.getText();
            }
            if (flowComment.isModified()) {
                // The edit marker is appended after the content so it renders at the end.
                // bindQuoteItem and bindCalriZo use the same marker string.
                _content += "~!@#_EDIT_TAG_~!@#";
            }
            holder.bodyText.setText(_content);
        } else {
            holder.bodyText.setText("");
        }
        // The body's click listener in createView reads this tag, so it must be set on every bind;
        // the holder outlives the item it last showed.
        holder.bodyText.setTag(item);

        if (holder.uploadProgress != null) {
            holder.uploadProgress.setVisibility(feed.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        // bindFileEntry draws or hides the link preview for the comment. A row without a comment
        // keeps the preview state from its last bind.
        if (flowComment != null) {
            bindFileEntry(holder, flowComment, item);
        }
    }

    /**
     * Binds types 5 and 28 as a contact card. A VCard already stored on the item is bound at once.
     * Otherwise the resource's content is fetched, and its string callback hands the content URL
     * to a VCardParseTask on the thread pool. The parsed card is then bound into this holder and
     * the task is removed from asyncTasks.
     */
    private void bindMessageImage(final ViewHolder holder, final DecoratedFeed item, Context context) {
        if(holder.amountText != null) {
            holder.amountText.setText("");
            holder.amountText.setVisibility(View.GONE);
        }
        if (holder.secondaryAvatar != null) {
            holder.secondaryAvatar.setVisibility(View.GONE);
        }
        if (holder.priceText != null) {
            holder.priceText.setTag(item);
        }

        if (item.getVcard() != null) {
            VCard card = item.getVcard();
            bindVcard(holder, item, card);
            if (holder.priceText != null) {
                holder.priceText.setTag(ViewIds.tag_vcard, item.getVcard());
            }
        } else {
            final Resource fileItem = item.getFeed().getResource();
            // fetchContent reports through this listener: onStringProperty receives the content
            // URL, onIntProperty receives an error that is only logged, and progress reports are
            // ignored.
            fileItem.fetchContent(new EntityBase.PropertyListener() {

                @Override
                public void onIntProperty(String propertyName, int errorCode, String errorMessage) {
                    Log.e("ChatListViewAdapter", "download errorCode={},errorMessage={}", errorCode, errorMessage);
                }

                @Override
                public void onStringProperty(String propertyName, final String url) {
                    // parse the vcard file
                    boolean hugeFile = fileItem.getContentLength() > 64 * 1000L;
                    AsyncTask<String, Void, VCard> task = new VCardParseTask(hugeFile,
                            card -> onVcardParsed(item, holder, url, card));
                    // THREAD_POOL_EXECUTOR lets several cards parse in parallel instead of waiting
                    // in line behind AsyncTask's serial default.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    // Keyed by URL so that releaseResources can cancel it.
                    asyncTasks.put(url, task);
                }

                @Override
                public void onLongProperty(String propertyName, long current, long total) {
                }

                private void onVcardParsed(DecoratedFeed item, ViewHolder holder, String url, final VCard card) {
                    // The item is flagged hidden before the card is bound. removeHiddenFeeds
                    // deletes hidden rows, and bindMeetingRow checks the same flag.
                    item.setHidden(true);
                    bindVcard(holder, item, card);
                    // remove the task
                    if (asyncTasks != null) {
                        asyncTasks.remove(url);
                    }
                }
            });
        }
    }

    /**
     * Returns a boxed Boolean so it fits the reference filter that getTransactionReferences takes.
     */
    private static Boolean isStatusFive(BinderEntity entity) {
        return entity.getBinderType() == 5;
    }

    private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
        final BinderFeed feed = item.getFeed();
        final String timeText = " - " + CountFormatter.formatTimestamp(item.getFeed().getTimestamp());
        switch (feed.getType()) {
            case 603:
            case 805:
                String strTimestamp = timeText;
                final String itemName = ItemStatusText.getDisplayName(feed);
                String strTemplate = null;
                ItemKind itemKind = ItemKind.TODO;
                SpannableString finalText = null;
                String message = null;
                if (feed.getType() == 603) {
                    itemKind = ItemKind.TODO;
                    String title = feed.getActivityTodo().getName();
                    // The placeholder goes into the argument, so it ends up wherever the string
                    // resource puts the title; indexOf finds it afterwards.
                    String html = "[ICONTAG] " + title;
                    strTemplate = ApplicationDelegate.getStringWithArgs(StringRes.item_sent_message, itemName, html);
                    message = String.format("%s%s", strTemplate, strTimestamp);
                } else {
                    itemKind = ItemKind.MEET;
                    String meetTopic = feed.getMeetTopic();
                    String html = "[ICONTAG] " + meetTopic;
                    strTemplate = ApplicationDelegate.getStringWithArgs(StringRes.meet_started_message, itemName, html);
                    message = String.format("%s%s", strTemplate, strTimestamp);
                }

                finalText = new SpannableString(message);
                // [ICONTAG] is 9 characters long, so the span covers exactly the placeholder: if
                // it starts at 12, the span runs from 12 to 21. The flag 33 equals
                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                finalText.setSpan(createTypeIconSpan(item, itemKind), message.indexOf("[ICONTAG]"), message.indexOf("[ICONTAG]")
                        + 9, 33);
                if(holder.timeText != null) {
                    holder.timeText.setText(finalText);
                }
                break;

            case 1200:
                String signerName = SignatureHelper.getFeedDisplayName(feed);
                String signedMessage = ApplicationDelegate.getStringWithArgs(StringRes.file_signed_message, "[ICONTAG] " + signerName);
                ItemKind fileItemKind = ItemKind.FILE;
                signedMessage = String.format("%s%s", signedMessage, timeText);

                SpannableString ss2 = new SpannableString(signedMessage);
                ss2.setSpan(createTypeIconSpan(item, fileItemKind), signedMessage.indexOf("[ICONTAG]"),
                        signedMessage.indexOf("[ICONTAG]") + 9, 33);
                // The ClickSpan covers the first occurrence of the signer name and routes a tap to
                // onSignClick, which sends SIGN. The movement method set below is what lets spans
                // receive taps.
                ss2.setSpan(new ClickSpan(accentColor, (v, span) ->
                                onSignClick(item, holder, v, span)), signedMessage.indexOf(signerName),
                        signedMessage.indexOf(signerName) + signerName.length(), 33);

                if (holder.timeText != null) {
                    holder.timeText.setText(ss2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;

            case 1221:
                signerName = ItemStatusText.getDisplayName(feed);
                String title = feed.getTitle();
                // A null title becomes an empty string, so the message shows only the icon.
                String html = "[ICONTAG] " + (title == null ? "" : title);
                signedMessage = ApplicationDelegate.getStringWithArgs(StringRes.item_sent_message,
                        signerName, html);
                fileItemKind = ItemKind.TRANSACTION;
                signedMessage = String.format("%s%s", signedMessage, timeText);

                ss2 = new SpannableString(signedMessage);
                ss2.setSpan(createTypeIconSpan(item, fileItemKind), signedMessage.indexOf("[ICONTAG]"),
                        signedMessage.indexOf("[ICONTAG]") + 9, 33);
                if (holder.timeText != null) {
                    holder.timeText.setText(ss2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;

            case 610:
                bindTodoText(holder, item);
                break;

            default:
                SpannableStringBuilder span2 = textFormatter.buildSpannable(context, item);
                span2.append(timeText);
                int status = feed.getStatus();
                // Statuses 10, 20 and 30 check timeText for null. Other statuses write to it
                // directly, which assumes the event layout has one.
                if(status == 10 || status == 20 || status == 30) {
                    if (holder.timeText != null) {
                        holder.timeText.setText(span2);
                        holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    holder.timeText.setText(span2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
        }
    }

    /**
     * Binds a 1206 feed: the signature file's name, signee and icon, then the referenced file
     * line.
     */
    private void bindMessageDetails(ViewHolder holder, DecoratedFeed item) {
        bindSignatureFile(holder, item);
        bindContentSummary(holder, item);
    }

    /**
     * A transaction reference row: the flow's transaction, then the referenced transaction line.
     */
    private void bindFeedContent(ViewHolder holder, DecoratedFeed item) {
        bindFlowTransaction(holder, item);
        BinderEntity reference = item.getFeed().getTransactionReference();
        if (reference != null) {
            bindSenderLine(holder, reference, reference.isDeleted(), item.isSharedFeed());
        }
    }

    /**
     * A flow whose base object is a binder: the binder's title, and its owner in the name label.
     */
    private void bindActor(ViewHolder holder, DecoratedFeed item, Context context) {
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null || !(flow.getBaseObject() instanceof UserBinder)) {
            return;
        }
        UserBinder binder = (UserBinder) flow.getBaseObject();
        bindPlainText(holder, BinderUtil.getBinderTitle(binder));
        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.nameFormat,
                    ActorNames.getFallbackName(binder.getOwner())));
        }
    }

    /**
     * A meet invitation still waiting for a reply: the ack line carries the feed's status text.
     */
    private void bindMeetStarted(ViewHolder holder, DecoratedFeed item) {
        if (holder.ackText != null) {
            holder.ackText.setText(ItemStatusText.getStatusMessage(item.getFeed(), false));
            holder.ackText.setTag(item);
        }
    }

    /**
     * The audit row of a created binder: who created it and the feed's status text.
     */
    private void bindUnreadDivider(ViewHolder holder, DecoratedFeed item) {
        BinderFeed feed = item.getFeed();
        if (holder.nameText != null) {
            holder.nameText.setText(ItemStatusText.getActorName(feed));
        }
        if (holder.detailText != null) {
            holder.detailText.setText(ItemStatusText.getStatusMessage(feed, false));
        }
        if (holder.extraText != null) {
            holder.extraText.setTag(item);
        }
    }

    /**
     * Returns the formatter's display name for the wrapped feed, or null for a null item. It needs
     * a formatter that is not null.
     */
    private String formatMessageText(DecoratedFeed item) {
        if (item == null) {
            return null;
        }
        BinderFeed feed = item.getFeed();
        return textFormatter.getDisplayName(feed);
    }

    /**
     * Switches the row to type 28, which getItemViewType maps to another view type. The notify
     * rebuilds the group states, and the next bind of this position uses the type 28 layout.
     */
    private void markAsDeleted(DecoratedFeed decoratedFeed) {
        decoratedFeed.type = 28;
        notifyDataSetChanged();
    }

    /**
     * Tells the listener what to do. The data argument of onItemAction depends on the action, as
     * described on ItemActionListener.
     */
    public enum ActionType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        CANCEL_UPLOADING,
        MXBUTTON,
        SIGN,
        FLOW,
        FLOW_SHOW_KEYBOARD,
        ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL,
        WORKFLOW_STEP;
    }

    /**
     * CHAT narrows the list to comment feeds through matches; NONE clears the filter.
     */
    public enum ItemMode {
        NONE, CHAT
    }

    /**
     * Created once per inflated row in createView and stored under ViewIds.tag_holder, where
     * bindView reads it back. Each view type fills only the fields its layout has, and findViews
     * adds the views that most layouts share.
     */
    public static class ViewHolder {
        /**
         * The media part of types 0, 2, 24 and 25. bindQuoteItem and adjustMinWidth bind the item
         * into it.
         */
        public MediaItemHolder payload;

        public ConstraintLayout rootLayout;
        public View selectionOverlay;
        public View highlightView;
        public View touchArea;
        public ConstraintLayout bubbleLayout;

        public Space spacer;
        public ImageView deleteIcon;
        /**
         * Holds a single view for type 10 rows. resetViews hides it, and bindAttachments shows it
         * once attachments have been added.
         */
        public View[] optionViews;
        public MXAvatarImageView avatar;
        public MXAvatarImageView secondaryAvatar;
        public TextView nameText;
        public TextView timeText;
        public TextView dateText;
        public TextView senderText;
        public LinearLayout linkLayout;
        public FlexibleRichTextView bodyText;
        public FlexibleRichTextView richText;
        public FlexibleRichTextView secondaryRichText;
        public FlexibleRichTextView tertiaryRichText;
        public TextView quoteText;
        public TextView footerText;
        public TextView nameLabel;
        public TextView pageText;
        public TextView sizeText;
        public ImageView thumbnail;
        public ImageView playIcon;
        public ImageView fileIcon;
        public CalriZoPreview commentPreview;
        public ImageView overlayIcon;
        public TextView subtitleText;
        public TextView errorText;
        public TextView headerText;
        public ProgressBar uploadProgress;
        public TextView priceText;
        public TextView labelText;
        public TextView dueText;
        public TextView countText;
        public ImageView checkIcon;
        public ImageView videoIcon;
        public TextView roleText;
        public NameAndTimeTextView nameAndTime;
        public AppCompatTextView tagText;
        public ProgressBar downloadProgress;

        public ViewGroup contentContainer;
        public ViewGroup attachmentContainer;
        public ViewGroup actionContainer;
        public TextView actionText;
        public TextView extraText;
        public TextView hintText;
        public ViewGroup replyContainer;
        public ViewGroup progressContainer;
        public CircularProgressIndicator spinner;
        public ViewGroup metaContainer;
        public ImageView pinIcon;
        public ImageView muteIcon;
        /**
         * Private, yet still reachable from ChatListViewAdapter, since Java lets the enclosing
         * class access a nested class's private members; classes outside ChatListViewAdapter cannot
         * reach it.
         */
        private AppCompatTextView editedText;
        public ViewGroup rowContainer;
        public ViewGroup mediaContainer;
        public ViewGroup secondaryContainer;

        /**
         * These private fields follow the same access rule: only ChatListViewAdapter and ViewHolder
         * can read or assign them.
         */
        private ImageView starIcon;
        private ImageView editIcon;
        private ProgressBar loadingBar;
        private ImageView statusBadge;
        private AppCompatTextView timestampText;
        private AppCompatTextView statusText;

        public View divider;
        public TextView noteText;

        public LinearLayout signersLayout;
        public TextView expiryText;
        public View separator;
        public ImageView badgeIcon;
        public ImageView secondaryIcon;

        public ImageView arrowIcon;
        public ImageView lockIcon;
        public ImageView iconView;
        public TextView replyCountText;
        public TextView countdownText;

        /**
         * Only type 29 layouts fill this field. bindTransaction uses it without a null check,
         * while bindTransactionProgress checks first.
         */
        public TransactionStatusView2 transactionStatus;
        public TextView amountText;
        public ImageView signerIcon;
        public TextView detailText;

        public TextView transactionTitle;
        public ConstraintLayout footerLayout;
        public MaterialButton actionButton;
        public TextView transactionDate;
        public TextView ackText;
        public FlexibleRichTextView contentText;
        public ImageView previewImage;
        public TextView ownerText;
        public TextView titleText;
        public TextView descriptionText;
        public TextView quoteDetailText;
        public TextView infoText;
        public TextView footerLabel;
        public TextView captionText;
        public ImageView statusIcon;
        public View headerRow;
        public View buttonLayout;
        public View detailsLayout;
        public View headerContainer;
        public View bodyContainer;
        public View footerContainer;
        public View bottomSpace;
        /** The pinned-item banner; the adapter checks each for null before use. */
        public View pinContainer;
        public TextView pinTitle;
        public TextView pinText;
        public TextView pinCount;
        public TextView pinBadge;
        public TransactionProgressView transactionProgress;
        public TextView transactionAmount;
    }

    /**
     * Draws the step summary when a type 29 transaction has no card. Status 30 and above shows a
     * closing icon with done or closed text. Below 30, it walks the steps to find the first
     * pending order and the current user's own step, then picks the title and caption from how the
     * two compare.
     */
    private void bindTransaction(ViewHolder viewHolder, DecoratedFeed item) {
        String title = null;
        String amount = null;
        BinderTransaction transaction = item.getFeed().getTransaction();
        int status = transaction.getStatus();
        // From status 30 on, the ring is hidden. Status 30 shows the done texts and its own icon;
        // 40 and 50 show the closed texts with the cancelled or trashed status view.
        // transactionStatus is used without a null check here.
        if (status >= 30) {
            BinderTransaction.DisplayStatus displayStatus = transaction.getDisplayStatus();
            if (displayStatus != null) {
                viewHolder.transactionStatus.setVisibility(View.VISIBLE);
                viewHolder.transactionStatus.setStatus(displayStatus);
            }
            viewHolder.transactionProgress.setVisibility(View.GONE);
            viewHolder.signerIcon.setVisibility(View.VISIBLE);
            int drawableId = ResourceIdsMain.ic_chat_art_active_3;
            if (status == 30) {
                title = ApplicationDelegate.getStringById(StringRes.txn_all_done);
                amount = ApplicationDelegate.getStringById(StringRes.txn_all_done_detail);
                drawableId = ResourceIdsMain.ic_chat_art_active_48;
            } else if (status == 40) {
                title = ApplicationDelegate.getStringById(StringRes.txn_closed);
                amount = ApplicationDelegate.getStringById(StringRes.txn_closed_detail);
                viewHolder.transactionStatus.showCancelled();
            } else if (status == 50) {
                title = ApplicationDelegate.getStringById(StringRes.txn_closed);
                amount = ApplicationDelegate.getStringById(StringRes.txn_closed_detail);
                viewHolder.transactionStatus.showTrashed();
            }
            viewHolder.signerIcon.setImageResource(drawableId);
        } else {
            viewHolder.transactionStatus.setVisibility(View.GONE);
            viewHolder.transactionProgress.setVisibility(View.VISIBLE);
            viewHolder.signerIcon.setVisibility(View.GONE);
            List<BinderTransaction.Step> steps = transaction.getSteps();
            int first = Integer.MIN_VALUE;
            int size = steps.size();
            int index = 0;
            int progressSize = 0;
            int myProgressOrderNumber = Integer.MIN_VALUE;
            int period = 0;
            int beforeSteps = 0;
            TransactionProgressView.Status pieStatus = TransactionProgressView.Status.PROGRESS;
            for (BinderTransaction.Step step : steps) {
                index++;
                List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
                // A step counts as done when its action log list is not empty. Only the presence
                // of the last log matters.
                BinderTransaction.ActionLog actionLog = (actionLogs != null && !actionLogs.isEmpty()) ?
                        actionLogs.get(actionLogs.size() - 1) : null;
                if (actionLog != null) {
                    progressSize++;
                } else if (first == Integer.MIN_VALUE || first == step.getOrderNumber()) {
                    first = step.getOrderNumber();
                }
                BoardUser assignee = step.getAssignee();
                // myProgressOrderNumber and period record the first step assigned to the current
                // user: its order and its 1-based place in the list, so steps.get(period - 1) is
                // that step.
                if (assignee != null && assignee.isMyself()) {
                    if (myProgressOrderNumber == Integer.MIN_VALUE) {
                        myProgressOrderNumber = step.getOrderNumber();
                        period = index;
                    }
                }
            }
            // No pending step gives a full DONE ring. A pending step with none of the steps
            // assigned to the user gives the disabled ring.
            if (first == Integer.MIN_VALUE) {
                pieStatus = TransactionProgressView.Status.DONE;
            } else if (myProgressOrderNumber == Integer.MIN_VALUE) {
                pieStatus = TransactionProgressView.Status.DISABLE;
            }

            // count the unfinished steps ordered before the current user's step
            for (BinderTransaction.Step step : steps) {
                List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
                BinderTransaction.ActionLog actionLog = (actionLogs != null && !actionLogs.isEmpty()) ?
                        actionLogs.get(actionLogs.size() - 1) : null;
                if (actionLog != null) {
                    continue;
                }
                if (myProgressOrderNumber != Integer.MIN_VALUE) {
                    if (myProgressOrderNumber > step.getOrderNumber()) {
                        beforeSteps++;
                    }
                }
            }
            if (first == Integer.MIN_VALUE) {//round complete
                title = ApplicationDelegate.getStringById(StringRes.txn_all_done);
                amount = ApplicationDelegate.getStringById(StringRes.txn_all_done_detail);
            } else {
                if (myProgressOrderNumber == Integer.MIN_VALUE) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_not_assigned_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining, (size - progressSize));
                } else if (myProgressOrderNumber == first) {
                    // On the user's turn, step status 20 reads as pending with the remaining count
                    // and 30 reads as closed. Any other status reads as the user's turn, which
                    // also shows the note when the transaction status is 10.
                    if (steps.get(period - 1).getStatus() == 20) {
                        title = ApplicationDelegate.getStringById(StringRes.txn_pending_title);
                        amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining,
                                (size - progressSize));
                    } else if (steps.get(period - 1).getStatus() == 30) {
                        title = ApplicationDelegate.getStringById(StringRes.txn_my_step_closed_title);
                        amount = ApplicationDelegate.getStringById(StringRes.txn_closed);
                    } else {
                        title = ApplicationDelegate.getStringById(StringRes.txn_my_turn_title);
                        amount = ApplicationDelegate.getStringById(StringRes.txn_my_turn_detail);
                        if (viewHolder.noteText != null) {
                            viewHolder.noteText.setVisibility(status == 10 ?
                                    View.VISIBLE : View.GONE);
                            viewHolder.noteText.setTag(item);
                        }
                    }
                } else if (myProgressOrderNumber > first) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_waiting_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_ahead, beforeSteps);
                } else if (myProgressOrderNumber < first) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_pending_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining,
                            (size - progressSize));
                }
            }
            viewHolder.transactionProgress.setMaxNum(steps.size());
            // A finished round fills the ring to the step count; otherwise the ring shows the
            // logged steps.
            viewHolder.transactionProgress.setProgressNum(first == Integer.MIN_VALUE ? (float) steps.size() :
                    progressSize);
            viewHolder.transactionProgress.setStartAngle(-90f);
            viewHolder.transactionProgress.setStatus(pieStatus);
        }

        // An empty title or caption leaves the views as they were.
        if (!TextUtils.isEmpty(title)) {
            if (viewHolder.transactionTitle != null) {
                viewHolder.transactionTitle.setText(title);
            }
        }
        if (!TextUtils.isEmpty(amount)) {
            if (viewHolder.transactionAmount != null) {
                viewHolder.transactionAmount.setVisibility(View.VISIBLE);
                viewHolder.transactionAmount.setText(amount);
            }
        }
    }

    /**
     * Binds a type 10 row, an email. It writes the subject into timeText, then applies side
     * colours, the bot avatar and either the attachment list or an emptied attachment area, and
     * tints last. This overload is separate from the overridden bindView(View, Context, int),
     * which calls it for type 10.
     */
    private void bindView(ViewHolder viewHolder, DecoratedFeed feed, Context context) {
        if (feed == null || viewHolder == null) {
            return;
        }

        if (viewHolder.timeText != null) {
            viewHolder.timeText.setText(feed.getFeed().getEmailSubject());
        }

        resetColors(viewHolder, feed);

        bindAvatar(viewHolder, feed);


        List<Resource> files = feed.getFeed().getEmailAttachmentFiles();
        if (files != null && !files.isEmpty()) {
            // bindAttachments rebuilds the attachment views from scratch. The else path clears
            // what a recycled row held.
            bindAttachments(feed, viewHolder);
        } else {
            resetViews(viewHolder);
        }

        applyTintColors(feed, viewHolder);
    }

    /**
     * Applies the side text colours for the file binders; it adds nothing else.
     */
    private void resetColors(ViewHolder viewHolder, DecoratedFeed feed) {
        applyTextColors(feed, viewHolder);
    }

    /**
     * Writes a file tag line into dateText. The description, with line breaks removed, gets a
     * [TAGICON] prefix and is placed into the tag string resource, and the FILE icon covers the
     * placeholder. Everything before the description takes the side's highlight colour, or the
     * theme accent when that is 0. The view's own text colour is the side's text colour, or the
     * secondary theme colour when that is 0.
     */
    private void bindTagText(ViewHolder viewHolder, DecoratedFeed feed) {
        String simpleDescription = ItemStatusText.getDescription(feed.getFeed()).replace("\n", "");
        String tag = "[TAGICON] " + simpleDescription;
        String description = ApplicationDelegate.getStringWithArgs(StringRes.file_tag_description, tag);

        int highlightColor;
        int textColor;
        if (feed.isSharedFeed()) {
            highlightColor = ownSubTextColor;
            textColor = fileTextColor;
        } else {
            highlightColor = mentionCount;
            textColor = highlightIndex;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(description);

        //Add the icon for the tag
        ssb.setSpan(createTypeIconSpan(feed, ItemKind.FILE),
                description.indexOf("[TAGICON]"),
                description.indexOf("[TAGICON]") + "[TAGICON]".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan srcSpan;
        if (highlightColor != 0) {
            srcSpan = new ForegroundColorSpan(highlightColor);
        } else {
            highlightColor = ThemeColors.resolveColor(adapterContext, ColorIds.accentColor, 0);
            srcSpan = new ForegroundColorSpan(highlightColor);
        }
        // The coloured range runs from 0 to the full length minus the description's length, which
        // assumes the description ends the string. Example: a 30-character string with a
        // 10-character description is coloured from 0 to 20, and the icon span inside that range
        // stays.
        ssb.setSpan(srcSpan, 0, description.length() - simpleDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.dateText.setText(ssb);
        //Change the text color for simple description
        if (textColor != 0) {
            viewHolder.dateText.setTextColor(textColor);
        } else {
            int dateTextColor = ThemeColors.resolveColor(adapterContext, ColorIds.secondaryTextColor, 0);
            viewHolder.dateText.setTextColor(dateTextColor);
        }
    }


    /**
     * Colours a type 10 row after its attachments exist. Shared rows use highlightColor and
     * ownSubTextColor, other rows use defaultTextColor and mentionCount. The tint reaches the file
     * icon and each attachment's icon, which is why bindView calls this after the attachment views
     * are built.
     */
    private void applyTintColors(DecoratedFeed feed, ViewHolder viewHolder) {
        if (feed == null || viewHolder == null) {
            return;
        }
        int textColor;
        int tintColor;
        if (feed.isSharedFeed()) {
            textColor = highlightColor;
            tintColor = ownSubTextColor;
        } else {
            textColor = defaultTextColor;
            tintColor = mentionCount;
        }
        if (viewHolder.timeText != null && textColor != 0) {
            viewHolder.timeText.setTextColor(textColor);
        }
        if (viewHolder.fileIcon != null && tintColor != 0) {
            ColorFilter filter = new LightingColorFilter(0xFF000000, tintColor);
            viewHolder.fileIcon.setColorFilter(filter);
        }
        if (viewHolder.actionContainer != null && tintColor != 0) {
            ColorFilter filter = new LightingColorFilter(0xFF000000, tintColor);
            for (int i = 0, size = viewHolder.actionContainer.getChildCount(); i < size; ++i) {
                // Each child of actionContainer is an attachment item inflated by addFileItemView,
                // so it is cast to ViewGroup and searched for its icon.
                AppCompatImageView cb = ((ViewGroup) viewHolder.actionContainer.getChildAt(i)).
                        findViewById(ViewIds.icon);
                if (cb != null) {
                    cb.setColorFilter(filter);
                }
            }
        }
    }

    /**
     * Binds a type 6 row: the quote from the board comment, then the tag line.
     */
    private void bindExtras(ViewHolder viewHolder, DecoratedFeed feed, Context context) {
        bindAttachment(viewHolder, feed);
        bindTagText(viewHolder, feed);
    }

    /**
     * Writes a transaction activity row. The title and arrow are enabled, the time hint is
     * written, and then countdownText gets a message chosen by feed type. 1221 and 1222 name the
     * actor and the kind of transaction, 1223 says who shared with whom, 1229 who viewed, 1227 the
     * due or expired state, 1232 whose turn it is, and 1225 the launch or action text. Several
     * cases return early when the feed has no transaction.
     */
    private void bindStatusText(ViewHolder viewHolder, DecoratedFeed feed) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        BinderFeed feed2 = feed.getFeed();
        if (viewHolder.expiryText != null) {
            if (transaction != null) {
                viewHolder.expiryText.setText(transaction.getTitle());
            }
            viewHolder.expiryText.setEnabled(true);
        }
        if (viewHolder.arrowIcon != null) {
            viewHolder.arrowIcon.setEnabled(true);
        }
        if (viewHolder.hintText != null) {
            viewHolder.hintText.setText(CountFormatter.formatTimestamp(feed2.getTimestamp()));
        }
        String countdownMsg;
        switch (feed2.getType()) {
            case 1221: {
                if (viewHolder.expiryText != null) {
                    viewHolder.expiryText.setText(feed2.getTitle());
                    viewHolder.expiryText.setEnabled(false);
                }
                if (viewHolder.arrowIcon != null) {
                    viewHolder.arrowIcon.setEnabled(false);
                }
                String actorName;
                if (feed2.isActorMyself()) {
                    actorName = adapterContext.getString(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                int type = feed2.getTransactionType();
                if (type == 10) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_workflow, actorName);
                } else if (type == 20) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_signature, actorName);
                } else if (type == 50) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_form, actorName);
                } else if (type == 75) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_agreement, actorName);
                } else if (type == 77) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_public_form, actorName);
                } else {
                    // For transaction types other than 10, 20, 50, 75 and 77, HandlerRegistry
                    // supplies a handler by type, and the text of the chat feed it creates is
                    // shown.
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).createChatFeed(adapterContext, feed2).getText();
                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }
            }
            break;
            case 1222: {
                if (transaction == null) {
                    return;
                }
                boolean activityTransactionIsPending = feed2.isTransactionStatusActive();
                String actorName;
                if (feed2.isActorMyself()) {
                    actorName = ApplicationDelegate.getStringById(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                if (viewHolder.countdownText != null) {
                    int type = transaction.getType();
                    if (type == 10) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    adapterContext.getString(StringRes.txn_pending_workflow, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            User2 user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String workflow;
                            if (user.isMyself()) {
                                workflow = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                workflow = ActorNames.getDisplayNameOfEntity(user);
                            }
                            viewHolder.countdownText.setText(adapterContext.getString(StringRes.txn_assigned_workflow, workflow));
                        } else if (feed2.getTransactionStatus() == 30) {
                            countdownMsg = adapterContext.getString(StringRes.txn_workflow_active);
                            viewHolder.countdownText.setText(countdownMsg);
                        } else if (feed2.getTransactionStatus() == 40) {
                            countdownMsg = adapterContext.getString(StringRes.txn_workflow_finished);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 20) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    adapterContext.getString(StringRes.txn_pending_signature, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            User2 user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String mbrName;
                            if (user.isMyself()) {
                                mbrName = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                mbrName = ActorNames.getDisplayNameOfEntity(user);
                            }
                            viewHolder.countdownText.setText(adapterContext.getString(StringRes.txn_assigned_signature, mbrName));
                        } else {
                            countdownMsg = adapterContext.getString(StringRes.txn_signature_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 50) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    adapterContext.getString(StringRes.txn_pending_form, actorName));
                        } else {
                            countdownMsg = adapterContext.getString(StringRes.txn_form_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 75) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(adapterContext.getString(StringRes.txn_pending_agreement, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            User2 user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String mbrName;
                            if (user.isMyself()) {
                                mbrName = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                mbrName = ActorNames.getDisplayNameOfEntity(user);
                            }
                            viewHolder.countdownText.setText(adapterContext.getString(StringRes.txn_assigned_agreement, mbrName));
                        } else if (feed2.getTransactionStatus() == 30) {
                            countdownMsg = adapterContext.getString(StringRes.txn_agreement_active);
                            viewHolder.countdownText.setText(countdownMsg);
                        } else if (feed2.getTransactionStatus() == 40) {
                            countdownMsg = adapterContext.getString(StringRes.txn_agreement_finished);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 77) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    adapterContext.getString(StringRes.txn_pending_public_form, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            viewHolder.countdownText.setText(adapterContext.getString(StringRes.txn_public_form_assigned));
                        } else {
                            countdownMsg = adapterContext.getString(StringRes.txn_public_form_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else {
                        String message = HandlerRegistry.INSTANCE.handlerForType(type).createChatFeed(adapterContext, feed2).getText();
                        viewHolder.countdownText.setText(message);
                    }
                }

            }
            break;
            case 1223: {
                String actorName;
                if (feed2.isActorMyself()) {
                    actorName = ApplicationDelegate.getStringById(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                String countdownText = ItemStatusText.getRecipientName(feed2);
                countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.file_shared_by, actorName, countdownText);
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }
            }
            break;
            case 1229: {
                if (transaction == null) {
                    return;
                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(
                            adapterContext.getString(StringRes.txn_viewed_by, feed.getFeed().isActorMyself() ?
                                    adapterContext.getString(StringRes.actor_you) :
                                    ItemStatusText.getActorName(feed2)));
                }
            }
            break;
            case 1227: {
                if (transaction == null) {
                    return;
                }
                int type = transaction.getType();
                long expirationTime = feed2.getExpirationDate();
                // An expired date uses the expired string without a date; otherwise the formatted
                // date is placed into the due string.
                boolean expired = CountFormatter.isExpired(expirationTime);
                String timeString = "";
                if (!expired) {
                    timeString = DateFormatter.formatDateMaybeTime(expirationTime, false);
                }
                if (type == 10) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.workflow_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.workflow_due, timeString);
                } else if (type == 20) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.signature_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.signature_due, timeString);
                } else if (type == 50) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.form_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.form_due, timeString);
                } else if (type == 75) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.agreement_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.agreement_due, timeString);
                } else if (type == 77) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.public_form_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.public_form_due, timeString);
                } else {
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).createChatFeed(adapterContext, feed2).getText();

                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }

            }
            break;
            case 1232: {
                if (transaction == null) {
                    return;
                }
                int type = transaction.getType();
                List<BinderTransaction.Step> steps = feed2.getActivityTransaction().getSteps();
                BoardUser currentUser = null;
                String timeString = "";
                boolean isMe = false;
                if (steps != null && !steps.isEmpty()) {
                    // The first step's assignee decides the name and whether that person is the
                    // current user. With no steps, the name stays empty and the flag stays false.
                    currentUser = steps.get(0).getAssignee();
                }
                if (currentUser != null) {
                    timeString = ActorNames.getName(currentUser);
                    isMe = currentUser.isMyself();
                }
                if (type == 10
                        || type == 20
                        || type == 75
                        || type == 50) {
                    String timeText = ItemStatusText.getTransactionSummary(
                            feed2, ItemStatusText.FORMAT_LONG);
                    countdownMsg = timeText;
                } else if (type == 77) {
                    if (isMe) {
                        countdownMsg = ApplicationDelegate.getStringById(StringRes.txn_public_form_your_turn);
                    } else {
                        countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_public_form_assignee_turn, timeString);
                    }
                } else {
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).createChatFeed(adapterContext, feed2).getText();

                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }

            }
            break;
            case 1225: {
                if (transaction == null) {
                    return;
                }
                // Transaction type 0 shows the actor and the action text joined by a space through
                // %1$s %2$s; any other type uses the launch message.
                if (transaction.getType() == 0) {
                    String state = ItemStatusText.getTransactionActionText(feed2);
                    if (viewHolder.countdownText != null) {
                        viewHolder.countdownText.setText(String.format("%1$s %2$s",
                                feed.getFeed().isActorMyself() ?
                                        adapterContext.getString(StringRes.actor_you) :
                                        ItemStatusText.getActorName(feed2), state));
                    }
                } else {
                    String countDownText = ItemStatusText.getLaunchActionMessage(
                            feed2, ItemStatusText.FORMAT_LONG);
                    if (viewHolder.countdownText != null) {
                        viewHolder.countdownText.setText(countDownText);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * True when position ends its sender group; bindAvatar, updateStatusBadge and the bubble
     * corners in bindView rely on it. Example: rows 6 and 7 are type 0 from one actor and
     * expandedStates.get(7) is false, so row 6 is not last. If row 7 had type 20 or another actor,
     * or its flag were true, row 6 would be last.
     */
    private boolean isLastOfGroup(int position) {
        boolean last = true;
        // The last position always ends a group. Otherwise the next item starts a new group when
        // its type is 20, 21, 3, 30 or 31, when its actor differs, or when it is expanded.
        if (position < getCount() - 1) {
            int nextIndex = position + 1;
            BinderFeed nextGroup = getItem(nextIndex).getFeed();
            BinderFeed lastGroup = getItem(position).getFeed();

            int nextType = getItem(nextIndex).getType();
            boolean isLastGroup = nextType == 20
                    || nextType == 21
                    || nextType == 3
                    || nextType == 30
                    || nextType == 31
                    || !TextUtils.equals(nextGroup.getActor2().getUserId(),
                    lastGroup.getActor2().getUserId());

            isLastGroup = isLastGroup || expandedStates.get(nextIndex);

            if (!isLastGroup) {
                last = false;
            }
        }
        return last;
    }

    /**
     * Shows the share badge on shared rows of a group chat. Members marked deleted are removed
     * through the list's iterator, and more than one remaining member makes a group. The badge is
     * hidden when isActionAllowed is false or when the chat is not a group. A shared row's badge
     * gets tintFilter when the member chosen by refreshLatestItem accessed the chat after the feed
     * was created, and the theme accent otherwise.
     */
    private void bindShareIcon(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.pinIcon == null) {
            return;
        }

        BinderEntity chat = feed.getFeed().getBinder();
        if (chat == null) {
            return;
        }

        List<BoardUser> members = chat.getFilteredMembers(true);

        // Removing through the iterator avoids the ConcurrentModificationException that a removal
        // inside a for-each loop would raise.
        for(Iterator<BoardUser> it = members.iterator();it.hasNext();) {
            BoardUser user = it.next();
            if(user.isDeleted()){
                it.remove();
            }
        }

        boolean isGroup = members.size() > 1;
        if (!isActionAllowed() || !isGroup) {
            if (viewHolder.pinIcon != null) {
                viewHolder.pinIcon.setVisibility(View.GONE);
            }
            return;
        }
        boolean share = feed.isSharedFeed();
        if (share) {
            if (viewHolder.pinIcon != null) {
                viewHolder.pinIcon.setVisibility(View.VISIBLE);
                viewHolder.pinIcon.setImageResource(ResourceIdsMain.ic_share_badge);
                // With no tracked member the time is 0, so the badge gets the second tint.
                // Example: a member access at 2000 and a feed created at 1500 gives tintFilter.
                long lastAccessedTime = binder != null ? binder.getLastAccessedTime()
                        : 0L;
                if (lastAccessedTime > feed.getFeed().getCreatedTime()) {
                    viewHolder.pinIcon.setColorFilter(tintFilter);
                } else {
                    int color = ThemeColors.resolveColor(adapterContext, ColorIds.accentColor, 0);
                    ColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    viewHolder.pinIcon.setColorFilter(filter);
                }
            }
        }
    }

    /**
     * Decodes a drawable resource into a BitmapDrawable sized for inline text. The bounds are the
     * bitmap's own size plus 3dp of width, and right gravity places the bitmap at the right edge
     * of that box. A resource BitmapFactory cannot decode gives a drawable without a bitmap, whose
     * sizes clamp to 0. Example: if 3dp converts to 6 pixels, a 36 by 36 icon gets bounds of 42 by
     * 36.
     */
    private BitmapDrawable createIconDrawable(int resId) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(adapterContext.getResources(),
                BitmapFactory.decodeResource(adapterContext.getResources(),
                        resId));
        int w = bitmapDrawable.getIntrinsicWidth();
        int h = bitmapDrawable.getIntrinsicHeight();
        int pixMarginRight = UiUtils.dpToPx(adapterContext, 3f);
        w = w <= 0 ? 0 : w + pixMarginRight;
        h = h <= 0 ? 0 : h;
        bitmapDrawable.setBounds(0, 0, w, h);
        bitmapDrawable.setGravity(Gravity.RIGHT);
        return bitmapDrawable;
    }

    private void setWorkflowInfo(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        BinderFeed feed = decoratedFeed.getFeed();
        if (holder.hintText != null) {
            // Update the updated time
            holder.hintText.setText(CountFormatter.formatTime(feed.getTimestamp()));
        }
        String badgeText = "";
        switch (decoratedFeed.getFeedCode()) {
            case 604:
                BaseTask todo =  feed.getTodo();
                if (todo != null) {
                    BoardUser actor = feed.getFirstEffectedUser();
                    if (actor != null) {
                        if (actor.isMyself()) {
                            badgeText = ApplicationDelegate.getString(StringRes.todo_for_you);
                        }else{
                            badgeText = ApplicationDelegate.formatString(StringRes.todo_for_user, ActorNames.getShortName(actor));
                        }
                    }
                    if (holder.expiryText != null) {
                        holder.expiryText.setText(todo.getName());
                        holder.expiryText.setEnabled(true);
                    }
                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            case 1331:
                String actorName = "";
                BoardUser actor = feed.getActor();
                if (actor.isMyself()) {
                    actorName = context.getString(StringRes.you);
                } else {
                    actorName = ActorNames.getFullName(actor);
                }
                String expiryTimeText = "";
                boolean expiryEnabled = false;
                boolean bExpiryTextGone = false;

                WorkflowStep step = feed.getWorkflowStep();
                // Deleting more than one step hides the step title line and uses the plural
                // string. Deleting one step keeps the line and shows the deleted step's title,
                // disabled.
                if (TextUtils.equals(feed.getWorkflowUpdateAction(), "DELETE_STEP")) {
                    int stepCount = feed.getDeletedWorkflowStepsCount();
                    if (stepCount > 1) {
                        bExpiryTextGone = true;
                        badgeText = ApplicationDelegate.formatString(StringRes.deleted_steps, actorName, stepCount);
                    } else {
                        bExpiryTextGone = false;
                        badgeText = ApplicationDelegate.formatString(StringRes.deleted_step, ItemStatusText.getActorName(feed), actorName);
                    }

                    // Update the expiry time text for displaying step deleted.
                    expiryTimeText = step.getTitle();
                    expiryEnabled = false;
                } else {
                    if (TextUtils.equals(feed.getWorkflowUpdateAction(), "ADD_STEP")) {
                        // The text depends on the type of the added step
                        int type = feed.getWorkflowStep().getType();
                        // Types 60 and 74 share the generic added-step string, and 72 adds its own
                        // step name as a second argument. Unlisted types get their text from the
                        // integration handler for TransactionType.fromValue(type).
                        if (type == 60) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step,actorName);
                        } else if (type == 74) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step,actorName);
                        } else if (type == 30) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_30,actorName);
                        } else if (type == 31) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_31,actorName);
                        } else if (type == 20) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_20,actorName);
                        } else if (type == 40) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_40,actorName);
                        } else if (type == 41) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_41,actorName);
                        } else if (type == 50) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_50,actorName);
                        } else if (type == 70) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_70,actorName);
                        } else if (type == 72) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_72, actorName,context.getString(StringRes.step_72_name));
                        } else {
                            // get action text from integration action text handler
                            badgeText = HandlerRegistry.INSTANCE.handlerForIntegrationType(TransactionType.fromValue(type)).createActivityFeed(adapterContext, feed).getText();
                        }
                        // Update the expiry time text for status
                        expiryTimeText = step.getSubtitle();
                        if (TextUtils.isEmpty(expiryTimeText)) {
                            expiryTimeText = step.getTitle();
                        }
                    } else if (TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP")) {
                        // An updated step shows no text
                        expiryTimeText = "";
                    }
                    expiryEnabled = true;
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                if (holder.expiryText != null) {
                    holder.expiryText.setText(expiryTimeText);
                    holder.expiryText.setEnabled(expiryEnabled);
                    holder.expiryText.setVisibility(bExpiryTextGone ? View.GONE : View.VISIBLE);
                }
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(expiryEnabled);
                }
                break;
            case 1200:
                SignatureFile sigFile = feed.getFeedSignatureFile();
                SignatureFile originalSigFile = feed.getFeedOriginalSignatureFile();
                if (holder.expiryText != null) {
                    if (sigFile != null) {
                        holder.expiryText.setText(originalSigFile.getName());
                    }
                    holder.expiryText.setEnabled(true);
                }

                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(true);
                }

                String name = "";
                if (sigFile != null) {
                    // Ordered signing names only the first signee. Unordered signing names 'you'
                    // when any signee is the current user, and the first signee otherwise, then
                    // counts the rest: 4 signees give sent_to_many with 3, two give sent_to_two,
                    // and one gives sent_to_one.
                    if (sigFile.isSignByOrder()) {
                        Signature signees = (Signature) sigFile.fetchSignees().get(0);
                        User2 user =  signees.getActor();
                        if (user.isMyself()) {
                            name = ApplicationDelegate.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                    } else {
                        List<Signature> signees = sigFile.fetchSignees();
                        List<User2> users = new ArrayList<User2>();
                        boolean bIsMe = false;
                        for (Signature signee : signees) {
                            User2 contact = signee.getActor();
                            users.add(contact);
                            if (SignatureHelper.isMySignature(signee)) {
                                bIsMe = true;
                            }
                        }
                        //If signature file was signed by only one signee or to only one user.
                        User2 user = users.get(0);
                        if (bIsMe) {
                            name = context.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        if (users.size() == 1) {
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                        } else if (users.size() == 2) {
                            // If signature file was signed by two signees or to two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_two,name);
                        } else {
                            //  If signature file was signed by more than two signees or to more than two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_many,name, users.size() -1);

                        }
                    }
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            case 1310:
            case 1320:
            case 1321:
                // Job codes need a workflow; without one, only the time hint is written. An empty
                // job description clears the text instead of keeping a recycled one.
                if (feed.getWorkflow() != null) {
                    if (holder.expiryText != null) {
                        String text = JobUtil.getJobDescription(feed);
                        if (!TextUtils.isEmpty(text)) {
                            holder.expiryText.setText(text);
                        } else {
                            holder.expiryText.setText("");
                        }
                        holder.expiryText.setEnabled(true);
                    }
                    switch (decoratedFeed.getFeedCode()) {
                        case 1310:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(adapterContext.getString(StringRes.job_updated));
                            }
                            break;
                        case 1320:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(adapterContext.getString(StringRes.job_step_updated));
                            }
                            break;
                        case 1321:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(adapterContext.getString(StringRes.job_initiated));
                            }
                            break;
                    }

                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                }
                break;
            case 1220:
                BinderTransaction transaction = feed.getActivityTransaction();
                if (holder.expiryText != null) {
                    if (transaction != null) {
                        holder.expiryText.setText(transaction.getTitle());
                    }
                    holder.expiryText.setEnabled(true);
                }
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(true);
                }
                // The assignee comes from the first step of getTransaction, while the title and
                // type come from getActivityTransaction.
                List<BinderTransaction.Step> steps = feed.getTransaction().getSteps();
                boolean bIsMe = false;
                String processor = "";
                BoardUser user = null;
                if (steps != null && !steps.isEmpty()) {
                    user = steps.get(0).getAssignee();
                }
                if (user != null) {
                    processor = ActorNames.getShortName(user);
                    bIsMe = user.isMyself();
                }
                if (transaction != null) {
                    int type = transaction.getType();
                    // Types 10, 20, 75 and 50 use the long transaction summary, 77 says who worked
                    // on it, and other types ask HandlerRegistry. Without an activity transaction,
                    // only a warning is logged and the message stays empty.
                    if (type == 10
                            || type == 20
                            || type == 75
                            || type == 50) {
                        badgeText = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_LONG);
                    } else if (type == 77) {
                        if (bIsMe) {
                            badgeText = ApplicationDelegate.getString(StringRes.worklog_by_you);
                        } else {
                            badgeText = ApplicationDelegate.formatString(StringRes.worklog_by_user,processor);
                        }
                    } else {
                        // get action text from integration action text handler
                        badgeText = HandlerRegistry.INSTANCE.handlerForType(type).createActivityFeed(adapterContext, feed).getText();
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setWorkflowInfo: invalid transaction feed!!");
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Inflates one attachment line for an email row, from the shared or the plain layout, and
     * appends it to viewGroup. Tapping the name sends EMAIL_RESOURCE and tapping the share icon
     * sends EMAIL_RESOURCE_SHARE, both with position as data, so position must be the attachment's
     * index in the feed's attachment list.
     */
    private void addFileItemView(ViewGroup viewGroup, Resource fileItem, DecoratedFeed item, int position) {
        View emailView = null;
        if (item.isSharedFeed()) {
            emailView = View.inflate(viewGroup.getContext(), LayoutRes.chat_list_attachment_item_mine, null);
        } else {
            emailView = View.inflate(viewGroup.getContext(), LayoutRes.chat_list_attachment_item, null);
        }

        if (emailView != null) {
            TextView emailNameText = emailView.findViewById(ViewIds.attachment_name);
            if (emailNameText != null) {
                emailNameText.setText(fileItem.getFileName());
                emailNameText.setOnClickListener(v -> onEmailResourceClick(item, position, v));
            }

            ImageView share = emailView.findViewById(ViewIds.attachment_share);
            if (share != null) {
                share.setOnClickListener(v -> bindItemAt(item, position, v));
                // The share icon is hidden when AppSettings reports sharing as not shown. The chat
                // session's share-file setting is combined in only when it is on.
                boolean bFlagShareShow = AppSettings.getInstance().isShareShown();
                if (chatSession != null && chatSession.isShareFileEnabled()) {
                    bFlagShareShow = bFlagShareShow && chatSession.isShareFileEnabled();
                }
                if (!bFlagShareShow) {
                    share.setVisibility(View.GONE);
                }
            }

            viewGroup.addView(emailView);
            // Each line added here calls notifyDataSetChanged, which also clears pending uiHandler
            // callbacks and rebuilds expandedStates.
            notifyDataSetChanged();
        }
    }

    /**
     * Event rows (types 3, 20, 21 and 23) colour timeText with dividerColor2 when it is not 0.
     * createView calls this once per row.
     */
    private void applyHighlightColor(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        if (holder.timeText != null) {
            if (dividerColor2 != 0) {
                holder.timeText.setTextColor(dividerColor2);
            }
        }
    }

    /**
     * Binds a type 22 row by feed code. 1201 is signature created, 1208 names who the file was
     * sent to, 1200 is a status change, 1204 a due date changed or removed, 1205 a due date
     * reached and 1209 a signature action. The owner is 'you' when the actor is the current user
     * and the actor's name otherwise. Codes that need a signature file log a warning and leave the
     * message empty when there is none.
     */
    private void setSignInfo(ViewHolder holder, DecoratedFeed decoratedfeed) {
        BinderFeed feed = decoratedfeed.getFeed();
        if (holder.hintText != null) {
            // Update the updated time
            holder.hintText.setText(CountFormatter.formatTime(feed.getTimestamp()));
        }
        String badgeText = "";
        SignatureFile sigFile = feed.getFeedSignatureFile();
        SignatureFile originalSigFile = feed.getFeedOriginalSignatureFile();
        if (holder.expiryText != null && sigFile != null) {
            holder.expiryText.setText(originalSigFile.getName());
            holder.expiryText.setEnabled(true);
        }

        if (holder.arrowIcon != null) {
            holder.arrowIcon.setEnabled(true);
        }
        String owner = "";
        if (feed.getActor().isMyself()) {
            owner = adapterContext.getString(StringRes.you);
        } else {
            owner = ItemStatusText.getActorName(feed);
        }

        String name = "";
        String actorText = "";

        switch (decoratedfeed.getFeedCode()) {
            case 1201:
                badgeText = ApplicationDelegate.formatString(StringRes.signature_created,owner);

                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(false);
                }
                if (holder.expiryText != null) {
                    holder.expiryText.setEnabled(false);
                    holder.expiryText.setText(feed.getSignatureName());
                }
                break;
            case 1208:
                if (sigFile != null) {
                    if (sigFile.isSignByOrder()) {
                        Signature signee = (Signature) sigFile.fetchSignees().get(0);
                        User2 user = signee.getActor();
                        if (user.isMyself()) {
                            name = adapterContext.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                    } else {
                        List<Signature> signees = sigFile.fetchSignees();
                        List<User2> users = new ArrayList<User2>();
                        boolean bIsMe = false;
                        for (Signature signee : signees) {
                            User2 contact = signee.getActor();
                            users.add(contact);
                            if (SignatureHelper.isMySignature(signee)) {
                                bIsMe = true;
                            }
                        }
                        //If signature file was signed by only one signee or to only one user.
                        User2 user = users.get(0);
                        if (bIsMe) {
                            name = adapterContext.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        if (users.size() == 1) {
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                        } else if (users.size() == 2) {
                            // If signature file was signed by two signees or to two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_two,name);
                        } else {
                            //  If signature file was signed by more than two signees or to more than two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_many,name, users.size() -1);

                        }
                    }

                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                    if (holder.expiryText != null) {
                        holder.expiryText.setEnabled(true);
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1200:
                if (sigFile != null) {
                    // File status 40 reads as completed by the owner when there are signees, and
                    // as plain completed otherwise. Status 30 reads as signing by the owner for
                    // self-signing and as waiting otherwise. Status 0 reads as signing only when
                    // SignatureHelper says it is the signee's turn. Other statuses leave the
                    // message empty.
                    int fileStatus = sigFile.getStatus();
                    switch (fileStatus) {
                        case 40:
                            if (sigFile.fetchSignees() != null && !sigFile.fetchSignees().isEmpty()) {
                                badgeText = ApplicationDelegate.formatString(StringRes.completed_by,owner);
                            } else {
                                badgeText = ApplicationDelegate.getString(StringRes.completed);
                            }
                            break;
                        case 30:
                            if (feed.isSelfSign()) {
                                badgeText = ApplicationDelegate.formatString(StringRes.signing_by, owner);
                            } else {
                                badgeText = ApplicationDelegate.formatString(StringRes.waiting_for, owner);
                            }
                            break;
                        case 0:
                            if (SignatureHelper.isMyTurn(feed.getFeedSignatureSignee())) {
                                badgeText = ApplicationDelegate.formatString(StringRes.signing_by, owner);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1204:
                if (sigFile != null) {
                    long dueDateTime = sigFile.getDueDate();
                    actorText = feed.isActorMyself() ? ApplicationDelegate.getString(StringRes.you) : owner;
                    // Update due date
                    if (dueDateTime == 0) {
                        // remove due date
                        badgeText = ApplicationDelegate.formatString(StringRes.due_date_removed, actorText);
                    } else {
                        // update due date
                        String dueDateTxt;
                        if (CountFormatter.isToday(dueDateTime)) {
                            dueDateTxt = ApplicationDelegate.getString(StringRes.today);
                        } else {
                            dueDateTxt = DateFormatter.formatDateMaybeTime(dueDateTime, false);
                        }
                        if (feed.isActorMyself()) {
                            badgeText = ApplicationDelegate.formatString(StringRes.due_date_changed_by_you, dueDateTxt);
                        } else {
                            badgeText = ApplicationDelegate.formatString(StringRes.due_date_changed_by_user, owner, dueDateTxt);
                        }
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_UPDATE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1205:
                if (sigFile != null) {
                    long dueDateTime = sigFile.getDueDate();
                    if (CountFormatter.isToday(dueDateTime)) {
                        badgeText = ApplicationDelegate.getString(StringRes.due_today);
                    } else {
                        badgeText = ApplicationDelegate.formatString(StringRes.due_on, DateFormatter.formatDateMaybeTime(dueDateTime, false));
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1209:
                actorText = feed.isActorMyself() ? ApplicationDelegate.getString(StringRes.you) : owner;
                badgeText = ApplicationDelegate.formatString(StringRes.signature_action, actorText, ItemStatusText.getActorName(feed));
                break;
            default:
                break;
        }

        if (holder.countdownText != null) {
            holder.countdownText.setText(badgeText);
        }
    }

    /**
     * Shows a placeholder preview for a position comment whose page has no thumbnail path. The
     * placeholder drawable is turned into a bitmap and drawn at the comment's index and
     * coordinates, using the page's size and rotation.
     */
    private static void loadAvatar(final Page page, ViewHolder holder, Position annotation) {
        // The placeholder image.
        Drawable drawable = PageHelper.createPagePlaceholder(page);
        Bitmap bitmap = AndroidUtils.drawableToBitmap(drawable);
        holder.commentPreview.showBitmapPreview(bitmap, annotation.getCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), annotation.getX(), annotation.getY(), page.getRotate());
    }
    /**
     * sharedSubTextColor and the colours down to timestampColor are filled by loadStyle from the
     * chat session. A value of 0 keeps the theme colour.
     */
    private int sharedSubTextColor = 0;
    private int sharedTimeTextColor = 0;
    private int sharedQuaternaryColor = 0;
    private int sessionOutgoingBackgroundColor = 0;
    private int defaultSubTextColor = 0;
    private int defaultTimeTextColor = 0;
    /**
     * Colour of the time label that bindTime shows, taken from the session's system message
     * colour.
     */
    private int timestampColor = 0;

    private void bindDirectInfo(ViewHolder holder, DecoratedFeed feed) {
        Task task = feed.getFeed().getTodo();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }

        if (holder.transactionStatus != null) {
            holder.transactionStatus.setVisibility(View.GONE);
        }

        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }

        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }

        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.VISIBLE);
        }

        if (holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.GONE);
        }

        if (task != null) {
            holder.thumbnail.setImageResource(ResourceIdsMain.iconNote);
            holder.senderText.setText(adapterContext.getString(StringRes.taskLabel));
            if (holder.dateText != null) {
                holder.dateText.setText(task.getName());
            }

            String note = task.getNote();
            if (TextUtils.isEmpty(note)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(note);
                }
            }

            List<BinderEntity> binder3List = task.getTodoReferences();
            if (binder3List.isEmpty()) {
                holder.videoIcon.setVisibility(View.GONE);
                holder.quoteText.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.GONE);
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);

                List<EntityBase> refs = binder3List.get(0).getReferenceFiles();
                EntityBase ref = refs != null && !refs.isEmpty() ? refs.get(0) : null;
                if (ref != null) {
                    String quote_text = null;
                    Page page = null;
                    if (ref instanceof Document2) {
                        Document2 document = (Document2) ref;
                        page = document.getFirstPage();
                        quote_text = document.getName();
                    } else if (ref instanceof Page) {
                        page = (Page) ref;
                        quote_text = page.getName();
                    }
                    // An empty name falls back to the host of a type 60 page's URL, or to the
                    // page's type label.
                    if (TextUtils.isEmpty(quote_text)) {
                        if (page.getPageType() == 60) {
                            quote_text = Uri.parse(page.getUrl()).getHost();
                        } else {
                            quote_text = PageHelper.getTypeLabel(page);
                        }
                    }

                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteText.setText(quote_text);
                }

                if (binder3List.size() > 1) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    if (binder3List.size() > 10) {
                        holder.sizeText.setText("9+");
                    } else {
                        holder.sizeText.setText(String.format("+%d", binder3List.size() - 1));
                    }
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }
            }

            if (task.isCompleted()) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.iconCompleted);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    holder.transactionTitle.setText(ApplicationDelegate.getStringById(StringRes.completedText));
                }
            } else if (task.getAssignee() != null && StepRowViews.isAssignable(task.getAssignee())) {
                if (holder.noteText != null) {
                    holder.noteText.setVisibility(View.VISIBLE);
                    holder.noteText.setTag(feed);
                    holder.noteText.setText(adapterContext.getString(StringRes.assignTask));
                }
            } else {
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);
                holder.highlightView.setVisibility(View.VISIBLE);

                // A single task is drawn as a ring of 1 with nothing done, captioned 0/1.
                holder.transactionProgress.setMaxNum(1);
                holder.transactionProgress.setProgressNum(0);
                holder.transactionProgress.setStartAngle(-90);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);

                if (holder.transactionAmount != null) {
                    holder.transactionAmount.setVisibility(View.VISIBLE);
                    holder.transactionAmount.setText("0/1");
                }

                if (holder.transactionTitle != null) {
                    holder.transactionTitle.setText(ApplicationDelegate.getStringById(StringRes.progressLabel));
                }
            }

            long dueDate = task.getDueDate();
            if (holder.transactionDate != null) {
                // The date shows only for a due date above 0 on an incomplete task.
                holder.transactionDate.setVisibility(dueDate > 0 && !task.isCompleted() ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if (holder.transactionDate != null) {
                    holder.transactionDate.setTextColor(ThemeColors.getColor(holder.transactionDate, ColorIds.primaryText));
                    String time = DateFormatter.formatRelativeLabel(adapterContext, dueDate, task.isCompleted());
                    holder.transactionDate.setText(time);
                }
            }
        }
    }

    /**
     * Type 19 rows get nothing here beyond the shared binders; the call only logs.
     */
    private void setCallInfo(ViewHolder holder, DecoratedFeed feed) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * Binds a meet row (types 9 and 18). Every optional view is first put back to its default, so
     * a recycled row starts clean. A deleted meet shows only its topic and the deleted state.
     * Otherwise the feed subtype picks either a status string with the meet icon or the plain meet
     * name. It also picks the time line, the repeat footer for scheduled meets, and the play
     * icon's style and colours.
     */
    private void bindFeedDetails(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        if (holder.footerText != null) {
            holder.footerText.setVisibility(View.GONE);
        }

        if (holder.timeText != null) {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setMaxLines(1);
            holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
        }

        if (holder.dateText != null) {
            holder.dateText.setVisibility(View.GONE);
            holder.dateText.setTextColor(ThemeColors.getColor(holder.dateText, ColorIds.secondaryText));
        }
        if (holder.headerRow != null) {
            holder.headerRow.setVisibility(View.GONE);
        }
        if (holder.replyContainer != null) {
            holder.replyContainer.setVisibility(View.VISIBLE);
        }
        if (holder.metaContainer != null) {
            holder.metaContainer.setVisibility(View.GONE);
        }
        if (holder.contentContainer != null) {
            holder.contentContainer.setVisibility(View.VISIBLE);
        }
        if (holder.replyCountText != null) {
            holder.replyCountText.setVisibility(View.GONE);
        }
        if (holder.countText != null) {
            holder.countText.setVisibility(View.GONE);
        }
        if (holder.spacer != null) {
            holder.spacer.setVisibility(View.VISIBLE);
        }
        if (holder.playIcon != null) {
            holder.playIcon.clearColorFilter();
        }

        BinderFeed binderFeed = feed.getFeed();
        UserBinder meet = binderFeed.getMeet();
        String name = meet != null ? meet.getDisplayName() : null;
        // The meet's display name falls back to the feed's meet topic.
        if (TextUtils.isEmpty(name)) {
            name = binderFeed.getMeetTopic();
        }

        // check meet deleted first
        if (binderFeed.isMeetDeleted()) {
            String topicName = binderFeed.getMeetTopic();
            if (holder.replyCountText != null) {
                holder.replyCountText.setVisibility(View.VISIBLE);
            }
            if (holder.dateText != null) {
                holder.dateText.setText(topicName);
                holder.dateText.setTextColor(ThemeColors.getColor(holder.dateText, ColorIds.meetTextColor));
                holder.dateText.setVisibility(View.VISIBLE);
            }
            if (holder.playIcon != null) {
                holder.playIcon.setImageResource(ResourceIdsMain.iconDeleted);
                holder.playIcon.setVisibility(View.GONE);
            }

            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }

            return;
        } else if (holder.replyCountText != null) {
            holder.replyCountText.setVisibility(View.GONE);
        }

        int headerTextColor = 0;
        int subTextColor = 0;
        int timeTextColor = 0;
        if (feed.isSharedFeed()) {
            headerTextColor = highlightColor;
            subTextColor = sharedSubTextColor;
            timeTextColor = sharedTimeTextColor;
        } else {
            headerTextColor = defaultTextColor;
            subTextColor = defaultSubTextColor;
            timeTextColor = defaultTimeTextColor;
        }

        int statusString = 0;
        boolean usePlayIcon = true;
        boolean showTime = true;
        boolean showIcon = false;
        int subType = binderFeed.getType();
        if (subType == 802) {
            // For 802, a meet whose last status is not 20, or whose start time is earlier than the
            // meet's start, shows the status line. Otherwise the join area appears, labelled join
            // when LiveMeetManager reports this meet as current and view otherwise.
            if (binderFeed.getMeetLastStatus() != 20
                    || binderFeed.getMeetStartedTime() < meet.getMeetStartTime()) {
                if (holder.replyContainer != null) {
                    holder.replyContainer.setVisibility(View.VISIBLE);
                }
                if (holder.metaContainer != null) {
                    holder.metaContainer.setVisibility(View.GONE);
                }
                statusString = StringRes.meetStarted;
                showIcon = true;
            } else {
                if (holder.replyContainer != null) {
                    holder.replyContainer.setVisibility(View.GONE);
                }
                if (holder.metaContainer != null) {
                    holder.metaContainer.setVisibility(View.VISIBLE);
                }
                if (holder.actionButton != null) {
                    holder.actionButton.setTag(feed);
                    if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                        holder.actionButton.setText(StringRes.joinMeetLabel);
                    } else {
                        holder.actionButton.setText(StringRes.viewMeetLabel);
                    }
                }
                if (holder.subtitleText != null) {
                    holder.subtitleText.setText(
                            ApplicationDelegate.getStringWithArgs(StringRes.meetStartedFmt, name)
                    );
                }
                usePlayIcon = false;
            }
        } else if (subType == 803) {
            statusString = StringRes.meetEnded;
            showIcon = true;
        } else if (subType == 800) {
            usePlayIcon = false;
        } else if (subType == 804) {
            statusString = StringRes.recordingStatus;
            showIcon = true;
            if (holder.contentContainer != null) {
                holder.contentContainer.setVisibility(View.GONE);
            }
            if (holder.headerRow != null) {
                holder.headerRow.setVisibility(View.VISIBLE);
                holder.headerRow.setTag(feed);
            }

            if (holder.headerText != null) {
                String recordingName = binderFeed.getSessionRecordingName();
                if (recordingName != null) {
                    holder.headerText.setText(recordingName);
                }
            }

            showTime = false;
            if (holder.timeText != null) {
                holder.timeText.setMaxLines(2);
            }
        } else if (subType == 805) {
            statusString = StringRes.meetCanceled;
            showIcon = true;
        } else if (subType == 806) {
            statusString = StringRes.meetMissed;
            showIcon = true;
        } else if (subType == 801) {
            statusString = StringRes.meetRejected;
            showIcon = true;
        }

        if (holder.dateText != null && headerTextColor != 0) {
            holder.dateText.setTextColor(headerTextColor);
        }
        if (holder.timeText != null && timeTextColor != 0) {
            holder.timeText.setTextColor(timeTextColor);
        }

        if (showIcon && holder.timeText != null) {
            boolean noTitle = TextUtils.isEmpty(name);
            // The name follows ' [ICONTAG] ' inside the status string. With an empty name, the
            // line holds only the status and the icon.
            String title = ApplicationDelegate.getStringWithArgs(statusString, " [ICONTAG] " + name);
            SpannableString styledTitle = new SpannableString(title);

            // the [ICONTAG] placeholder is replaced by the meet icon
            ImageSpan is = createTypeIconSpan(feed, ItemKind.MEET);
            styledTitle.setSpan(is, title.indexOf("[ICONTAG]"), title.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!noTitle) {
                if (subTextColor != 0) {
                    // The colour span starts right after the 9-character placeholder and runs to
                    // the end of the title, so it covers the name and anything the resource puts
                    // after it.
                    styledTitle.setSpan(new ForegroundColorSpan(subTextColor), title.indexOf("[ICONTAG]") + 9, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (subType == 804
                        || subType == 801) {
                    styledTitle.setSpan(new ForegroundColorSpan(ThemeColors.getColor(adapterContext, ColorIds.primaryText, 0)), title.indexOf("[ICONTAG]") + 9, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            holder.timeText.setText(styledTitle);
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            if (holder.dateText != null) {
                holder.dateText.setText(name);
                holder.dateText.setVisibility(View.VISIBLE);
            }
        }

        if (showTime) {
            if (holder.countText != null) {
                holder.countText.setVisibility(View.VISIBLE);

                if (subType != 802 && subType != 803) {
                    // Types other than 802 and 803 show the scheduled start with date, year and
                    // time, followed by the scheduled length. Example: a start and end one hour
                    // apart hand 3,600,000 ms to DurationFormatter.
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetScheduleStartTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

                    long startTime = binderFeed.getMeetScheduleStartTime();
                    long endTime = binderFeed.getMeetScheduleEndTime();
                    long duration = endTime - startTime;
                    holder.countText.setText(String
                            .format("%s - %s", time,
                                    DurationFormatter.formatDuration(getContext(), duration)));
                } else if (subType == 802) {
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetStartedTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                    holder.countText.setText(time);
                } else {
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetEndedTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

                    holder.countText.setText(time);
                }
            }
        } else {
            if (holder.countText != null) {
                holder.countText.setVisibility(View.GONE);
            }
        }

        if (showTime) {
            if (holder.footerText != null) {
                holder.footerText.setVisibility(View.GONE);

                if (subType != 802 && subType != 803) {
                    RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
                    if (repeatManager != null && meet != null) {
                        // The meet's RRULE is parsed into a RepeatEntity. A frequency of 0 keeps
                        // the footer hidden, though its text is still set. End type 4 shows the
                        // no-end label instead of a date.
                        RepeatEntity entity = repeatManager.getRecurrenceRule().fromRRule(meet.getRrule());
                        if (entity != null) {
                            String repeatLabel = ApplicationDelegate.getStringById(StringRes.repeatLabel) + " ";
                            if (entity.getFreqType() != 0) {
                                repeatLabel = repeatLabel + BinderUtil.getRepeatLabel(entity);
                                holder.footerText.setVisibility(View.VISIBLE);
                            }
                            String endDate = (entity.getEndType() != 4
                                    ? DateUtils.formatDateTime(adapterContext, entity.getEndDate().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH)
                                    : adapterContext.getString(StringRes.noEndLabel));
                            String spanStr = repeatLabel + " \n"
                                    + adapterContext.getString(StringRes.endsLabel) + ": " + endDate;
                            holder.footerText.setText(spanStr);
                        }
                    }
                }
            }
        } else {
            if (holder.footerText != null) {
                holder.footerText.setVisibility(View.GONE);
            }
        }

        // icon
        if (holder.playIcon != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            int countTextColor;
            // usePlayIcon is false only for 800 and a live 802. The active icon aligns to the top,
            // while the default icon centres vertically with the accent tint.
            if (usePlayIcon) {
                holder.playIcon.setImageResource(ResourceIdsMain.iconPlayActive);
                holder.playIcon.setColorFilter(ThemeColors.getColor(holder.playIcon, ColorIds.primaryText));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                countTextColor = headerTextColor == 0 ? ThemeColors.getColor(adapterContext, ColorIds.secondaryText, 0) : headerTextColor;
                if (headerTextColor == 0) {
                    headerTextColor = ThemeColors.getColor(adapterContext, ColorIds.secondaryText, 0);
                }
            } else {
                holder.playIcon.setImageResource(ResourceIdsMain.iconPlayDefault);
                holder.playIcon.setColorFilter(tintFilter);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                countTextColor = subTextColor == 0 ? ThemeColors.getColor(adapterContext, ColorIds.primaryText, 0) : subTextColor;
                if (subTextColor == 0) {
                    headerTextColor = ThemeColors.getColor(adapterContext, ColorIds.primaryText, 0);
                } else {
                    headerTextColor = subTextColor;
                }
            }

            holder.playIcon.setLayoutParams(lp);
            holder.playIcon.setVisibility(View.VISIBLE);

            // A time colour other than 0 replaces whichever filter was set just above.
            if (timeTextColor != 0) {
                holder.playIcon.setColorFilter(new LightingColorFilter(Color.BLACK, timeTextColor));
            }

            if (holder.countText != null) {
                holder.countText.setTextColor(countTextColor);
            }

            if (holder.footerText != null) {
                holder.footerText.setTextColor(headerTextColor);
            }
        }
    }

	// the VCF file could not be parsed, show it as a normal file
    private void fallbackToFile(DecoratedFeed feed) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        // Type 8 maps to the file layout in createView and to bindFileItem in bindView, so after
        // the notify the row shows as an ordinary file.
        feed.type = 8;
        notifyDataSetChanged();
    }

    /**
     * File rows (types 5, 8 and 12) colour their date text with the side colour, and the page
     * count label gets white text on that colour. With no side colour, nothing changes.
     */
    private void applyHighlight(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int finalColor = 0;
        if (feed.isSharedFeed()) {
            finalColor = highlightColor;
        } else {
            finalColor = defaultTextColor;
        }
        if (finalColor == 0) {
            return;
        }

        if (holder.ownerText != null) {
            holder.ownerText.setTextColor(adapterContext.getResources().getColor(ColorRes.whiteColor));
            holder.ownerText.setBackgroundColor(finalColor);
        }

        if (holder.dateText != null) {
            holder.dateText.setTextColor(finalColor);
        }
    }

    /**
     * Empties the attachment container and hides the first option view. It runs before the
     * attachment list is rebuilt, and when a type 10 row has no attachments.
     */
    private void resetViews(ViewHolder holder) {
        if (holder != null && holder.actionContainer != null) {
            holder.actionContainer.removeAllViews();
        }
        if (holder != null && holder.optionViews != null
                && holder.optionViews.length > 0) {
            holder.optionViews[0].setVisibility(View.GONE);
        }
    }

    /**
     * Copies the chat session's colours into the fields. The incoming text colour feeds every
     * non-shared text field and the outgoing text colour every shared one; the two background
     * colours wait for notifyDataSetChanged. With the customTheme flag on, the shared text colours
     * are then overwritten with ColorRes.transparentBg, whether or not a session was present.
     */
    private void loadStyle() {
        if (chatSession != null) {
            actorNameTextColor = chatSession.getChatActorNameTextColor();
            timestampColor = chatSession.getSystemMessageTextColor();
            defaultTextColor = chatSession.getIncomingTextColor();
            defaultSubTextColor = chatSession.getIncomingTextColor();
            defaultTimeTextColor = chatSession.getIncomingTextColor();
            quaternaryColor = chatSession.getIncomingTextColor();
            incomingTextColor = chatSession.getIncomingTextColor();
            sessionIncomingBackgroundColor = chatSession.getIncomingBackgroundColor();
            highlightColor = chatSession.getOutgoingTextColor();
            sharedSubTextColor = chatSession.getOutgoingTextColor();
            sharedTimeTextColor = chatSession.getOutgoingTextColor();
            sharedQuaternaryColor = chatSession.getOutgoingTextColor();
            outgoingTextColor = chatSession.getOutgoingTextColor();
            sessionOutgoingBackgroundColor = chatSession.getOutgoingBackgroundColor();
        }
        if (FlagManager.getInstance().isEnabled(ChatFeature.customTheme)) {
            highlightColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedSubTextColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedTimeTextColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedQuaternaryColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            outgoingTextColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
        }
    }

    /**
     * Shows the time label with a short relative time only on positions that expandedStates marks,
     * and hides it on the others. A position beyond the stored states, for instance before the
     * first notifyDataSetChanged, leaves the label untouched.
     */
    private void bindTime(ViewHolder holder, int position, BinderFeed feed) {
        if (holder.labelText == null || position >= expandedStates.size()) return;
        if (timestampColor != 0) {
            holder.labelText.setTextColor(timestampColor);
        }
        if (this.expandedStates.get(position)) {
            long timestamp = feed.getTimestamp();
            String relativeTime = DateFormatter.formatRelativeShort(timestamp);
            holder.labelText.setText(relativeTime);
            holder.labelText.setVisibility(View.VISIBLE);
        } else {
            holder.labelText.setVisibility(View.GONE);
        }
    }

    private void adjustMinWidth(ViewHolder holder, DecoratedFeed feed) {
        BoardItem flow = feed.getFeed().getFlow();
        if (flow != null && flow.isFlowTodo()) {
            if (holder.rowContainer != null) {
                int leftPadding = UiUtils.dpToPx(adapterContext, 40.0F);
                int minWidth = holder.nameAndTime.getRealWidth() + leftPadding;
                holder.rowContainer.setMinimumWidth(minWidth);
            }
        } else {
            holder.rowContainer.setMinimumWidth(0);
        }

        if (holder.payload != null) {
            holder.payload.bind(feed);
        }
    }

	private int textColor2 = 0;

	private BoardUser boardUser;

	private Bitmap cachedBitmap;
	private Bitmap cachedBitmapAlt;
	private BitmapDrawable badgeDrawable;
	private BitmapDrawable markerDrawable;
	private BitmapDrawable statusDrawable;
	private BitmapDrawable overlayDrawable;
	private BitmapDrawable indicatorDrawable;

	/**
	 * Looks up the views that most layouts share and wires the avatar and pin icon to this
	 * adapter's click handlers; a view the layout lacks stays null. Types 3, 20, 21, 23, 14, 13
	 * and 16 never call it, so their holders keep these fields null.
	 */
	private void findViews(ViewHolder holder, View view) {
		holder.statusBadge = view.findViewById(ViewIds.statusBadge);
		holder.uploadProgress = view.findViewById(ViewIds.uploadProgress);
		holder.rowContainer = view.findViewById(ViewIds.rowContainer);
		holder.avatar = view.findViewById(ViewIds.avatar);
		if (holder.avatar != null) {
			holder.avatar.setBorderColor(2, getContext().getResources().getColor(ColorRes.avatarBorder));
			holder.avatar.setOnClickListener(this);
			holder.avatar.setOnLongClickListener(this);
		}
		holder.labelText = view.findViewById(ViewIds.labelText);
		holder.nameAndTime = view.findViewById(ViewIds.nameAndTime);
		holder.tagText = view.findViewById(ViewIds.tagText);
		holder.pinIcon = view.findViewById(ViewIds.pinIcon);
		if (holder.pinIcon != null) {
			holder.pinIcon.setOnClickListener(this);
		}
		holder.overlayIcon = view.findViewById(ViewIds.overlayIcon);
	}

	// bind quoted post
	private void bindQuote(ViewHolder holder, Post post, DecoratedFeed item) {
		bindFileEntry(holder, post, item);
	}

	/**
	 * Shows the lock icon only for a displayable feed whose first page has type 20. bindMeetingRow
	 * calls it last.
	 */
	private void updateBadge(ViewHolder holder, BinderFeed item) {
		if (holder.lockIcon == null || item == null) {
			return;
		}

		if (!isDisplayable(item)) {
			holder.lockIcon.setVisibility(View.GONE);
			return;
		}

		Page binderPage = item.getFirstPage();
		if (binderPage == null) {
			holder.lockIcon.setVisibility(View.GONE);
			return;
		}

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

		if (color != 0) {
			layoutHolder.richText.setTextColor(color);
		}
	}

	/**
	 * Sizes a page preview and loads it into iconView inside progressContainer. No page hides the
	 * preview, and a type 60 page without a thumbnail shows a GIF placeholder at wrap size.
	 * Otherwise the page's size is scaled by BitmapUtils, falls back to default dimensions when a
	 * side is 0, and sets the container to at least previewMinSize. last turns on the rule that
	 * large GIFs wait for a tap when not on Wi-Fi.
	 */
	private void bindImagePreview(ViewHolder holder, Document2 item, Page page, boolean last) {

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
		// A rotation of 90 or 270 degrees swaps the sides: an 800 by 600 page rotated 90 degrees
		// is laid out as 600 by 800.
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

		if (maxWidth == 0 || maxHeight == 0) {
			maxWidth = adapterContext.getResources().getDimensionPixelSize(DimenRes.previewDefaultWidth);
			maxHeight = adapterContext.getResources().getDimensionPixelSize(DimenRes.previewDefaultHeight);
		}

		if (holder.progressContainer != null) {
			int defaultSize = adapterContext.getResources().getDimensionPixelSize(DimenRes.previewMinSize);
			ViewGroup.LayoutParams lp = holder.progressContainer.getLayoutParams();
			// Each side is raised to at least previewMinSize on its own, so a thin image gets a
			// wider box.
			lp.width = maxWidth < defaultSize ? defaultSize : maxWidth;
			lp.height = maxHeight < defaultSize ? defaultSize : maxHeight;
			holder.progressContainer.setLayoutParams(lp);
		}

		Drawable placeholder = PageHelper.createPlaceholder(maxWidth, maxHeight);

		if (last && page.isGifImage()) {
			// large GIFs off Wi-Fi show a download button instead of loading right away
			if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
				// The limit of 2 * 1024 * 1024 is 2,097,152 bytes. The check icon keeps the page
				// and the image view as tags for the later tap.
				if (holder.checkIcon != null) {
					holder.checkIcon.setVisibility(View.VISIBLE);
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
		ItemKind typeIcon = null;

		if (binderFeed.getType() == 610) {
			typeIcon = ItemKind.TODO;
			todoTitle = binderFeed.getActivityTodo().getName();
			todoStatus = " [ICONTAG] " + todoTitle;
			todoDueTime = binderFeed.getTodoDueDate();
			isCompeleted = binderFeed.getActivityTodo().isCompleted();
			// Example: a 12-character prefix and the title Report give ' [ICONTAG] Report' (17
			// characters) and a total of 29. The caption colour spans 0 to 12, the icon 13 to 22,
			// and the strikethrough 23 to 29.
			valueOffset = todoTitle.length();
		} else {
			BaseTask task = binderFeed.getFlow();
			if (task != null) {
				todoDueTime = binderFeed.getFlowDueDate();
				typeIcon = ItemKind.TODO;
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

		String deadlineTime = adapterContext.getString(StringRes.dueOn, AndroidUtils.formatTimestamp(todoDueTime));
		String statusText = deadlineTime + todoStatus;

		SpannableString spannableStatusString = new SpannableString(statusText);
		// the [ICONTAG] placeholder is covered by the type icon
		if (typeIcon != null) {
			spannableStatusString.setSpan(createTypeIconSpan(item, typeIcon), statusText.indexOf("[ICONTAG]"), statusText.indexOf("[ICONTAG]") + 9, 33);
		}
		spannableStatusString.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(adapterContext, ColorIds.captionColor, 0)), 0, statusText.length() - todoStatus.length(), 33);
		if (isCompeleted) {
			spannableStatusString.setSpan(new StrikethroughSpan(), statusText.length() - valueOffset, statusText.length(), 33);
		}

		if (holder.timeText != null) {
			holder.timeText.setMaxLines(2);
			holder.timeText.setText(spannableStatusString);
		}
	}

	/**
	 * Draws a position comment's preview on commentPreview in a later message, from the page's
	 * thumbnail path or from a placeholder when there is none. A null or deleted page is logged
	 * and nothing is drawn.
	 */
	private void showPositionPreview(final ViewHolder layoutHolder, final Page page, final Position position) {
		if (page == null || page.isDeleted()) {
			Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
			return;
		}

		String thumbPath = page.getThumbnailPath();
		if (TextUtils.isEmpty(thumbPath)) {
			layoutHolder.commentPreview.post(() -> loadAvatar(page, layoutHolder, position));
		} else {
			layoutHolder.commentPreview.post(() -> loadPagePreview(layoutHolder, thumbPath, position, page));
		}
	}

	/**
	 * This binds a meeting row, hiding upload progress for displayable items and showing the retry
	 * views when a retry is needed.
	 */
	private void bindMeetingRow(ViewHolder holder, DecoratedFeed item, Context context) {
		BinderFeed feed = item.getFeed();
		// A locked feed not yet hidden is turned into a type 28 row on a later message loop turn
		// instead of being bound. The post goes through downloadProgress, so layouts without that
		// view bind a locked feed normally.
		if (ItemStatusText.isLocked(feed) && !item.isHidden() && holder.downloadProgress != null) {
			holder.downloadProgress.post(() -> {
				markAsDeleted(item);
			});
			return;
		}

		boolean hideProgress = item.canDisplay();

		if (holder.uploadProgress != null) {
			holder.uploadProgress.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
		}

		if (holder.previewImage != null) {
			holder.previewImage.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
		}

		if (holder.downloadProgress != null) {
			holder.downloadProgress.setVisibility(item.needsRetry() ? View.VISIBLE : View.GONE);
			holder.downloadProgress.setProgress((int) feed.getProgress());
		}

		// The page image is bound before the description and the lock icon. Passing true lets
		// large GIFs wait for a tap.
		bindPageImage(holder, item, true);
		bindTitleText(holder, item, context);
		updateBadge(holder, feed);
	}

	/**
	 * Shows the position comment preview in place of the image container and tags it with the item
	 * for clicks. commentPreview and progressContainer must exist.
	 */
	private void bindPreviewView(ViewHolder holder, Page page, Position annotation, DecoratedFeed item) {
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

	/**
	 * Writes the referenced file's name into quoteText and colours it; show is the reference's
	 * deleted flag and isEnabled the row's shared flag. The colour is quaternaryColor for shared
	 * and deleted, incomingTextColor for shared only, outgoingTextColor for deleted only, and
	 * badgeColor otherwise. When that colour is 0, a deleted reference falls back to the theme's
	 * quote colour and a live one to accentColor. The role text shows only for a deleted
	 * reference.
	 */
	private void bindSenderLine(ViewHolder holder, BinderEntity reference, boolean show, boolean isEnabled) {

		if (reference != null) {
			int threadColor;

			if (isEnabled) {
				if (show) {
					threadColor = quaternaryColor;
				} else {
					threadColor = incomingTextColor;
				}
			} else {
				if (show) {
					threadColor = outgoingTextColor;
				} else {
					threadColor = badgeColor;
				}
			}

			List<EntityBase> referenceFileList = reference.getReferenceFiles();
			if (referenceFileList != null && !referenceFileList.isEmpty()) {
				EntityBase entity = referenceFileList.get(0);
				if (entity != null) {
					String title = PageHelper.getDisplayName(entity);
					// actionContainer is shown only when the reference has a file, and it is used
					// without a null check.
					holder.actionContainer.setVisibility(View.VISIBLE);
					holder.quoteText.setText(title);
				}
			}

			if (show) {
				if (holder.roleText != null) {
					holder.roleText.setVisibility(View.VISIBLE);
				}
				holder.quoteText.setTextColor(threadColor == 0 ? ThemeColors.resolveViewColor(holder.quoteText, ColorIds.quoteColor) :
						threadColor);
			} else {
				if (holder.roleText != null) {
					holder.roleText.setVisibility(View.GONE);
				}
				holder.quoteText.setTextColor(threadColor == 0 ? accentColor : threadColor);
			}
		}
	}

	/**
	 * The read-receipt setting starts from the feature flag. The chat session's setting replaces
	 * it when there is a session, and the profile's setting replaces both when profile settings
	 * exist. The result also needs canBeSearched from the binder manager (true when there is no
	 * manager) and a formatter that is not editable. It gates the share badge and
	 * onUserEnterBinder.
	 */
	private boolean isActionAllowed() {
		boolean readReceiptEnabled = FlagManager.getInstance().isEnabled(ChatFeature.readReceipt);
		if (this.chatSession != null) {
			readReceiptEnabled = this.chatSession.isReadReceiptEnabled();
		}
		if (MyProfileInteractorImpl.getInstance().getSettings() != null) {
			readReceiptEnabled = MyProfileInteractorImpl.getInstance().getSettings().hasReadReceipt();
		}

		boolean enterpriseEnabled = true;
		if (CoreManager.getInstance().getBinderManager() != null) {
			enterpriseEnabled = CoreManager.getInstance().getBinderManager().canBeSearched();
		}

		return readReceiptEnabled && enterpriseEnabled && !hasHeader;
	}

	/**
	 * Removes every newline, so 'a\nb' shows as 'ab'. Empty or null text clears the view.
	 */
	private void bindPlainText(ViewHolder holder, String text) {

		// strip line breaks
		if (holder.errorText != null) {
			if (!TextUtils.isEmpty(text)) {
				holder.errorText.setText(text.replace("\n", ""));
			} else {
				holder.errorText.setText("");
			}
		}
	}

	/**
	 * Draws the preview from the thumbnail at path, using the comment's index and coordinates and
	 * the page's size and rotation.
	 */
	private static void loadPagePreview(ViewHolder holder, String path, Position position, Page page) {
		holder.commentPreview.showPathPreview(path, position.getCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), position.getX(), position.getY(), page.getRotate());
	}


	// bind the referenced file
	private void bindContentSummary(ViewHolder holder, DecoratedFeed item) {
		if (item == null) {
			return;
		}
		BinderEntity reference = item.getFeed().getSignatureReference();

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
		if (item.getType() == 10) {
			displayName = item.getFeed().getDescription();
			if (TextUtils.isEmpty(displayName)) {
				displayName = item.getFeed().getSenderEmail();
			}
		} else {
			if (binder != null && binder.isInbox() && actor != null && actor.isActiveGuest()) {
				displayName = CoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName();
			} else {
				displayName = ItemStatusText.getActorName(feed);
			}
		}

		if (holder.nameAndTime != null) {
			ViewGroup.LayoutParams layoutParams = holder.nameAndTime.getLayoutParams();
			// The width is set to wrap content on every bind. bindTitle, adjustMinWidth and
			// bindPageImage read getRealWidth from this view.
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.nameAndTime.setLayoutParams(layoutParams);

			if (dividerColor2 != 0) {
				holder.nameAndTime.setTimeTextColor(dividerColor2);
			}

			// Incoming rows that show a header get the actor name, the external tag for an
			// external actor, and ' - ' before the time. All other rows show only the time, with
			// an empty name.
			if (!item.isSharedFeed() && shouldShowHeader(positionOf(item))) {
				if (actorNameTextColor != 0) {
					holder.nameAndTime.setNameTextColor(actorNameTextColor);
				}

				holder.nameAndTime.setVisibility(View.VISIBLE);
				if (holder.tagText != null) {
					if (actor != null && actor.isExternal()) {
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

	/**
	 * Binds a file row. It applies the side colours and the description in dateText. The check
	 * icon shows unless a retry is needed, is tagged with the item for clicks, and takes its play
	 * or pause image from a MediaState tag. The upload spinner shows while the first page is
	 * missing or not yet on the server, with the check icon disabled meanwhile; the retry views
	 * come last.
	 */
	private void bindFileItem(ViewHolder holder, DecoratedFeed item, final Context context) {
		resetColors(holder, item);
		bindTitleText(holder, item, context);
		if (holder.checkIcon != null) {
			int checkIconVisibility = item.needsRetry() ? View.GONE : View.VISIBLE;
			holder.checkIcon.setVisibility(checkIconVisibility);
			holder.checkIcon.setTag(item);
		}

		Object tag = item.getTag();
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
			Page page = item.getFeed().getFirstPage();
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
			holder.downloadProgress.setProgress((int) item.getFeed().getProgress());
		}
	}

	private void bindFullItem(ViewHolder holder, DecoratedFeed item, final Context context) {
		bindMeetingRow(holder, item, context);
		bindCommentQuote(holder, item);
	}

	/**
	 * Rebuilds the attachment list of an email row. The container is cleared, the item is flagged,
	 * one line is added per attachment with its index, and then the option view is shown. A null
	 * item or an empty list returns before anything is cleared.
	 */
	private void bindAttachments(DecoratedFeed item, ViewHolder holder) {
		if (item == null) {
			return;
		}

		List<Resource> attachlist = item.getFeed().getEmailAttachmentFiles();
		if (attachlist == null || attachlist.isEmpty()) {
			return;
		}

		resetViews(holder);
		item.setFlagged(true);
		for (int i = 0; i < attachlist.size(); i++) {
			addFileItemView(holder.actionContainer, attachlist.get(i), item, i);
		}

		if (holder != null && holder.optionViews != null && holder.optionViews.length > 0) {
			holder.optionViews[0].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a post as a quote. A post with media goes to the media holder at a kept width.
	 * Otherwise richText gets the quote marker and the post's display text, plus the edit marker
	 * for an edited post. A null post leaves the views untouched.
	 */
	private void bindQuoteItem(ViewHolder holder, DecoratedFeed item, Post post) {
		if (post == null) {
			return;
		}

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
			spannableStringBuilder.setSpan(createTypeIconSpan(item, ItemKind.QUOTE), text.indexOf("[QUOTE]"), text.indexOf("[QUOTE]") + 7, 33);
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

    /**
     * Binds a parsed contact card. The card is stored on the item and on the price view's tag. The
     * formatted name shows, or empty text when absent, with an avatar from the first photo's bytes
     * or from the initials of the given and family names, and the spinner is hidden. A null card
     * or any exception posts fallbackToFile, so the row changes after the current bind.
     */
    private void bindVcard(final ViewHolder holder, DecoratedFeed item, VCard vcard) {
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
            item.setVcard(vcard);

            String fullName = null;
            SimpleProperty fnProperty = vcard.getFormattedName();
            if (fnProperty != null) {
                fullName = (String) fnProperty.getValue();
            } else {
                fullName = "";
            }

            String first = "";
            String last = "";
            StructuredName nameProperty = vcard.getStructuredName();
            if (nameProperty != null) {
                first = nameProperty.getGiven();
                last = nameProperty.getFamily();
            }

            List<Photo> photoProperties = vcard.getPhotos();
            if (photoProperties != null && !photoProperties.isEmpty()) {
                Photo photo = photoProperties.get(0);
                byte [] photoData = photo.getData();
                if (holder.secondaryAvatar != null) {
                    holder.secondaryAvatar.setVisibility(View.VISIBLE);
                    holder.secondaryAvatar.setAvatarPictureBytes(photoData, ActorNames.buildInitials(first, last));
                }
            } else {
                if (holder.secondaryAvatar != null) {
                    holder.secondaryAvatar.setVisibility(View.VISIBLE);
                    holder.secondaryAvatar.setAvatarPictureOrInitials(null, ActorNames.buildInitials(first, last));
                }
            }

            if (holder.amountText != null) {
                holder.amountText.setText(fullName);
                holder.amountText.setVisibility(View.VISIBLE);
            }
            if (holder.spinner != null) {
                holder.spinner.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            if (holder.amountText != null) {
                holder.amountText.post(new Runnable() {
                    @Override
                    public void run() {
                        fallbackToFile(item);
                    }
                });
            }
        }
    }

    /**
     * The status badge never shows on shared rows or on type 10. For other rows, it shows only on
     * the last row of a group, with the feed_status_badge flag on, an editable profile, and an
     * actor id different from the profile's getBinderDescription value.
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
        int minW = (int) adapterContext.getResources().getDimension(DimenRes.mep_feed_preview_size);
        if (flow != null && flow.isFlowTodo()) {
            if (holder.progressContainer != null) {
                int width = holder.nameAndTime.getRealWidth() + UiUtils.dpToPx(adapterContext, 40.0F);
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

        Page page = feed.getFirstPage();
        if (holder.checkIcon != null) {
            holder.checkIcon.setVisibility(View.GONE);
        }

        // Type 22 rows take the document from the original signature file; other rows take it from
        // the feed's file.
        Document2 doc2 = item.getType() == 22 ? feed.getFeedOriginalSignatureFile() : feed.getFile(); // could be null
        if (page == null) {
            // Example: a 100-pixel preview size gives a box at least 120 wide and 100 tall.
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
            Resource fileItem = feed.getResource();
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

            if (holder.ownerText != null && externalCount > 1) {
                holder.ownerText.setVisibility(View.VISIBLE);
                holder.ownerText.setText(ApplicationDelegate.getStringWithArgs(StringRes.page_count_format, externalCount));
            }

            int w, h;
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

            int maxSize = adapterContext.getResources().getDimensionPixelSize(DimenRes.mep_chat_bubble_max_photo);

            // Oversized pages keep the original aspect ratio within maxSize
            if (scaledW == 0 || scaledH == 0) {
                scaledW = maxSize;
                scaledH = maxSize;
            } else if (scaledW > maxSize || scaledH > maxSize) {
                // The longer side becomes maxSize, and the other keeps the ratio of the unscaled
                // size: a 2400 by 1200 page with maxSize 400 ends at 400 by 200. A zero side falls
                // back to a maxSize square.
                if (scaledW > scaledH) {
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

            Drawable placeHolder = PageHelper.createPlaceholder(scaledW, scaledH);
            if (!allowAutoLoad || !page.isGifImage()) {
                ImageLoader.loadPageThumbnailSized(page, holder.iconView, scaledW, scaledH);
            } else {
                // Large GIFs off wifi are loaded only after a tap on the check icon
                if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() &&
                        page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > (2 * 1024 * 1024)) {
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

    /**
     * A flow whose base object is a file: the file preview line, then the quote from the board
     * comment.
     */
    private void bindDocumentItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindBaseFile(holder, item, context);
        bindAttachment(holder, item);
    }

    /**
     * The star shows for favourite feeds and is tinted with the side's text colour when that is
     * not 0.
     */
    private void bindStarIcon(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return ;
        }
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

    /**
     * A malformed URL is only printed, and nothing opens.
     */
    private static void openUrl(LinkPreviewUtil.LinkPreview data, View view) {
        try {
            UiUtils.openUrl(ApplicationDelegate.getContext(), new URL(data.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A flow whose base object is a post. A media post shows the media title; any other post shows
     * its fallback name. Other base objects leave the text untouched.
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
     * Forwards a tap on an attachment name with the attachment's index.
     */
    private void onEmailResourceClick(final DecoratedFeed item, int position, View view) {
        notifyEmailResource(item, position);
    }

    /**
     * Binds a web link row (type 7), which needs a first page of type 60; anything else is logged
     * and skipped. The title comes from the page's document or from the page itself. The
     * thumbnail, title, description and URL each show only when present. A thumbnail counts as a
     * title for the URL rule below.
     */
    private void bindBookmarkFeed(ViewHolder holder, DecoratedFeed item) {
        if (item == null || holder == null) {
            return;
        }

        BinderFeed feed = item.getFeed();
        Page binderPage = feed.getFirstPage();

        if (binderPage == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, Page is null, SHOULD NOT BE HERE!");
            return;
        }
        if (binderPage.getPageType() != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", binderPage.getPageType());
            return;
        }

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

            // BitmapUtils.getScaleForSmallSize scales the thumbnail, and the view is sized to
            // match before the image loads.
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
            if (isTitleEmpty && isDescEmpty) {
                // When neither a title nor a description shows, the URL spans several lines and is
                // auto-linked. Otherwise it is one ellipsized line without links. The mask is set
                // before setText because linking happens when the text is set.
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

    /**
     * Colours a rich text view or a plain text view with highlightColor on shared rows and
     * defaultTextColor otherwise. A colour of 0 or a null view changes nothing.
     */
    private  void applyTextColor(DecoratedFeed item, View view) {
        if (item == null || view == null) {
            return;
        }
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

    /**
     * A flow whose base object is a file or a page. It shows the file name and a creator line,
     * from the page's creator or else the original resource's owner, hidden when no name results.
     * The preview then goes through bindImagePreview with the GIF rule on.
     */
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
        Page page = null;
        Document2 file = null;
        ObjectRef obj = boardItem.getBaseObject();
        if (obj instanceof Document2) {
            file = (Document2) obj;
            page = file.getFirstPage();
            resourceName = file.getName();
        } else if (obj instanceof Page) {
            page = (Page)obj;
            file = page.getFile();
            resourceName = file.getName();
        }

        User2 actor = page!=null ? page.getCreator(): null;
        if (actor == null && file != null) {
            Resource resource = file.getOriginalResource();
            if (resource != null) {
                actor = resource.getResource();
            }
        } else if (file == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }

        bindPlainText(holder, resourceName);

        if (holder.nameLabel != null) {
            String actorName = ActorNames.getFallbackName(actor);
            holder.nameLabel.setVisibility(TextUtils.isEmpty(actorName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(actorName)) {
                holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.file_creator_format, actorName));
            }
        }

        bindImagePreview(holder, file, page, true);
    }

    /**
     * Type 15 rows: the title and subtitle take the side's text colour, and the link line takes
     * the side's link colour for both its text and its links. Colours of 0 are skipped.
     */
    private void applyLinkColors(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }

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
     * Binds a type 2 row. It shows the upload spinner for feeds not yet on the server and hides
     * the media, action, rich text, preview and name views. Then it binds the preview of the first
     * page unless that page is a web page without a thumbnail, the description line, and the page
     * comment as a quote, which can show the rich text again.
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
        Page page = item.getFeed().getFirstPage();

        // Web pages without a thumbnail show no preview
        if (page != null && (page.getPageType() != 60 || page.hasThumbnail())) {
            bindDetails(holder, item, true);
        }

        bindPlainText(holder, ItemStatusText.getDescription(item.getFeed()));

        bindQuoteItem(holder, item, comment);
    }

    /**
     * Sends SIGN with timeText as the source view.
     */
    private void onSignClick(DecoratedFeed item, ViewHolder holder, View view, ClickEvent event) {
        if (listener != null) {
            listener.onItemAction(ActionType.SIGN, item, holder.timeText, null);
        }
    }

    /**
     * Binds types 24 and 25. Every optional part is hidden first, and the progress container gets
     * its default background back. Feed type 102 then dispatches on the flow's base object type.
     * 260 binds a flow entry for feeds that isCalriZoReply accepts, 605 and 606 the task header
     * with its file or reference, 1206 a signature and 1231 a transaction reference. Other feed
     * types leave everything hidden.
     */
    private void bindTypedItem(ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.linkLayout != null) {
            holder.linkLayout.setVisibility(View.GONE);
        }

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

                switch (flow.getBaseObjectType()) {
                    case 10:
                        bindEntityTitle(holder, item, context);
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

    /**
     * Forwards a tap on an attachment name; type carries the attachment index.
     */
    private void notifyEmailResource(DecoratedFeed item, Integer type) {
        if (listener != null && item != null) {
            listener.onItemAction(ActionType.EMAIL_RESOURCE, item, null, type);
        }
    }

    /**
     * Binds a type 15 row from the feed's position comment: the upload spinner, the page preview
     * at the comment's position, and the comment text, with the edit marker when it was modified.
     * Without a comment, a warning is logged and the row stays as it was.
     */
    private void bindCalriZo(ViewHolder holder, DecoratedFeed item) {
        Position comment = item.getFeed().getCalriZo();

        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedCalriZo: no position comment!");
            return;
        }

        Page page = comment.getPage();

        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(item);

        showPositionPreview(holder, page, comment);

        String text = BinderCommentUtil.getDisplayName(comment);
        if (holder.richText != null) {
            holder.richText.setTag(item);
            holder.richText.setVisibility(View.VISIBLE);
            if (comment.isModified()) {
                // suffix that marks the comment as edited
                holder.richText.setText(text + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.richText.setText(text);
            }
        }
    }
    /**
     * Set through setBinder. bindView highlights the row whose feed id equals this object's id,
     * provided the object is a BinderFeed.
     */
    private EntityBase binder2;
    private BitmapDrawable bitmapDrawableFour;

    /**
     * Sets the media holder's duration text to the side's text colour; 0 skips it.
     */
    private void applyBadgeCount(final DecoratedFeed item, MediaItemHolder itemHolder) {
        if (item == null || itemHolder == null) {
            return;
        }
        int timeTextColor = item.isSharedFeed() ? this.highlightColor : this.defaultTextColor;
        if (timeTextColor != 0) {
            itemHolder.setDurationTextColor(timeTextColor);
        }
    }

    /**
     * A flow whose base object is a binder: the binder's title and owner, then the flow or board
     * comment as a quote.
     */
    private void bindFooter(ViewHolder holder, DecoratedFeed item, Context context) {
        bindActor(holder, item, context);
        bindCommentQuote(holder, item);
    }

    /**
     * A flow whose base object is a position comment: its fallback name, then its preview if the
     * page still exists.
     */
    private void bindFlowBaseFile(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        if (baseObject instanceof Position) {
            Position position = (Position) baseObject;
            Page page = position.getPage();
            String fallbackName = BinderCommentUtil.getFallbackName(position);
            if (!TextUtils.isEmpty(fallbackName)) {
                bindPlainText(holder, fallbackName);
            }
            if (page != null && !page.isDeleted()) {
                bindPreviewView(holder, page, position, item);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    /**
     * False for null and for the listed feed types. For type 200 it is false when the completion
     * state is 5 or 6. Every other type gives true. In this class only updateBadge calls it, to
     * hide the lock icon.
     */
    private boolean isDisplayable(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        switch (feed.getType()) {
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            case 200:
                int completionState = ItemStatusText.getCompletionState(feed);
                return 5 != completionState && 6 != completionState;
            default:
                return true;
        }
    }

    /**
     * A flow whose base object is a position comment: the comment's preview, then the comment
     * quote.
     */
    private void bindFlowEntry(ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item);
        bindCommentQuote(holder, item);
    }

    /**
     * A flow whose base object is a meet: its display name with newlines removed, after the meet
     * icon. An empty name leaves errorText as it was.
     */
    private void bindMeetingText(ViewHolder holder, DecoratedFeed item) {
        UserBinder meet;
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        if (baseObject instanceof UserBinder) {
            meet = (UserBinder) baseObject;
        } else {
            meet = null;
        }
        if (meet == null) {
            return;
        }
        String text = meet.getDisplayName();
        if (!TextUtils.isEmpty(text)) {
            text = "[ICONTAG] " + text.replace("\n", "");
            SpannableString spannable = new SpannableString(text);
            // Replace the 9-character tag with the meeting icon
            spannable.setSpan(createTypeIconSpan(item, ItemKind.MEET), text.indexOf("[ICONTAG]"), text.indexOf("[ICONTAG]") + 9, 33);
            if (holder.errorText != null) {
                if (!TextUtils.isEmpty(spannable)) {
                    holder.errorText.setText(spannable);
                } else {
                    holder.errorText.setText("");
                }
            }
        }
    }

    /**
     * A meet flow: the name line, then the board comment quote.
     */
    private void bindMeetingItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindMeetingText(holder, item);
        bindAttachment(holder, item);
    }

    /**
     * Draws the link preview under a text post. Status 4 hides it. Otherwise a null preview
     * returns and leaves the views as they were. Status 1 shows a loading line and runs again
     * after 10 seconds, status 2 shows the host with the delete icon, and any other status shows
     * the title, subtitle and image, or a fallback icon. A tap opens the URL, and a long tap goes
     * to onLongClick.
     */
    private void bindFileEntry(ViewHolder holder, Post post, DecoratedFeed item) {
        int previewStatus = LinkPreviewUtil.getPreviewStatus(post);
        if (previewStatus == 4) {
            holder.rootLayout.setVisibility(View.GONE);
            if (post.getActor().isMyself2()) {
                // The current user's own posts get a wrap-content body when the preview is hidden,
                // and the thumbnail width when it shows. The body's layout parameters must be
                // LinearLayout ones.
                View bodyView = holder.bodyText;
                if (bodyView != null) {
                    ViewGroup.LayoutParams layoutParams = bodyView.getLayoutParams();
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;
                    lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.bodyText.setLayoutParams(lParams);
                }
            }
        } else {
            LinkPreviewUtil.LinkPreview preview = LinkPreviewUtil.getLinkPreview(post);
            if (preview == null) {
                return;
            }

            if (post.getActor().isMyself2()) {
                View bodyView = holder.bodyText;
                if (bodyView != null) {
                    ViewGroup.LayoutParams layoutParams = bodyView.getLayoutParams();
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;
                    lParams.width = ApplicationDelegate.getDimensionPixelSize2(DimenRes.thumbnailWidth);
                    lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.bodyText.setLayoutParams(lParams);
                }
            }

            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.rootLayout.setOnClickListener(view -> {
                openUrl(preview, view);
            });
            holder.rootLayout.setTag(item);
            holder.rootLayout.setOnLongClickListener(this);
            if (previewStatus == 1) {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);

                holder.loadingBar.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.statusText.setTextColor(ThemeColors.getThemeColor(adapterContext, ColorIds.pendingTextColor, 0));
                holder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));

                // The delayed call runs bindQuote, which calls this method again, so while the
                // status stays 1 it reschedules every 10 seconds. notifyDataSetChanged removes all
                // pending calls.
                uiHandler.postDelayed(() -> bindQuote(holder, post, item), 10000L);

            } else if (previewStatus == 2) {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);

                holder.loadingBar.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                holder.statusText.setTextColor(ThemeColors.getThemeColor(adapterContext, ColorIds.doneTextColor, 0));
            } else {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.footerLayout.setVisibility(View.VISIBLE);

                if (holder.timestampText != null) {
                    holder.timestampText.setText(preview.getTitle());
                }

                if (holder.editedText != null) {
                    holder.editedText.setText(preview.getSubtitle());
                }

                if (TextUtils.isEmpty(preview.getImage())) {
                    holder.editIcon.setVisibility(View.GONE);
                    holder.starIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editIcon.setVisibility(View.VISIBLE);
                    holder.starIcon.setVisibility(View.GONE);
                    if (holder.editIcon != null) {
                        int resizedSize = ApplicationDelegate.getDimensionPixelSize2(DimenRes.avatarSize);
                        ImageLoader.loadRoundedImage(preview.getImage(), holder.editIcon, resizedSize);
                    }
                }
            }

            // On Android 10 and later in dark mode, the preview background, texts and icons are
            // recoloured. The background must be a GradientDrawable.
            if (AndroidUtils.isDarkMode(adapterContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GradientDrawable drawable = (GradientDrawable) holder.rootLayout.getBackground();
                drawable.setColor(ApplicationDelegate.getColor2(ColorRes.darkBubbleColor));
                holder.rootLayout.setBackground(drawable);
                holder.rootLayout.setBackground(drawable);
                holder.timestampText.setTextColor(Color.WHITE);
                holder.editedText.setTextColor(Color.WHITE);
                holder.statusText.setTextColor(Color.WHITE);
                holder.starIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.darkIconColor));
                holder.deleteIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.darkIconColor));
            }

        }
    }

    /**
     * A flow whose base object is a signature file: its name, the current signee's name (the
     * fallback name when there is none), and the signature icon in the container with its
     * background removed.
     */
    private void bindSignatureFile(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        SignatureFile signatureFile = null;
        if (baseObject instanceof SignatureFile) {
            signatureFile = (SignatureFile) baseObject;
        }
        if (signatureFile == null) {
            return;
        }
        String name = signatureFile.getName();
        if (!TextUtils.isEmpty(name)) {
            bindPlainText(holder, name);
        }
        Document2 document = (Document2) baseObject;
        Signature signee = signatureFile.getCurrentSignee();
        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            String signeeName = ActorNames.getFallbackName(signee == null ? null : signee.getActor());
            holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.nameFormat, signeeName));
        }
        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.progressContainer.setBackground(null);
        }
        if (holder.iconView != null) {
            holder.iconView.setImageResource(ResourceIdsMain.signatureIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the sender avatar on incoming rows only, and only on the last row of each group. Type
     * 10 uses the bot image and an inbox's active guest gets the square logo. Other rows get the
     * actor's avatar URL or initials; without a URL, ImageLoader loads the avatar after a tag
     * built from object id, feed id and picture sequence is set, for example b1/f9/3. The pending
     * indicator shows for a pending actor when VOIP is available.
     */
    private void bindAvatar(ViewHolder holder, DecoratedFeed item) {
        if (holder.avatar == null) {
            return;
        }
        if (item.isSharedFeed()) {
            holder.avatar.setVisibility(View.GONE);
            return;
        }
        holder.avatar.setTag(item);
        if (item.getType() == 10) {
            holder.avatar.setAvatarPictureResource(ResourceIdsMain.botAvatar);
        } else {
            BinderFeed feed = item.getFeed();
            BoardUser actor = feed.getActor2();
            if (actor != null) {
                BinderEntity makes = feed.getCurrentUser();
                if (makes != null && makes.isInbox() && actor.isActiveGuest()) {
                    holder.avatar.setTag(ViewIds.avatarTagKey, CoreManager.getInstance().getUserManager().getSyncManager().getMainColorSquareLogo());
                    ImageLoader.loadSquareLogo(item, actor, holder.avatar);
                } else {
                    String avatarUrl = AvatarHelper.getAvatar(actor);
                    holder.avatar.setAvatarPictureOrInitials(avatarUrl, ActorNames.getInitialsFallback(actor));
                    if (TextUtils.isEmpty(avatarUrl)) {
                        String avatarTag = String.format("%s/%s/%s", new Object[]{
                                feed.getObjectId(),
                                feed.getId(),
                                Long.valueOf(actor.getPictureSequence())
                        });
                        holder.avatar.setTag(ViewIds.avatarTagKey, avatarTag);
                        ImageLoader.loadAvatar2x(item, actor, holder.avatar);
                    }
                }
            } else {
                holder.avatar.setAvatarPictureOrInitials("", ActorNames.getInitials(null));
            }
            if (actor != null) {
                holder.avatar.setIndicatorVisible(actor.isPending() && MeetFeatureConfig.hasVOIP());
            }
        }
        int position = positionOf(item);
        holder.avatar.setVisibility(isLastOfGroup(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * A flow on a signature file: the signature line, then the board comment quote.
     */
    private void bindSignatureItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindSignatureFile(holder, item);
        bindAttachment(holder, item);

    }

    /**
     * Binds the file details with the GIF rule on, then puts the description into dateText, tagged
     * with the item for clicks.
     */
    private void bindTodoItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindDetails(holder, item, true);
        if (holder.dateText != null) {
            holder.dateText.setTag(item);
            String todoTime = ItemStatusText.getDescription(item.getFeed());
            if (!TextUtils.isEmpty(todoTime)) {
                holder.dateText.setText(todoTime);
            } else {
                holder.dateText.setText("");
            }
        }
    }

    /**
     * A flow on a transaction: its title, its icon (an integration icon or a resource), and its
     * creator.
     */
    private void bindFlowTransaction(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        BinderTransaction transaction = null;
        if (baseObject instanceof BinderTransaction) {
            transaction = (BinderTransaction) baseObject;
        }
        if (transaction == null) {
            return;
        }
        String title = transaction.getTitle();
        if (holder.errorText != null) {
            if (!TextUtils.isEmpty(title)) {
                holder.errorText.setText(title);
            } else {
                holder.errorText.setText("");
            }
        }
        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.progressContainer.setBackground(null);
        }
        if (holder.iconView != null) {
            if (FeedItemFactoryImpl.isIntegration(transaction)) {
                FeedItemFactoryImpl.loadIcon(adapterContext, transaction, holder.iconView, FeedIconStyle.ACTION_ICON);
            } else {
                holder.iconView.setImageResource(BinderActionUtil.getTransactionTitleRes(transaction));
            }
            holder.iconView.setVisibility(View.VISIBLE);
        }
        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            String creatorName = ActorNames.getNameForContact(transaction.getCreator());
            holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.nameFormat, creatorName));
        }
    }

    private void bindFileItem(ViewHolder holder, DecoratedFeed item, Post post) {
        bindQuoteItem(holder, item, post);
    }

    /**
     * Writes the feed's description into dateText. Rows without a dateText are skipped.
     */
    private void bindTitleText(ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.dateText == null || item == null) {
            return;
        }
        holder.dateText.setText(ItemStatusText.getDescription(item.getFeed()));
    }

    /**
     * Takes the first page from the feed or else from its file, and the creator from the page or
     * else from the file's original resource. It shows the author line when a name results, and
     * hands the preview to bindImagePreview with bindImage passed as last.
     */
    private void bindDetails(ViewHolder holder, DecoratedFeed item, boolean bindImage) {
        BinderFeed feed = item.getFeed();
        Page page = feed.getFirstPage();
        Document2 file = feed.getFile();
        if (page == null && file != null) {
            page = file.getFirstPage();
        }
        User2 contact = null;
        if (page != null) {
            contact = page.getCreator();
        }
        if (contact == null && file != null) {
            Resource originalResource = file.getOriginalResource();
            if (originalResource != null) {
                contact = originalResource.getResource();
            }
        }
        if (holder.nameLabel != null) {
            String fallbackName = ActorNames.getFallbackName(contact);
            holder.nameLabel.setVisibility(TextUtils.isEmpty(fallbackName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(fallbackName)) {
                holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.authorFormat, fallbackName));
            }
        }
        bindImagePreview(holder, file, page, bindImage);
    }

    /**
     * The flow comment is used when present, and the board comment otherwise.
     */
    private void bindCommentQuote(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BinderFeed feed = item.getFeed();
        Post comment = feed.getFlowComment();
        if (comment == null) {
            comment = feed.getBoardComment();
        }
        bindQuoteItem(holder, item, comment);
    }

    private void bindTaskItem(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BinderEntity todoReference = item.getFeed().getTodoReference();
        if (todoReference != null) {
            bindSenderLine(holder, todoReference, todoReference.isDeleted(), item.isSharedFeed());
        }
    }

    /**
     * Forwards a share tap on an attachment with the attachment's index.
     */
    private void bindItemAt(DecoratedFeed item, int position, View view) {
        notifyEmailResourceShare(item, position);
    }

    private void bindStatusText(ViewHolder holder, DecoratedFeed item, Context context) {
        BinderFeed feed = item.getFeed();
        if (holder.hintText != null) {
            holder.hintText.setText(CountFormatter.formatTimestamp(feed.getTimestamp()));
        }
        BaseTask todo = feed.getTodo();
        if (holder.expiryText != null && todo != null) {
            holder.expiryText.setText(todo.getName());
            holder.expiryText.setEnabled(true);
        }
        if (holder.arrowIcon != null) {
            holder.arrowIcon.setEnabled(true);
        }
        String actorName = feed.getActor2().isMyself2() ? context.getString(StringRes.unknownUserText) : ItemStatusText.getActorName(feed);
        String details;
        switch (item.getFeedCode()) {
            case 602:
                details = ApplicationDelegate.getStringWithArgs(StringRes.pendingFormat, actorName);
                break;
            case 603:
                details = ApplicationDelegate.getStringWithArgs(StringRes.awaitingTransactionFormat, actorName);
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(false);
                }
                BaseTask activityTodo = feed.getActivityTodo();
                if (holder.expiryText != null && activityTodo != null) {
                    holder.expiryText.setText(activityTodo.getName());
                    holder.expiryText.setEnabled(false);
                }
                break;
            case 604:
                BoardUser performer = feed.getFirstEffectedUser();
                // A performer with a display name reads as myself or as assigned to that name. No
                // performer, or an empty name, reads as unassigned.
                details = performer != null && !TextUtils.isEmpty(performer.getDisplayName()) ? performer.isMyself2() ? ApplicationDelegate.getStringById(StringRes.myselfLabel) : ApplicationDelegate.getStringWithArgs(StringRes.assignedToFormat, ActorNames.getNameForContact(performer)) : ApplicationDelegate.getStringById(StringRes.unassignedLabel);
                break;
            case 608:
                details = ApplicationDelegate.getStringWithArgs(StringRes.expiredFormat, actorName);
                break;
            case 609:
                details = ApplicationDelegate.getStringWithArgs(StringRes.awaitingSignatureFormat, actorName);
                break;
            case 610:
                long dueDate = feed.getTodoDueDate();
                details = CountFormatter.isZeroTimestamp(dueDate) ? ApplicationDelegate.getStringById(StringRes.noDueDateText) : ApplicationDelegate.getStringWithArgs(StringRes.dueDateFormat, DateFormatter.formatDateMaybeTime(dueDate, false));
                break;
            default:
                details = "";
                break;
        }
        if (holder.countdownText != null) {
            holder.countdownText.setText(details);
        }
    }


    /**
     * Frees what the adapter holds. The four Bitmaps are recycled and nulled, every parse task is
     * cancelled with interruption, and the task map is set to null. Most cached icon drawables are
     * nulled, so the next span rebuilds them. Parse callbacks check the map for null for this
     * reason.
     */
    public void releaseResources() {
        if (this.avatarBitmap != null) {
            this.avatarBitmap.recycle();
            this.avatarBitmap = null;
        }
        if (this.bitmapTwo != null) {
            this.bitmapTwo.recycle();
            this.bitmapTwo = null;
        }
        if (this.bitmapThree != null) {
            this.bitmapThree.recycle();
            this.bitmapThree = null;
        }
        if (this.bitmapFour != null) {
            this.bitmapFour.recycle();
            this.bitmapFour = null;
        }
        if (this.asyncTasks != null && !this.asyncTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> task : this.asyncTasks.entrySet()) {
                task.getValue().cancel(true);
            }
            this.asyncTasks = null;
        }
        this.bitmapDrawableOne = null;
        this.bitmapDrawableTwo = null;
        this.bitmapDrawableFour = null;
        this.bitmapDrawableThree = null;
        this.bitmapDrawableSix = null;
        this.meetIcon = null;
        this.avatarDrawable = null;
        this.audioDrawable = null;
        this.bitmapDrawableTen = null;
        this.bitmapDrawableNine = null;
    }

    /**
     * Picks the member with the oldest last-accessed time, skipping myself, guests and disabled members.
     */
    public void refreshLatestItem() {
        // A new BinderEntity carrying only the binder id is used to read the members. An empty
        // member list leaves the tracked member as it was.
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(textFormatter.getBinderId());
        List<BoardUser> users = binder.getMembers();
        if (!users.isEmpty()) {
            // The first pass picks the first eligible member so the second pass has a time to
            // compare with; the second pass replaces it with any eligible member accessed earlier.
            // Example: eligible access times of 500, 300 and 300 end on the first 300 member,
            // since a tie does not replace.
            for (BoardUser u : users) {
                if (!u.isMyself2() && !u.isGuest() && !u.isDisabled()) {
                    this.binder = u;
                    break;
                }
            }
            for (BoardUser u : users) {
                if (!u.isMyself2() && !u.isGuest() && !u.isDisabled() && this.binder.getLastAccessedTime() > u.getLastAccessedTime()) {
                    this.binder = u;
                }
            }
        }
    }

    /**
     * Sets the object whose row bindView highlights; only a BinderFeed can match.
     */
    public void setBinder(EntityBase binder) {

        this.binder2 = binder;
    }

    /**
     * Refreshes when the tracked member enters the chat, so the share badge tint can change. It
     * does nothing when isActionAllowed is false or no member is tracked.
     */
    public void onUserEnterBinder(final BinderInteractor.ItemUpdate userData) {

        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", userData.user.getEmail());

        if (!isActionAllowed()) {
            return;
        }

        EntityBase member = this.binder;
        if (member != null && member.getId().equals(userData.user.getId())) {
            refreshLatestItem();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any earlier listener. Pass null, or call clearListener, to stop events.
     */
    public void setActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Set the item mode. It's applied as a filter.
     *
     * @param itemMode item mode
     */
    public void setItemMode(ItemMode itemMode) {
        switch (itemMode) {
            case CHAT:
                // matches checks for the string chat and then keeps only comment feeds.
                super.filter("chat");
                break;
            default:
                super.filter("");
                break;
        }
    }
    /**
     * Same shape as BELRAZO_URL_PATTERN, for the exampleapp scheme.
     */
    public static final Pattern APP_URL_PATTERN = Pattern.compile(
            String.format("%s://\\S*", "exampleapp"));

    private ChatConfig chatConfig;
    private BitmapDrawable bitmapDrawableFive;

    private int lastIndex = 0;

    /**
     * Inflates the layout for a row's type, picking the shared or plain variant where one exists.
     * It fills a new ViewHolder with that layout's views, wires the click, long-click and
     * rich-text listeners, and stores the holder and bubble background as tags. The choice must
     * match getItemViewType, since the list recycles views by that number. No item data is bound
     * here beyond a few colour calls.
     */
    @Override
    protected View createView(Context context, int position, ViewGroup parent, int viewType) {
        View rowView = null;
        DecoratedFeed feedItem = getItem(position);
        GradientDrawable bgDrawable = null;
        final ViewHolder holder = new ViewHolder();

        // Each view type inflates its own row layout and collects its views into the holder
        switch (feedItem.getType()) {
            case 0:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_message_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_message, null);
                }

                // The layout must contain the play button; its click goes to onClick.
                View playIcon = rowView.findViewById(ViewIds.play_button);
                playIcon.setOnClickListener(this);

                holder.payload = new MediaItemHolder(rowView);
                applyBadgeCount(feedItem, holder.payload);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    // The bubble background must be a GradientDrawable, because bindView recolours
                    // and reshapes it. Layouts without a row container leave it null, and bindView
                    // then skips the corners.
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 1:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_text_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_text, null);
                }

                holder.bodyText = rowView.findViewById(ViewIds.body_rich_text);
                holder.bodyText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width));
                holder.bodyText.setTextColor(ThemeColors.getColor(adapterContext, ColorIds.chat_text_color, 0));
                // Body clicks. A plain tap sends FLOW_SHOW_KEYBOARD for a displayable item outside
                // group conversations, a long tap sends CONTAINER_LONG, an image tap opens the
                // image, and an inline button sends MXBUTTON with index 0. Each handler reads the
                // item from the body's tag, which bindView refreshes on every bind.
                FlexibleRichTextView.OnRichTextClickListener bodyTextListener = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.canDisplay()) {
                            return;
                        }

                        ActionType action = ActionType.FLOW_SHOW_KEYBOARD;

                        if (listener != null) {
                            listener.onItemAction(action, stickyItem, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ActionType.CONTAINER_LONG, decoratedFeed, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(ItemEntry span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ActionType.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(bodyTextListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                applyTextColor(feedItem, holder.bodyText);

                // Find the layout items
                holder.rootLayout = rowView.findViewById(ViewIds.root_layout);
                holder.bubbleLayout = rowView.findViewById(ViewIds.bubble_layout);
                holder.footerLayout = rowView.findViewById(ViewIds.footer_layout);
                holder.statusText = rowView.findViewById(ViewIds.status_text);
                holder.timestampText = rowView.findViewById(ViewIds.timestamp_text);
                holder.editedText = rowView.findViewById(ViewIds.edited_text);
                holder.editIcon = rowView.findViewById(ViewIds.edit_icon);
                holder.starIcon = rowView.findViewById(ViewIds.star_icon);
                holder.deleteIcon = rowView.findViewById(ViewIds.delete_icon);
                holder.loadingBar = rowView.findViewById(ViewIds.loading_bar);

                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 2:
            case 24:
            case 25:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_media_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_media, null);
                }

                // Media rows wire the thumbnail, error text, rich text, action container and
                // comment preview to this adapter, and build a MediaItemHolder from the row.
                holder.iconView = rowView.findViewById(ViewIds.media_thumbnail);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.errorText = rowView.findViewById(ViewIds.error_text);
                holder.errorText.setOnClickListener(this);
                holder.errorText.setOnLongClickListener(this);
                holder.pageText = rowView.findViewById(ViewIds.page_text);

                // Find the layout items
                holder.richText = rowView.findViewById(ViewIds.rich_text);
                holder.richText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(adapterContext, 25.0F));
                holder.richText.setTextColor(ThemeColors.getColor(adapterContext, ColorIds.chat_text_color, 0));

                FlexibleRichTextView.OnRichTextClickListener listener2 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.canDisplay()) {
                            return;
                        }

                        if (stickyItem.getFeed().getTask() != null) {
                            Task task = stickyItem.getFeed().getTask();
                            if (listener != null && task != null) {
                                listener.onItemAction(ActionType.TODO, stickyItem, view, task);
                            }

                        } else {
                            if (listener != null) {
                                listener.onItemAction(ActionType.FLOW_SHOW_KEYBOARD, stickyItem, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.richText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ActionType.CONTAINER_LONG, decoratedFeed, holder.richText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(ItemEntry span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ActionType.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.richText.setNeedHighLightMentionMe(false);
                holder.richText.setLinkClickable(true);
                holder.richText.setOnViewClickListener(listener2);
                holder.richText.setOnLongClickListener(this);
                holder.richText.setImgClickable(true);

                holder.nameLabel = rowView.findViewById(ViewIds.name_label);
                holder.detailsLayout = rowView.findViewById(ViewIds.details_layout);
                rowView.findViewById(ViewIds.play_button).setOnClickListener(this);
                holder.actionContainer = rowView.findViewById(ViewIds.action_container);
                holder.actionContainer.setOnClickListener(this);
                holder.actionContainer.setOnLongClickListener(this);

                // Find the labels
                holder.quoteText = rowView.findViewById(ViewIds.quote_text);
                holder.sizeText = rowView.findViewById(ViewIds.size_text);

                holder.muteIcon = rowView.findViewById(ViewIds.mute_icon);
                holder.payload = new MediaItemHolder(rowView);
                holder.progressContainer = rowView.findViewById(ViewIds.progress_container);
                holder.commentPreview = rowView.findViewById(ViewIds.media_comment_preview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);

                applyTextColors(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            // Event rows have no bubble. Only the time and label views are collected and no click
            // listeners are set, so bindView skips the corner shaping.
            case 3:
            case 20:
            case 21:
            case 23:
                rowView = View.inflate(parent.getContext(), LayoutRes.row_event, null);
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                holder.labelText = rowView.findViewById(ViewIds.label_text);
                applyHighlightColor(feedItem, holder);
                break;

            // File rows make the icon and check icon clickable, plus the retry image when there is
            // one, and collect the date and owner text; the owner text is drawn at 60% opacity.
            case 5:
            case 8:
            case 12:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_file_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_file, null);
                }

                holder.downloadProgress = rowView.findViewById(ViewIds.download_progress);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);
                holder.checkIcon = rowView.findViewById(ViewIds.check_icon);
                holder.checkIcon.setOnClickListener(this);
                holder.previewImage = rowView.findViewById(ViewIds.preview_image);
                if (holder.previewImage != null) {
                    holder.previewImage.setOnClickListener(this);
                }
                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.ownerText = rowView.findViewById(ViewIds.owner_text);
                holder.ownerText.setAlpha(0.6f);
                holder.progressContainer = rowView.findViewById(ViewIds.progress_frame);
                applyHighlight(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 6:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_applet_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_applet, null);
                }

                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.dateText = rowView.findViewById(ViewIds.applet_text);
                holder.dateText.setOnClickListener(this);
                holder.progressContainer = rowView.findViewById(ViewIds.progress_container);
                applyTextColor(feedItem, holder.dateText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 7:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_task_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_task, null);
                }

                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.progressContainer = rowView.findViewById(ViewIds.progress_frame);
                holder.dateText = rowView.findViewById(ViewIds.task_date_text);
                holder.subtitleText = rowView.findViewById(ViewIds.task_subtitle_text);
                holder.dueText = rowView.findViewById(ViewIds.task_due_text);
                applyTextColor(feedItem, holder.dateText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            // Type 9 card rows send clicks on the action button and the button area to onClick.
            case 9:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_card_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_card, null);
                }

                holder.timeText = rowView.findViewById(ViewIds.time_text);
                holder.dateText = rowView.findViewById(ViewIds.card_title_text);
                holder.subtitleText = rowView.findViewById(ViewIds.card_subtitle_text);
                holder.actionButton = rowView.findViewById(ViewIds.card_action_button);
                holder.actionButton.setOnClickListener(this);
                holder.infoText = rowView.findViewById(ViewIds.card_info_text);
                holder.descriptionText = rowView.findViewById(ViewIds.card_description_text);
                holder.headerContainer = rowView.findViewById(ViewIds.card_header_container);
                holder.bodyContainer = rowView.findViewById(ViewIds.card_body_container);
                holder.statusIcon = rowView.findViewById(ViewIds.card_status_icon);
                holder.buttonLayout = rowView.findViewById(ViewIds.card_button_layout);
                holder.buttonLayout.setOnClickListener(this);
                holder.footerContainer = rowView.findViewById(ViewIds.card_footer_container);
                holder.footerLabel = rowView.findViewById(ViewIds.card_footer_label);
                holder.captionText = rowView.findViewById(ViewIds.card_caption_text);
                holder.bottomSpace = rowView.findViewById(ViewIds.card_bottom_space);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 10:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_volume_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_volume, null);
                }

                holder.timeText = rowView.findViewById(ViewIds.volume_time_text);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.fileIcon = rowView.findViewById(ViewIds.file_icon);
                // Type 10 keeps its option view in a one-element array that resetViews and
                // bindAttachments toggle.
                holder.optionViews = new View[]{rowView.findViewById(ViewIds.option_view)};

                holder.actionContainer = rowView.findViewById(ViewIds.action_layout);

                holder.progressContainer = rowView.findViewById(ViewIds.progress_frame);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            // Transaction rows 11, 22 and 32 collect their status and progress views. They store
            // no bubble background, so their corners are left alone.
            case 11:
            case 22:
            case 32:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction, null);
                }

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.senderText = rowView.findViewById(ViewIds.sender_text);
                holder.thumbnail = rowView.findViewById(ViewIds.thumbnail);
                holder.contentText = rowView.findViewById(ViewIds.content_text);
                holder.transactionDate = rowView.findViewById(ViewIds.transaction_date_text);
                holder.noteText = rowView.findViewById(ViewIds.note_text);
                holder.noteText.setOnClickListener(this);
                holder.highlightView = rowView.findViewById(ViewIds.highlight_view);
                holder.touchArea = rowView.findViewById(ViewIds.touch_area);
                holder.transactionProgress = rowView.findViewById(ViewIds.transaction_progress);
                holder.transactionTitle = rowView.findViewById(ViewIds.transaction_title_text);
                holder.transactionAmount = rowView.findViewById(ViewIds.transaction_amount_text);
                holder.signerIcon = rowView.findViewById(ViewIds.signer_icon);
                holder.quoteText = rowView.findViewById(ViewIds.transaction_quote_text);
                holder.quoteDetailText = rowView.findViewById(ViewIds.transaction_quote_detail_text);
                holder.videoIcon = rowView.findViewById(ViewIds.video_icon);
                holder.separator = rowView.findViewById(ViewIds.separator);
                holder.sizeText = rowView.findViewById(ViewIds.size_text);

                // On Android 10 and later in dark mode, the thumbnail loses its background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (AndroidUtils.isDarkMode(adapterContext)) {
                        holder.thumbnail.setBackground(null);
                    }
                }

                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }

                holder.contentText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(adapterContext, 25.0F));
                holder.contentText.setTextColor(ThemeColors.getColor(adapterContext, ColorIds.chat_text_color, 0));
                FlexibleRichTextView.OnRichTextClickListener listener3 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.contentText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.canDisplay()) {
                            return;
                        }

                        if (stickyItem.getFeed().getTask() != null) {
                            Task task = stickyItem.getFeed().getTask();
                            if (listener != null && task != null) {
                                listener.onItemAction(ActionType.TODO, stickyItem, view, task);
                            }

                        } else {
                            if (listener != null) {
                                listener.onItemAction(ActionType.FLOW_SHOW_KEYBOARD, stickyItem, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.contentText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ActionType.CONTAINER_LONG, decoratedFeed, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(ItemEntry span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.contentText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ActionType.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(listener3);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                break;

            // The unread mark row has no views to bind.
            case 16:
                rowView = View.inflate(parent.getContext(), LayoutRes.row_unread_mark, null);
                break;

            case 14:
                rowView = View.inflate(parent.getContext(), LayoutRes.row_audit, null);
                holder.detailText = rowView.findViewById(ViewIds.detail_text);
                holder.actionText = rowView.findViewById(ViewIds.action_text);
                holder.extraText = rowView.findViewById(ViewIds.extra_text);
                holder.nameText = rowView.findViewById(ViewIds.name_text);
                holder.extraText.setOnClickListener(this);
                holder.divider = rowView.findViewById(ViewIds.divider);
                holder.mediaContainer = rowView.findViewById(ViewIds.media_container);
                break;

            // Type 13 is a bare ProgressBar, and no holder fields are filled.
            case 13:
                rowView = new ProgressBar(context);
                break;

            case 15:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_rich_card_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_rich_card, null);
                }

                holder.richText = rowView.findViewById(ViewIds.rich_text);
                holder.richText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(adapterContext, 25.0F));
                holder.richText.setTextColor(ThemeColors.getColor(adapterContext, ColorIds.chat_text_color, 0));

                FlexibleRichTextView.OnRichTextClickListener richTextCardListener = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.canDisplay()) {
                            return;
                        }

                        ActionType action = ActionType.FLOW_SHOW_KEYBOARD;

                        if (listener != null) {
                            listener.onItemAction(action, stickyItem, view, null);
                        }

                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.richText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ActionType.CONTAINER_LONG, decoratedFeed, holder.richText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(ItemEntry span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ActionType.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.richText.setNeedHighLightMentionMe(false);
                holder.richText.setLinkClickable(true);
                holder.richText.setOnViewClickListener(richTextCardListener);
                holder.richText.setOnLongClickListener(this);
                holder.richText.setImgClickable(true);
                holder.commentPreview = rowView.findViewById(ViewIds.text_comment_preview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyLinkColors(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            // Contact rows (type 28) collect the secondary avatar, the name, the price view that
            // opens details, the progress frame and the spinner.
            case 28:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_video_conference_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_video_conference, null);
                }

                holder.secondaryAvatar = rowView.findViewById(ViewIds.secondary_avatar);
                holder.amountText = rowView.findViewById(ViewIds.amount_text);
                holder.priceText = rowView.findViewById(ViewIds.price_text);
                if (holder.priceText != null) {
                    holder.priceText.setOnClickListener(this);
                }
                holder.progressContainer = rowView.findViewById(ViewIds.progress_frame);
                holder.spinner = rowView.findViewById(ViewIds.spinner);

                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;


            case 18:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_screenshots_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_screenshots, null);
                }
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                applyTextColor(feedItem, holder.timeText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 19:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_recording_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_recording, null);
                }
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                findViews(holder, rowView);

                // Type 19 reads rowContainer without a null check, so its layout must have one.
                bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();

                break;

            case 26:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_update_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_update, null);
                }

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.progressContainer = rowView.findViewById(ViewIds.progress_container);
                applyTextColor(feedItem, holder.dateText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 29:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_creation_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_creation, null);
                }

                holder.bodyText = rowView.findViewById(ViewIds.body_rich_text);
                holder.bodyText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width));
                holder.bodyText.setTextColor(ThemeColors.getColor(adapterContext, ColorIds.chat_text_color, 0));
                // Unlike the other rich-text listeners, a tap here sends FLOW, and the long tap
                // sends CONTAINER_LONG with feedItem, captured when this view was created.
                FlexibleRichTextView.OnRichTextClickListener listener4 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();

                        // A null tag also enters this branch, but the listener guard then skips
                        // the call. So only a displayable item produces a FLOW action, and an
                        // item that cannot display yet does nothing on a view click.
                        if (stickyItem == null || stickyItem.canDisplay()) {
                            ActionType action = ActionType.FLOW;

                            if (listener != null && stickyItem != null) {
                                listener.onItemAction(action, stickyItem, view, null);
                            }

                        }
                    }


                    @Override
                    public boolean onViewLongClick(View v) {
                        if (listener != null) {
                            listener.onItemAction(ActionType.CONTAINER_LONG, feedItem, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(ItemEntry span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ActionType.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(listener4);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);

                applyTextColor(feedItem, holder.bodyText);

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.subtitleText = rowView.findViewById(ViewIds.content_text);
                holder.transactionDate = rowView.findViewById(ViewIds.transaction_date_text);
                holder.noteText = rowView.findViewById(ViewIds.note_text);
                holder.noteText.setOnClickListener(this);
                holder.highlightView = rowView.findViewById(ViewIds.highlight_view);
                holder.touchArea = rowView.findViewById(ViewIds.touch_area);
                holder.transactionProgress = rowView.findViewById(ViewIds.transaction_progress);
                holder.transactionTitle = rowView.findViewById(ViewIds.transaction_title_text);
                holder.transactionAmount = rowView.findViewById(ViewIds.transaction_amount_text);
                holder.signersLayout = rowView.findViewById(ViewIds.signers_layout);
                holder.signerIcon = rowView.findViewById(ViewIds.signer_icon);
                holder.signersLayout = rowView.findViewById(ViewIds.signers_layout);
                holder.transactionStatus = (TransactionStatusView2) rowView.findViewById(ViewIds.transaction_status);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }
                break;

            // Type 30 picks the direct-chat layout through isDirectChat, in step with
            // getItemViewType's column for the same row.
            case 30:
                if (isDirectChat(feedItem)) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_user_joined_direct, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_user_joined, null);
                }
                holder.selectionOverlay = rowView.findViewById(ViewIds.selection_overlay);
                holder.ackText = rowView.findViewById(ViewIds.ack_text);
                findViews(holder, rowView);
                break;

            // Record rows 31, 33, 34 and 35 share one layout pair and store no bubble background.
            // rowContainer is looked up here and again in findViews.
            case 31:
            case 33:
            case 34:
            case 35:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_record_mark_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_record_mark, null);
                }
                holder.expiryText = rowView.findViewById(ViewIds.expiry_text);
                holder.arrowIcon = rowView.findViewById(ViewIds.arrow_icon);
                holder.countdownText = rowView.findViewById(ViewIds.countdown_text);
                holder.hintText = rowView.findViewById(ViewIds.hint_text);
                holder.rowContainer = rowView.findViewById(ViewIds.row_container);
                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }
                findViews(holder, rowView);
                break;

            default:
                // Unknown view types fall back to an empty View, so rowView is never null when the
                // tags are set below. This one is built from adapterContext.
                rowView = new View(adapterContext);
                break;
        }

        // bindView reads both tags. The holder is set for every type, even the empty ones, so a
        // view made here always carries one.
        rowView.setTag(ViewIds.tag_background, bgDrawable);
        rowView.setTag(ViewIds.tag_holder, holder);
        // acceptTouch returns true, so a touch that reaches the row view itself is consumed there.
        rowView.setOnTouchListener((view, motionEvent) -> acceptTouch(view, motionEvent));

        ImageRecycler.registerView(this, rowView);

        return rowView;
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns type * 2 plus a side column. The highest type created here is
        // 35, which gives 71, so 72 slots cover 0 to 71.
        return 72;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when rows are inserted or removed.
        return position;
    }

    /**
     * Rebuilds expandedStates by walking from the second-last item to the first, inserting each
     * flag at the front, and finally inserting true at index 0. As a result index p + 1 holds the
     * flag computed for item p, and index 0 is true. Null items add nothing, null feeds add false,
     * and types 16 and 14 add true. Other items add true when their time is not in the same group
     * as the last flagged time, which then becomes the new reference.
     */
    public void computeAvatarVisibility() {

        expandedStates.clear();

        if (getCount() <= 0) {
            return;
        }
        long prevTimeStamp = Long.MAX_VALUE;

        BinderFeed prevFeed = getItem(getCount() - 1).getFeed();
        if (prevFeed != null) {
            prevTimeStamp = prevFeed.getTimestamp();
        }

        // Example: three items with times 100, 102 and 500, where 100 and 102 fall in one group
        // and 500 does not. The walk starts from 500. Item 1 (102) gets true and becomes the
        // reference, and item 0 (100) gets false. The final list reads true, false, true.
        for (int i = getCount() - 2; i >= 0; i--) {
            DecoratedFeed vo = getItem(i);
            if (vo == null) {
                continue;
            }
            BinderFeed feed = vo.getFeed();
            if (feed == null) {
                expandedStates.add(0, false);
                continue;
            }
            if (vo.getType() == 16) {
                expandedStates.add(0, true);
                continue;
            }
            if (vo.getType() == 14) {
                expandedStates.add(0, true);
                continue;

            }

            long ts = feed.getTimestamp();
            if (!CountFormatter.isSameTimeGroup(prevTimeStamp, ts)) {
                expandedStates.add(0, true);
                prevTimeStamp = ts;
            } else {
                expandedStates.add(0, false);
            }
        }

        expandedStates.add(0, true);
    }

    /**
     * Handles taps on any view whose tag is a DecoratedFeed. CANCEL_UPLOAD is handled first, even
     * for items that cannot display; every other id needs canDisplay. Each branch either picks an
     * action that is sent at the end with null data, or sends its own event with a payload and
     * returns. Views whose tag is not a DecoratedFeed are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v.getTag() instanceof DecoratedFeed) {
            final DecoratedFeed item = (DecoratedFeed) v.getTag();
            if (id == ViewIds.CANCEL_UPLOAD){
                 if(listener!=null) {
                     listener.onItemAction(ActionType.CANCEL_UPLOADING, item, v,v.getTag());
                 }
                return;
            }
            if (item != null && item.canDisplay()) {
                ActionType action = null;
                BinderFeed feed = item.getFeed();
                if (id == ViewIds.AUDIO_ICON) {
                    action = ActionType.AUDIO;
                } else if (id == ViewIds.FLOW_CONTAINER || id == ViewIds.ATTACHMENT_CONTAINER || id == ViewIds.ACTION_ROW) {
                    if (feed.getType() == 250) {
                        return;
                    }

                    if (item.getType() != 22 && item.getType() != 35) {
                        if (item.getType() == 7) {
                            action = ActionType.PAGE;
                        } else {
                            action = ActionType.PAGE;
                        }
                    } else {
                        action = ActionType.SIGN;
                    }
                } else if (id == ViewIds.TODO_ROW || id == ViewIds.REPLY_ROW ) {
                    if (item.isInvalid()) return;
                    if (feed.getType() == 250) {
                        return;
                    }

                    if(feed.isTodoFeed()){
                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ActionType.TODO, item, v,todo);
                        }
                    }else {

                        if (item.getType() == 33) {
                            if (item.getFeedCode() == 1200) {
                                action = ActionType.SIGN;
                            } else if (item.getFeedCode() == 1220) {
                                action = ActionType.FLOW;
                            } else if (item.getFeedCode() == 600) {
                                Task todo = feed.getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ActionType.TODO, item, v,todo);
                                }
                                return;
                            } else if (item.getFeedCode() == 1331
                                    && (TextUtils.equals(feed.getWorkflowUpdateAction(), "ADD_STEP")
                                    || TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP"))
                                    && feed.getWorkflowStep() != null) {
                                action = ActionType.WORKFLOW_STEP;
                            }

                        } else if (item.getType() == 7) {
                            action = ActionType.PAGE;

                        } else if (item.getType() == 28) {
                            action = ActionType.SHOW_CONTACT_DETAILS;

                        } else if (item.getType() == 29
                                || item.getType() == 15
                                || item.getType() == 2
                                || item.getType() == 31
                                || item.getType() == 24
                                || item.getType() == 32) {
                            action = ActionType.FLOW;

                        } else if (item.getType() == 22
                                || item.getType() == 35) {
                            action = ActionType.SIGN;

                        } else if (item.getType() == 9) {

                            if (feed.isMeetDeleted()) {
                                return;
                            }
                            action = ActionType.FLOW;
                        } else if (item.getType() != 0 && item.getType() != 1) {
                            action = ActionType.PAGE;
                        } else if (!BinderUtil.isGroupConversation(feed.getCurrentUser())) {
                            action = ActionType.FLOW_SHOW_KEYBOARD;
                        }
                    }
                } else if (id == ViewIds.AVATAR) {
                    action = ActionType.AVATAR;
                }  else if (id == ViewIds.ADD_MEMBERS) {
                    if (listener != null) {
                        listener.onItemAction(ActionType.BEGINNING_ADD_MEMBERS, null, v, null);
                    }
                    return;
                } else if (id == ViewIds.JOIN_MEET) {
                    if (listener != null) {
                        listener.onItemAction(ActionType.JOIN_MEET, item, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds.PLAY_RECORDING) {
                    if (listener != null) {
                        listener.onItemAction(ActionType.PLAY_MEET_RECORDING, item, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds.VIDEO_PREVIEW) {
                    // When the view carries a GIF page, the tap shows that GIF's thumbnail in the
                    // stored image view and hides the button; any other tap here plays as VIDEO.
                    Page page = (Page) v.getTag(ViewIds.TAG_DATA);
                    ImageView iv = (ImageView) v.getTag(ViewIds.TAG_HOLDER);
                    if (page != null && page.isGifImage()) {
                        PageHelper.showThumbnail(page, iv);
                        v.setVisibility(View.GONE);
                        return;
                    }
                    action = ActionType.VIDEO;
                } else if (id == ViewIds.SIGN_ROW || id == ViewIds.PAGE_ROW || id == ViewIds.PAGE_CONTAINER || id == ViewIds.PAGE_CARD) {
                    if(feed.isTodoFeed()){
                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ActionType.TODO, item, v,todo);
                        }
                    }else {
                        action = ActionType.FLOW;
                    }

                } else if (id == ViewIds.ATTACHMENT_ICON) {
                    if(feed.getType()==606) {
                        if (!feed.getTodoReference().isDeleted()) {
                            action = ActionType.TODO_ATTACHMENT;
                        }
                    }else if( feed.getType()== 1206){
                        if (!feed.getSignatureReference().isDeleted()) {
                            action = ActionType.ESIGN_ATTACHMENT;
                        }

                    }else if(feed.getType()== 1231 && !feed.getTransactionReference().isDeleted()){
                        action = ActionType.TRANSACTION_ATTACHMENT;
                    }

                } else if (id == ViewIds.FLOW_ICON) {

                    if (item.getType() == 31) {
                        action = ActionType.FLOW;
                    } else {
                        action = ActionType.FLOW_BASE_OBJECT_PAGE;
                    }

                }else if (id == ViewIds.FEED_DETAIL) {

                    // Feed details open in a stacked activity. The feed is copied into a
                    // parcelable value object and passed under the key BinderFeedVO.
                    DecoratedFeed showFee = (DecoratedFeed) v.getTag();

                    BinderFeedVO vo = new BinderFeedVO();
                    vo.copyFrom(showFee.getFeed());
                    Bundle args = new Bundle();
                    args.putParcelable("BinderFeedVO", Parcels.wrap(vo));

                    UiUtils.
                            startStackActivity(getContext(), Navigator.getActivityClass(8),
                                    BinderFeedFragment.class.getName(), args);
                } else if (id == ViewIds.SAVE_CONTACT_BUTTON) {
                    action = ActionType.SAVE_CONTACT;
                } else if (id == ViewIds.CALL_BUTTON) {
                    action = ActionType.INITIATE_AUDIO_CALL;
                } else if (id == ViewIds.TODO_BUTTON) {
                    if (!feed.isTodoFeed()) {
                        action = ActionType.FLOW;
                    } else {

                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ActionType.TODO, item, v,todo);
                        }
                    }

                }

                // Actions chosen above are sent here with null data; a null listener drops them.
                if (listener != null && action != null)
                    listener.onItemAction(action, item, v, null);
            }
        }
    }

    /**
     * Long taps on the avatar send AVATAR_LONG, and long taps on the listed container ids send
     * CONTAINER_LONG, both with the view's tag as the item. The tag is cast without a type check,
     * so every view wired to this method must carry a DecoratedFeed or a null tag. Returning true
     * consumes every long tap, including those on unlisted ids.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        final DecoratedFeed item = (DecoratedFeed)v.getTag();
        if (id == ViewIds.AVATAR) {
            if (listener != null)
                listener.onItemAction(ActionType.AVATAR_LONG, item, v, null);
        } else if(id == ViewIds.TODO_ROW
                || id== ViewIds.ROW_LONG
                || id== ViewIds.SIGN_ROW
                || id== ViewIds.FLOW_ICON
                || id== ViewIds.PAGE_CONTAINER
                || id== ViewIds.FLOW_CONTAINER
                || id== ViewIds.ATTACHMENT_ICON
                || id== ViewIds.PAGE_CARD
                || id== ViewIds.REPLY_ROW
                || id== ViewIds.MEET_ROW){

            if (listener != null)
                listener.onItemAction(ActionType.CONTAINER_LONG, item, v, null);
        }

        return true;
    }

    /**
     * Returns type * 2 plus a column: 1 when the row uses its header layout, 0 otherwise. Type 16
     * is always 0. Type 30 is 1 unless it is a direct chat. Other types are 1 for incoming rows
     * and 0 for shared rows. Example: a shared type 11 row is 22 and an incoming one is 23.
     * createView picks its layout variants by the same tests. A null item gives -1.
     */
    @Override
    public int getItemViewType(int position) {

        DecoratedFeed item = getItem(position);
        if (item == null) return -1;

        int type = item.getType();
        int col = 0;
        // This local variable shadows the hasHeader field and is unrelated to it.
        boolean hasHeader = true;

        if(type == 16){  //never have header
            hasHeader = false;
        }else if (item.getType() == 30) {
                hasHeader = !isDirectChat(item);
        } else {
            hasHeader = !item.isSharedFeed();
        }

        if(!hasHeader){
            col = 0;
        }else {
           col = 1;
        }
        return  item.getType() * 2 + col;
    }

    /**
     * Before the base notification, every pending uiHandler callback is dropped, including the
     * 10-second link preview retries, and the group states are rebuilt for the new count.
     */
    @Override
    public void notifyDataSetChanged() {

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // The rows' group states follow the new data.
        computeAvatarVisibility();
        super.notifyDataSetChanged();
        // sessionOutgoingBackgroundColor and sessionIncomingBackgroundColor override the two branding colors only when non-zero; 0 means
        // "keep the current value". outgoingBubbleColor is used as the shared-feed bubble color in
        // bindView.
        if (sessionOutgoingBackgroundColor != 0) {
            outgoingBubbleColor = sessionOutgoingBackgroundColor;
        }
        if (sessionIncomingBackgroundColor != 0) {
            incomingBubbleColor = sessionIncomingBackgroundColor;
        }
    }

    /**
     * Binds a recycled row. It reads the holder and bubble background from the view's tags and
     * tags each clickable child with the item, so onClick and onLongClick can find it. Then it
     * runs the binders every type shares, followed by the type's own binder. Last come the bubble
     * corners and fill, the matching preview corners for file rows, an accent title background for
     * type 29, and the highlight for the row set through setBinder.
     */
    @Override
    protected
    void bindView(View view, Context context, int position) {

        ViewHolder holder = (ViewHolder) view.getTag(ViewIds.tag_holder);
        GradientDrawable background = (GradientDrawable) view.getTag(ViewIds.tag_background);

        final DecoratedFeed item = getItem(position);
        if (item == null) return;

        // Tags are reset on every bind because the same views serve different items as rows are
        // recycled.
        if (holder.iconView != null)
            holder.iconView.setTag(item);
        if (holder.badgeIcon != null) {
            holder.badgeIcon.setTag(item);
        }
        if (holder.attachmentContainer != null) {
            holder.attachmentContainer.setTag(item);
        }
        if (holder.previewImage != null) {
            holder.previewImage.setTag(item);
        }
        if (holder.timeText != null) {
            holder.timeText.setTag(item);
        }
        if (holder.rowContainer != null) {
            holder.rowContainer.setTag(item);
        }
        if (holder.errorText != null)
            holder.errorText.setTag(item);

        if (holder.bodyText != null)
            holder.bodyText.setTag(item);

        if (holder.actionContainer != null)
            holder.actionContainer.setTag(item);

        if (holder.lockIcon != null)
            holder.lockIcon.setTag(item);

        if (holder.extraText != null)
            holder.extraText.setTag(item);

        if (holder.downloadProgress != null)
            holder.downloadProgress.setTag(item);

        if (holder.pinIcon != null)
            holder.pinIcon.setTag(item);

        if (holder.selectionOverlay != null)
            holder.selectionOverlay.setTag(item);

        if (holder.contentText != null)
            holder.contentText.setTag(item);


        bindTime(holder, position, item.getFeed());
        bindAvatar(holder, item);
        bindStarIcon(holder, item);
        bindTimeAndName(holder, item);
        bindShareIcon(holder, item);
        updateStatusBadge(holder, item);
        // media items also get rounded top corners on their progress container and image
        boolean fileItem = false;

        switch (item.getType()) {
            case 0:
                adjustMinWidth(holder, item);
                break;
            case 1:
                bindTitle(holder, item);
                break;
            case 2:
                bindItemCommon(holder, item);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindMessageText(holder, item, context);
                break;
            case 5:
                bindMessageImage(holder, item, context);
                fileItem = true;
                break;
            case 6:
                bindExtras(holder, item, context);
                break;
            case 7:
                bindBookmarkFeed(holder, item);
                fileItem = true;
                break;
            case 8:
            case 12:
                bindFileItem(holder, item, context);
                fileItem = true;
                break;
            case 9:
                bindFeedDetails(holder, item, context);
                break;
            case 10:
                bindView(holder, item, context);
                fileItem = true;
                break;
            case 11:
                bindDirectInfo(holder, item);
                break;
            case 14:
                bindUnreadDivider(holder, item);
                break;
            case 15:
                bindCalriZo(holder, item);
                break;
            case 18:
                bindFeedDetails(holder, item, context);
                break;
            case 19:
                setCallInfo(holder, item);
                break;
            case 22:
                setSignInfo(holder, item);
                break;
            case 24:
            case 25:
                bindTypedItem(holder, item, context);
                break;
            case 26:
                bindStatusAndAction(holder, item);
                break;
            case 28:
                bindMessageImage(holder, item, context);
                fileItem = true;
                break;
            case 29:
                bindTransactionInfo(holder, item, context);
                break;
            case 30:
                bindMeetStarted(holder, item);
                break;
            case 31:
                bindReference(holder, item);
                break;
            case 32:
                bindTransactionView(holder, item, context);
                break;
            case 33:
                setWorkflowInfo(holder, item, context);
                break;
            case 34:
                bindStatusText(holder, item, context);
                break;
            case 35:
                bindFileSignature(holder, item);
                break;
            default:
                break;
        }

        float radius = adapterContext.getResources().getDimension(DimenRes.BUBBLE_CORNER_RADIUS);
        float subRadius;

        if (background != null) {
            // corner pairs: top left, top right, bottom right, bottom left
            float[] radii;
            if (item.isSharedFeed()) {
                background.setColor(outgoingBubbleColor);
                if (!shouldShowHeader(position) || isLastOfGroup(position)) {
                    if (!shouldShowHeader(position) && !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
                        subRadius = 0;
                    } else if (shouldShowHeader(position) || !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, radius, radius, 0, 0, radius, radius};
                        subRadius = radius;
                    } else {
                        radii = new float[]{radius, radius, 0, 0, radius, radius, radius, radius};
                        subRadius = 0;
                    }
                } else {
                    radii = new float[]{radius, radius, radius, radius, 0, 0, radius, radius};
                    subRadius = radius;
                }
            } else {
                if (incomingBubbleColor != 0) {
                    background.setColor(incomingBubbleColor);
                }
                if (!shouldShowHeader(position) || isLastOfGroup(position)) {
                    if (!shouldShowHeader(position) && !isLastOfGroup(position)) {
                        radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
                        subRadius = radius;
                        radius = 0;
                    } else if (shouldShowHeader(position) || !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, radius, radius, radius, radius, 0, 0};
                        subRadius = radius;
                    } else {
                        radii = new float[]{0, 0, radius, radius, radius, radius, radius, radius};
                        subRadius = radius;
                        radius = 0;
                    }
                } else {
                    radii = new float[]{radius, radius, radius, radius, radius, radius, 0, 0};
                    subRadius = radius;
                }
            }
            background.setCornerRadii(radii);
        } else {
            radius = 0;
            subRadius = 0;
        }

        if (fileItem) {
            if (holder.progressContainer != null && holder.progressContainer.getBackground() != null) {
                GradientDrawable progressBackground = (GradientDrawable) holder.progressContainer.getBackground();
                progressBackground.setCornerRadii(new float[]{
                        radius,
                        radius,
                        subRadius,
                        subRadius,
                        0,
                        0,
                        0,
                        0,
                });
            }

            if (holder.iconView != null) {

                RoundImageView imageView = (RoundImageView) holder.iconView;
                imageView.setCornerRadii(radius, subRadius, 0, 0);
            }
        }
        if (item.getType() == 29) {
            if (holder.dateText != null) {
                if (holder.dateText.getBackground() != null) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(accentColor);
                    bg.setCornerRadii(new float[]{
                            radius,
                            radius,
                            subRadius,
                            subRadius,
                            0,
                            0,
                            0,
                            0,
                    });
                    holder.dateText.setBackground(bg);
                }
            }
        }

        if (binder2 != null && binder2 instanceof BinderFeed && binder2.getId().equals(item.getFeed().getId())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), ColorRes.HIGHLIGHT_DARK, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(ColorRes.HIGHLIGHT_LIGHT));
            }
        } else {
            view.setBackgroundColor(0);
        }
    }

    @Override
    public boolean matches(DecoratedFeed item, String filter) {
        if (filter.equals("chat")) {
            return item.getFeed().isComment();
        }
        return true;
    }

    public DecoratedFeed getNextItem(DecoratedFeed item) {
        for (int i = 0; i < getCount(); i++) {
            if (item == getItem(i)) {
                if (i == getCount() - 1) {
                    return null;
                }
                return getItem(i + 1);
            }
        }
        return null;
    }

    private static boolean acceptTouch(View v, MotionEvent event) {

        return true;
    }

    /*
     * The feed list the chat screen keeps: every BinderFeed wrapped once as a DecoratedFeed, in
     * time order, with one unread mark row (type 16, wrapping the feed it stands before) before
     * the first feed created at or after the last-read time. Lookups by feed id skip the mark.
     */

    /** Set once a feed still only on the device (offline) was added; its hidden copies go later. */
    public boolean hadOfflineFeeds = false;
    private long lastReadTime = 0;

    private List<DecoratedFeed> decorate(List<BinderFeed> feeds) {
        List<DecoratedFeed> result = new ArrayList<>();
        if (feeds != null) {
            for (BinderFeed feed : feeds) {
                if (feed.isOffline()) {
                    hadOfflineFeeds = true;
                }
                result.add(DecoratedFeed.wrap(feed));
            }
        }
        return result;
    }

    private static String feedId(DecoratedFeed item) {
        return item == null || item.getType() == 16 || item.getFeed() == null ? null : item.getFeed().getId();
    }

    /** Drops the unread mark and puts it back before the first feed read after lastReadTime. */
    private void placeUnreadMark() {
        synchronized (lock) {
            for (int i = sourceItems.size() - 1; i >= 0; i--) {
                if (sourceItems.get(i).getType() == 16) {
                    sourceItems.remove(i);
                }
            }
            if (lastReadTime > 0) {
                for (int i = 0; i < sourceItems.size(); i++) {
                    BinderFeed feed = sourceItems.get(i).getFeed();
                    if (feed != null && feed.getCreatedTime() >= lastReadTime) {
                        sourceItems.add(i, DecoratedFeed.withType(feed, 16));
                        break;
                    }
                }
            }
        }
        refresh();
    }

    /** Replaces the list with feeds; lastReadTime places the unread mark (0 or less: none). */
    public void setFeeds(List<BinderFeed> feeds, long lastReadTime) {
        this.lastReadTime = lastReadTime;
        synchronized (lock) {
            sourceItems.clear();
            sourceItems.addAll(decorate(feeds));
        }
        placeUnreadMark();
    }

    /** Replaces the list with feeds, keeping the last-read time. */
    public void addAllFeeds(List<BinderFeed> feeds) {
        setFeeds(feeds, lastReadTime);
    }

    /** Adds newer feeds at the end; a feed already listed is not added again. */
    public void appendFeeds(List<BinderFeed> feeds) {
        synchronized (lock) {
            for (DecoratedFeed item : decorate(feeds)) {
                if (findPositionById(feedId(item)) < 0) {
                    sourceItems.add(item);
                }
            }
        }
        placeUnreadMark();
    }

    /** Adds older feeds at the start, in their order; a feed already listed is not added again. */
    public void prependFeeds(List<BinderFeed> feeds) {
        synchronized (lock) {
            int index = 0;
            for (DecoratedFeed item : decorate(feeds)) {
                if (findPositionById(feedId(item)) < 0) {
                    sourceItems.add(index++, item);
                }
            }
        }
        placeUnreadMark();
    }

    /** Rewraps the listed feeds that changed, in place. */
    public void resetDecoratedFeeds(List<BinderFeed> feeds) {
        synchronized (lock) {
            for (DecoratedFeed item : decorate(feeds)) {
                String id = feedId(item);
                for (int i = 0; i < sourceItems.size(); i++) {
                    if (id != null && id.equals(feedId(sourceItems.get(i)))) {
                        sourceItems.set(i, item);
                    }
                }
            }
        }
        refresh();
    }

    /** Removes the rows marked hidden. */
    public void removeHiddenFeeds() {
        synchronized (lock) {
            for (int i = sourceItems.size() - 1; i >= 0; i--) {
                if (sourceItems.get(i).isHidden()) {
                    sourceItems.remove(i);
                }
            }
        }
        refresh();
    }

    public void removeFeed(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        synchronized (lock) {
            for (int i = sourceItems.size() - 1; i >= 0; i--) {
                if (feed.getId() != null && feed.getId().equals(feedId(sourceItems.get(i)))) {
                    sourceItems.remove(i);
                }
            }
        }
        refresh();
    }

    /** The listed row of the same feed as item, or null. */
    public DecoratedFeed findCachedFeed(DecoratedFeed item) {
        int position = findPositionById(feedId(item));
        return position < 0 ? null : getItem(position);
    }

    /** The position of the row of the feed with this id, or -1. */
    public int findPositionById(String feedId) {
        if (feedId == null) {
            return -1;
        }
        for (int i = 0; i < getCount(); i++) {
            if (feedId.equals(feedId(getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** How far the feed stands from the list's end (1: the last), or -1 when it is not in the list. */
    public int findFeedOffsetById(String feedId) {
        int position = findPositionById(feedId);
        return position == -1 ? -1 : getCount() - position;
    }

    /** The position of the unread mark, or -1 when every feed is read. */
    public int findNewMessageLinePosition() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getType() == 16) {
                return i;
            }
        }
        return -1;
    }

    /** The last-read time moved: the unread mark follows it. */
    public void updateNewMessageLine(long lastReadTime) {
        this.lastReadTime = lastReadTime;
        placeUnreadMark();
    }
}
