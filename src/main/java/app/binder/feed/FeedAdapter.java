package app.binder.feed;

import com.google.android.material.color.MaterialColors;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.LinkifyUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.util.FileUtils2;

import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;
import feed.text.HandlerRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.StringUtils;

import app.ApplicationDelegate;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives taps on rows and on comment message text; while null, taps do nothing.
     */
    private FeedItemClickListener itemClickListener;
    /**
     * Created with the adapter, so it posts to the constructing thread's Looper; it holds the
     * delayed preview re-checks that every list change cancels.
     */
    private Handler handler = new Handler();

    /**
     * Implemented by the host to react when a row or a comment's message text is tapped.
     */
    public interface FeedItemClickListener {
        void onFeedItemClick(Feed feed);
    }

    /**
     * Kept sorted newest-first after every add, replace or remove; positions given to bind and
     * view-type lookups index straight into it.
     */
    private List<Feed> items = new ArrayList<>();
    /**
     * Adapter position of the last long press that passed the edit check in handleItemLongPress.
     */
    private int selectedPosition;
    /**
     * Last feed accepted by handleItemLongPress, read back through getSelectedItem when a context
     * menu entry is chosen; it stays set until the next accepted long press.
     */
    private Feed selectedItem;

    private Comparator<Feed> timeComparator = (o1, o2) -> compareByTime(o1, o2);

    /**
     * Holder for the shared row layout used by every non-comment type: an icon, a title line and a
     * subtitle line.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView icon;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds.mg);
            this.titleView = itemView.findViewById(ViewIds.sE);
            this.subtitleView = itemView.findViewById(ViewIds.qE);

        }
    }

    /**
     * Holder for the comment layout: avatar, author, time and message, plus a bubble that shows
     * either a status strip (previewLayout) or a full link preview (textLayout).
     */
    private class CommentHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView titleView;
        private TextView subtitleView;
        private TextView messageView;
        public ConstraintLayout bubbleLayout;
        public ConstraintLayout previewLayout;
        public ConstraintLayout textLayout;
        private AppCompatTextView statusView;
        private AppCompatTextView previewTitleView;
        private AppCompatTextView previewSubtitleView;
        private ImageView previewImage;
        private ImageView previewIcon;
        private ImageView checkIcon;
        private ProgressBar progressBar;


        public CommentHolder(@NonNull View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(ViewIds.mg);
            this.titleView = itemView.findViewById(ViewIds.sE);
            this.subtitleView = itemView.findViewById(ViewIds.rE);
            this.messageView = itemView.findViewById(ViewIds.qE);
            this.bubbleLayout = itemView.findViewById(ViewIds.rt);
            this.previewLayout = itemView.findViewById(ViewIds.GH);
            this.textLayout = itemView.findViewById(ViewIds.KH);
            this.statusView = itemView.findViewById(ViewIds.IH);
            this.previewTitleView = itemView.findViewById(ViewIds.NH);
            this.previewSubtitleView = itemView.findViewById(ViewIds.MH);
            this.previewImage = itemView.findViewById(ViewIds.JH);
            this.previewIcon = itemView.findViewById(ViewIds.LH);
            this.checkIcon = itemView.findViewById(ViewIds.FH);
            this.progressBar = itemView.findViewById(ViewIds.HH);
        }
    }

    public FeedAdapter() {

    }

    public void setItemClickListener(FeedItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Removes entries that match by equals(), re-sorts, cancels pending preview re-checks and
     * redraws every row; an empty collection still triggers the full redraw.
     */
    public void removeItems(Collection<Feed> items) {
        this.items.removeAll(items);
        Collections.sort(this.items, timeComparator);
        // Pending re-checks capture holders and posts bound to old positions, so they are dropped
        // before the redraw, and rebinding queues fresh ones where needed.
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Leaves the list as it is and only cancels re-checks and redraws. Because every bind builds
     * its entity fresh from ids, rebinding shows the entities' current data.
     */
    public void resetPendingUpdates(Collection<Feed> items) {
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Comments get type 1 and every other base object type, unknown ones included, gets type
        // 2; onCreateViewHolder inflates by this number, so the casts in onBindViewHolder depend
        // on the two agreeing.
        return "comment".equals(items.get(position).getBaseObjectType()) ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the base object type; a type outside these five binds no content, only the
        // click handlers below.
        Feed item = items.get(position);
        String type = item.getBaseObjectType();

        if ("comment".equals(type)) {
            bindCommentHolder((CommentHolder) holder, item);
        } else if ("file".equals(type)) {
            bindFileHolder((ItemHolder) holder, item);
        } else if ("signature".equals(type)) {
            bindSignatureHolder((ItemHolder) holder, item);
        } else if ("todo".equals(type)) {
            bindTodoHolder((ItemHolder) holder, item);
        } else if ("transaction".equals(type)) {
            bindTransactionHolder((ItemHolder) holder, item);
        }


        // Listeners are reattached on every bind so they capture the feed now at this position,
        // not the one the recycled holder showed before.
        holder.itemView.setOnLongClickListener(v -> onViewHolderLongClick(item, holder, v));
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));


    }

    private void onItemClick(Feed item, View v) {
        if (itemClickListener != null)
            itemClickListener.onFeedItemClick(item);

    }

    /**
     * Returns handleItemLongPress's result: true consumes the press so no context menu opens, and
     * false leaves it unconsumed so the menu registered by the host can open.
     */
    private boolean onViewHolderLongClick(Feed item, RecyclerView.ViewHolder viewHolder, View view) {

        return handleItemLongPress(item, viewHolder.getAdapterPosition());
    }

    /**
     * Builds a SignatureFile from the feed ids and shows its name, a fixed icon, and a subtitle
     * made of the creator's name (or empty), a bullet, then the short date.
     */
    private void bindSignatureHolder(ItemHolder viewHolder, Feed item) {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(item.getBaseObject());
        signatureFile.setObjectId(item.getObjectId());

        BoardUser boardUser = signatureFile.getCreator();
        viewHolder.titleView.setText(signatureFile.getName());
        viewHolder.subtitleView.setText(ActorNames.getNameOrEmpty(boardUser) + " • " + DateFormatter.formatTodayShortcut(signatureFile.getCreatedTime()));
        viewHolder.icon.setImageResource(ResourceIdsMain.U0);
    }

    /**
     * Same row pattern as the signature row, using a Task entity and its own fixed icon.
     */
    private void bindTodoHolder(ItemHolder viewHolder, Feed item) {
        Task task = new Task();
        task.setId(item.getBaseObject());
        task.setObjectId(item.getObjectId());

        BoardUser boardUser = task.getCreator();
        viewHolder.titleView.setText(task.getName());
        viewHolder.subtitleView.setText(ActorNames.getNameOrEmpty(boardUser) + " • " + DateFormatter.formatTodayShortcut(task.getCreatedTime()));
        viewHolder.icon.setImageResource(ResourceIdsMain.a1);
    }

    /**
     * Same row pattern for a transaction, except that the icon depends on the transaction type.
     */
    private void bindTransactionHolder(ItemHolder viewHolder, Feed item) {
        BinderTransaction txn = new BinderTransaction();
        txn.setId(item.getBaseObject());
        txn.setObjectId(item.getObjectId());

        BoardUser boardUser = txn.getCreator();
        viewHolder.titleView.setText(txn.getTitle());
        viewHolder.subtitleView.setText(ActorNames.getNameOrEmpty(boardUser) + " • " + DateFormatter.formatTodayShortcut(txn.getCreatedTime()));

        int transactionType = txn.getType();

        // Six types map straight to fixed icons, type 78 loads its icon through
        // FeedItemFactoryImpl, and any other type asks the handler registry for an icon by
        // subtype. For example, type 50 shows W0 directly, while type 40 goes to the registry.
        if (transactionType == 10) {
            viewHolder.icon.setImageResource(ResourceIdsMain.S0);
        } else if (transactionType == 20) {
            viewHolder.icon.setImageResource(ResourceIdsMain.R0);
        } else if (transactionType == 30) {
            viewHolder.icon.setImageResource(ResourceIdsMain.V0);
        } else if (transactionType == 50) {
            viewHolder.icon.setImageResource(ResourceIdsMain.W0);
        } else if (transactionType == 75) {
            viewHolder.icon.setImageResource(ResourceIdsMain.T0);
        } else if (transactionType == 77) {
            viewHolder.icon.setImageResource(ResourceIdsMain.Y0);
        } else if (transactionType == 78) {
            FeedItemFactoryImpl.loadIcon(viewHolder.icon.getContext(), txn, viewHolder.icon, FeedIconStyle.ACTION_ICON);
        } else {
            viewHolder.icon.setImageResource(HandlerRegistry.INSTANCE.handlerForType(transactionType).createIcon(txn.getSubType()).getIconRes());
        }
    }

    /**
     * Fills the icon one of three ways, depending on the document's first page: a generated page
     * placeholder, a thumbnail load deferred until its path arrives, or an immediate cover load.
     */
    private void bindFileHolder(ItemHolder viewHolder, Feed item) {
        Document2 document = new Document2();
        document.setId(item.getBaseObject());
        document.setObjectId(item.getObjectId());

        BoardUser boardUser = document.getCreator();
        viewHolder.titleView.setText(document.getName());
        viewHolder.subtitleView.setText(ActorNames.getNameOrEmpty(boardUser) + " • " + DateFormatter.formatTodayShortcut(document.getCreatedTime()));

        // Taken when the first page has no thumbnail path and page type 0; the generated
        // placeholder is loaded through Glide with rounded corners and also serves as both
        // placeholder and error image.
        if (document.getFirstPage() != null
                && StringUtils.isNullOrEmpty(document.getFirstPage().getThumbnailPath()) && document.getFirstPage().getPageType() == 0) {
            RequestOptions options = new RequestOptions();
            Drawable errorDrawable = PageHelper.createPagePlaceholder(document.getFirstPage());
            options.placeholder(errorDrawable).error(errorDrawable).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(DimenRes.K)));
            Glide.with(viewHolder.icon).load(errorDrawable).apply(options).skipMemoryCache(false)
                    .into(viewHolder.icon);
        } else if (document.getFirstPage() != null && document.getFirstPage().hasThumbnail()
                && StringUtils.isNullOrEmpty(document.getFirstPage().getThumbnailPath())) {
            // the thumbnail is not available yet; load the cover once it arrives
            document.getFirstPage().createThumbnailPath(new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String fieldName, String value) {
                    // Only this string-property callback starts the cover load; the long and int
                    // callbacks do nothing.
                    loadCoverImage(viewHolder.icon, document);
                }

                @Override
                public void onLongProperty(String fieldName, long originValue, long newValue) {

                }

                @Override
                public void onIntProperty(String uid, int originValue, String fieldName) {

                }
            });
        } else {
            // Covers a missing first page, a page that already has a thumbnail path, and a
            // non-zero-type page that has neither a thumbnail nor a path.
            loadCoverImage(viewHolder.icon, document);
        }
    }

    /**
     * Loads the first page's thumbnail path with rounded corners. Placeholder and error image are
     * both chosen from the document's file extension, so a missing or failed thumbnail still shows
     * a file-type image.
     */
    private void loadCoverImage(ImageView imageView, Document2 document2) {
        RequestOptions options = new RequestOptions();

        options.placeholder(BinderFileUtil.getFileTypeByExtension(FileUtils2.getExtension(document2)))
                .error(BinderFileUtil.getFileTypeByExtension(FileUtils2.getExtension(document2))).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(DimenRes.K)));
        Glide.with(imageView).load(document2.getFirstPage() != null ? document2.getFirstPage().getThumbnailPath() : "").apply(options)
                .skipMemoryCache(false)
                .into(imageView);
    }

    /**
     * Builds a Post from the feed ids and fills in the author name, short time, avatar and
     * linkified message text, then passes the bubble to bindCommentStatus.
     */
    private void bindCommentHolder(CommentHolder viewHolder, Feed item) {
        Post post = new Post();
        post.setId(item.getBaseObject());
        post.setObjectId(item.getObjectId());
        BoardUser boardUser = post.getActor();

        viewHolder.titleView.setText(ActorNames.getNameOrEmpty(boardUser));
        viewHolder.subtitleView.setText(DateFormatter.formatTodayShortcut(post.getCreatedTime()));
        CoverViews.showMemberAvatarOrSelf(viewHolder.cover, boardUser, false);
        viewHolder.messageView.setText(post.getText());
        LinkifyUtil.linkifyTextView(viewHolder.messageView);
        // Taps and long presses on the message text go to the same listener and the same
        // long-press check as the whole row.
        viewHolder.messageView.setOnClickListener(v -> onCommentClick(item, v));
        viewHolder.messageView.setOnLongClickListener(v -> onCommentLongClick(item, viewHolder, v));

        bindCommentStatus(viewHolder, post, item);
    }


    /**
     * Sets the link-preview bubble by preview status: 4 hides it, 1 shows a progress strip and
     * re-checks after 10 seconds, 2 shows a check-mark strip, and any other value shows the full
     * preview. When the status is not 4 and no preview is found, the bubble's visibility is left
     * as it was.
     */
    private void bindCommentStatus(CommentHolder commentHolder, Post post, Feed feedItem) {
        int status = LinkPreviewUtil.getPreviewStatus(post);
        if (status == 4) {
            commentHolder.bubbleLayout.setVisibility(View.GONE);
        } else {
            LinkPreviewUtil.LinkPreview linkPreview = LinkPreviewUtil.getLinkPreview(post);
            if (linkPreview != null) {
                commentHolder.bubbleLayout.setVisibility(View.VISIBLE);
                // Clicks open the preview's URL, and long presses go through the same edit check
                // as the row.
                commentHolder.bubbleLayout.setOnClickListener((v) -> {
                    openUrl(linkPreview, v);
                });
                commentHolder.bubbleLayout.setOnLongClickListener(v -> onPreviewLongClick(feedItem, commentHolder, v));
                if (status == 1) {
                    commentHolder.previewLayout.setVisibility(View.VISIBLE);
                    commentHolder.textLayout.setVisibility(View.GONE);
                    commentHolder.progressBar.setVisibility(View.VISIBLE);
                    commentHolder.checkIcon.setVisibility(View.GONE);
                    commentHolder.statusView.setText(LinkPreviewUtil.extractHost(linkPreview.getUrl()));
                    commentHolder.statusView.setTextColor(MaterialColors.getColor(commentHolder.previewImage, ColorIds.k));
                    // re-check the preview state while it is still loading
                    handler.postDelayed(() -> {
                        // Reruns bindCommentStatus on the same holder, so polling repeats every
                        // 10000 ms while the status stays 1; any list change ends the chain
                        // through removeCallbacksAndMessages.
                        updateProgress(commentHolder, post, feedItem);
                    }, 10000);
                } else if (status == 2) {
                    commentHolder.previewLayout.setVisibility(View.VISIBLE);
                    commentHolder.textLayout.setVisibility(View.GONE);
                    commentHolder.progressBar.setVisibility(View.GONE);
                    commentHolder.checkIcon.setVisibility(View.VISIBLE);
                    commentHolder.statusView.setText(LinkPreviewUtil.extractHost((linkPreview.getUrl())));
                    commentHolder.statusView.setTextColor(ApplicationDelegate.getColor2(ColorRes.q));
                } else {
                    // Any status other than 1, 2 or 4 lands here, for example 0 or 3.
                    bindLinkPreview(commentHolder, linkPreview);
                }

                // Dark colours are applied after every visible-bubble bind, whichever branch ran.
                applyDarkTheme(commentHolder);
            }

        }
    }

    /**
     * Acts only in dark mode on Android 10 (API 29) or later: it recolours the bubble background,
     * turns preview and status text white, and tints both icons. The bubble background must be a
     * GradientDrawable, or the cast throws ClassCastException.
     */
    private static void applyDarkTheme(CommentHolder commentHolder) {
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable background = (GradientDrawable) commentHolder.bubbleLayout.getBackground();

            background.setColor(ApplicationDelegate.getColor2(ColorRes.o0));
            commentHolder.bubbleLayout.setBackground(background);
            commentHolder.bubbleLayout.setBackground(background);
            commentHolder.previewTitleView.setTextColor(Color.WHITE);
            commentHolder.previewSubtitleView.setTextColor(Color.WHITE);
            commentHolder.statusView.setTextColor(Color.WHITE);
            commentHolder.previewIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.p0));
            commentHolder.checkIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.p0));
        }
    }

    /**
     * Parses the preview URL with java.net.URL; a malformed URL only prints a stack trace, and
     * nothing opens.
     */
    private static void openUrl(LinkPreviewUtil.LinkPreview linkPreview, View v) {
        try {
            UiUtils.openUrl(ApplicationDelegate.getContext(), new URL((linkPreview.getUrl())));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Glide transformation that center-crops to the target size and then rounds the corners by a
     * pixel radius. equals, hashCode and updateDiskCacheKey depend only on the radius, so Glide
     * treats transforms with equal radii as the same for caching.
     */
    class RoundedCornersTransform extends BitmapTransformation {
        /**
         * Identity bytes written first into the disk cache key, encoded with Glide's Key.CHARSET.
         */
        private final byte[] ID_BYTES =
                "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);

        private int radius;


        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RoundedCornersTransform && ((RoundedCornersTransform) o).radius == radius;
        }

        @Override
        public int hashCode() {
            // Mixes a fixed seed with the radius hash, so equal radii give equal hashes, in line
            // with equals.
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

            messageDigest.update(ID_BYTES);



            // The radius becomes 4 big-endian bytes; for example, radius 8 adds 00 00 00 08 to the
            // digest.
            byte[] radiusData = ByteBuffer.allocate(4).putInt(this.radius).array();

            messageDigest.update(radiusData);

        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                int outWidth, int outHeight) {
            // Cropping first makes the bitmap exactly outWidth by outHeight, so the rounded
            // corners fall on the edges that are actually displayed.
            Bitmap scaled = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, scaled, radius);
        }
    }

    /**
     * Switches the bubble from the status strip to the full preview. Title and subtitle are set
     * only if their views exist, and a non-empty image string shows the image while an empty one
     * shows the fallback icon.
     */
    private static void bindLinkPreview(CommentHolder commentHolder, LinkPreviewUtil.LinkPreview linkPreview) {
        commentHolder.previewLayout.setVisibility(View.GONE);
        commentHolder.textLayout.setVisibility(View.VISIBLE);
        if (commentHolder.previewTitleView != null)
            commentHolder.previewTitleView.setText(linkPreview.getTitle());
        if (commentHolder.previewSubtitleView != null)
            commentHolder.previewSubtitleView.setText(linkPreview.getSubtitle());
        if (TextUtils.isEmpty(linkPreview.getImage())) {
            commentHolder.previewImage.setVisibility(View.GONE);
            commentHolder.previewIcon.setVisibility(View.VISIBLE);

        } else {
            commentHolder.previewImage.setVisibility(View.VISIBLE);
            commentHolder.previewIcon.setVisibility(View.GONE);
            if (commentHolder.previewImage != null) {
                ImageLoader.loadRoundedImage(linkPreview.getImage(), commentHolder.previewImage, ApplicationDelegate.getDimensionPixelSize2(DimenRes.H));
            }

        }
    }

    /**
     * Target of the delayed re-check: it rebinds the status using the Post captured at bind time,
     * so the preview state is read again from that entity.
     */
    private void updateProgress(CommentHolder viewHolder, Post post, Feed feedItem) {
        bindCommentStatus(viewHolder, post, feedItem);
    }

    private boolean onPreviewLongClick(Feed item, CommentHolder commentHolder, View v) {

        return handleItemLongPress(item, commentHolder.getAdapterPosition());

    }

    private void onCommentClick(Feed item, View v) {
        if (itemClickListener != null) {
            itemClickListener.onFeedItemClick(item);
        }
    }

    private boolean onCommentLongClick(Feed item, CommentHolder commentHolder, View v) {
        return handleItemLongPress(item, commentHolder.getAdapterPosition());
    }

    /**
     * Returns true, swallowing the press, when the feed's binder has a nonzero pin editor type and
     * the user's settings restrict editing. Otherwise it records the position and item for the
     * context menu and returns false so the menu can open. pos can be RecyclerView.NO_POSITION
     * (-1) while a holder is being removed.
     */
    private boolean handleItemLongPress(Feed item, int pos) {
        BinderEntity binderEntity0 = new BinderEntity(item.getObjectId());
        if (binderEntity0.getPinEditorType() != 0
                && MyProfileInteractorImpl.getInstance().getSettings().isEditRestricted()) {
            return true;
        }
        setSelectedPosition(pos);
        selectedItem = item;
        return false;
    }


    /**
     * View type 1 inflates the comment layout, and every other type inflates the shared row
     * layout, matching the two values getItemViewType returns.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.va, parent, false);
            viewHolder = new CommentHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.ua, parent, false);
            viewHolder = new ItemHolder(itemView);
        }
        return viewHolder;

    }

    /**
     * Null until a long press has passed the edit check.
     */
    public Feed getSelectedItem() {
        return selectedItem;
    }


    /**
     * Appends without removing duplicates, then re-sorts the whole list by time, cancels re-checks
     * and redraws.
     */
    public void addItems(Collection<Feed> docs) {
        this.items.addAll(docs);
        Collections.sort(this.items, timeComparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Copies the given elements into the backing list, so later changes to updatedItems do not
     * reach the adapter; then it sorts, cancels re-checks and redraws.
     */
    public void replaceItems(List<Feed> updatedItems) {
        this.items.clear();
        this.items.addAll(updatedItems);
        Collections.sort(this.items, timeComparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }


    /**
     * The arguments are swapped in Long.compare to sort descending; for times 200 and 100 the
     * result is negative, which puts the 200 entry first.
     */
    private static int compareByTime(Feed o1, Feed o2) {
        return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
    }

}
