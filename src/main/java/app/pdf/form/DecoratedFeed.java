/*
 * Wraps one BinderFeed and assigns it an integer display type, along with per-row view state:
 * hidden, muted, expanded, flagged and an attached VCard. The constructor calls resolveType at
 * once, so every instance has its type set from the feed's type code and state; withType then
 * overwrites that result. resolveType also sets the notified flag on some branches, and needsRetry
 * reads that flag. In turn matchesBasicType and canDisplay depend on needsRetry, so display
 * decisions assume resolveType has already run. Equality and hashing use only the wrapped feed, so
 * wrappers of equal feeds match whatever their type or view state.
 */
package app.pdf.form;

import app.resources.ChatFeature;
import app.flags.FlagManager;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderInteractor;
import com.belrazo.mepsdk.util2.ItemStatusText;

import ezvcard.VCard;

import java.util.Iterator;

import util.StringUtils2;

public class DecoratedFeed {
    /**
     * Set by resolveType to -1 when no case applies or the feed is null, and written directly by
     * withType. Callers may also change it, since the field is public.
     */
    public int type;
    private BinderFeed feed;

    private int pendingType = -1;
    private Object tag = null;
    /**
     * Built lazily by getCachedInfo and cleared there whenever the feed has no post with media.
     */
    private ui.Resource cachedInfo;

    /**
     * Holds true only while type is 10, because setFlagged forces false for every other type.
     */
    private boolean flagged = false;

    /**
     * Set to true by resolveType only on the 5, 28 and 8 branches of codes 200/201. Nothing shown
     * sets it back to false, so once set it stays true even if resolveType runs again.
     */
    private boolean notified = false;
    private boolean hidden = false;
    private boolean expanded = false;
    private boolean muted = false;

    private VCard vcard;

    /**
     * Returns true when the feed has no resource id, when the file base name contains ".zip" in
     * any letter case, or when the resource status is 50. With a valid id, the base name must be
     * non-null.
     */
    private boolean isArchive() {
        if (!hasValidId()) {
            return true;
        }

        String fileBaseName = this.getFeed().getResource().getFileBaseName();
        if (fileBaseName.toLowerCase().indexOf(".zip") != -1) {
            return true;
        }

        return this.getFeed().getResource().getStatus() == 50;
    }

    /**
     * Without a resource id, the result is the inverse of needsRetry. With an id, it is true only
     * for status 10, 20, 30 or 40.
     */
    private boolean matchesBasicType() {
        if (!hasValidId()) {
            return !needsRetry();
        }

        int status = this.getFeed().getResource().getStatus();
        if (status != 10 && status != 20
                && status != 30
                && status != 40) {
            return false;
        }

        return true;
    }

    /**
     * True for a non-null feed that is not a server feed.
     */
    private boolean hasActiveFeed() {
        return feed != null && !this.feed.isServerFeed();
    }

    /**
     * Returns the first page's page type, not a count, and only for feed types 200 and 240. A null
     * feed, any other type or a missing first page gives 1. isDraft and isAwaitingReview compare
     * this value with 20 and 60.
     */
    private int getPageCount(BinderFeed feed) {
        if (feed == null) {
            return 1;
        }

        if (200 == feed.getType() || 240 == feed.getType()) {
            Page page = feed.getFirstPage();
            if (page != null) {
                return page.getPageType();
            }
        }

        return 1;
    }

    /**
     * The type that resolveType set in the constructor is replaced here, but any notified flag it
     * set stays.
     */
    public static DecoratedFeed withType(BinderFeed feed, int type) {
        DecoratedFeed df = new DecoratedFeed(feed);
        df.type = type;
        return df;
    }

    /**
     * True only for a meet feed of type 803 whose actor is not the current user, whose meet exists
     * with an RSVP status other than 20, and which has at least one member who is not deleted, not
     * limited-access and has status 10.
     */
    public static boolean hasPendingSigner(BinderFeed feed) {
        if (feed.isMeetFeed() && !feed.isActorMyself()) {
            if (feed.getType() == 803) {
                UserBinder meet = feed.getMeet();
                if (meet != null) {
                    if (meet.getRsvpStatus() == 20) {
                        return false;
                    }

                    Iterator<BoardUser> iter = meet.getInnerBoard().getMembers().iterator();
                    BoardUser user;

                    // Advances until it finds the first member meeting all three conditions and
                    // returns true; if the iterator runs out first, the result is false.
                    do {
                        if (!iter.hasNext()) {
                            return false;
                        }

                        user = iter.next();
                    } while (user.isDeleted() || user.isLimitedAccess() || user.getStatus() != 10);

                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDraft(BinderFeed feed) {
        return getPageCount(feed) == 20;
    }

    private boolean isAwaitingReview(BinderFeed feed) {
        return getPageCount(feed) == 60;
    }

    public static DecoratedFeed wrap(BinderFeed feed) {
        return new DecoratedFeed(feed);
    }

    /**
     * Only reached from canDisplay when the id is valid, so isCategoryThree and isArchive then
     * depend on status alone (30, 50) or on a ".zip" name.
     */
    private boolean needsSpecialHandling() {
        return isCategoryFour() || isCategoryThree() || isArchive();
    }

    private boolean isCategoryFour() {
        if (!hasValidId()) {
            return false;
        }

        return this.getFeed().getResource().getStatus() == 40;
    }

    private boolean isCategoryThree() {
        if (!hasValidId()) {
            return true;
        }

        return this.getFeed().getResource().getStatus() == 30;
    }

    /**
     * Server feeds always display. Feeds with a resource id display for status 30, 40 or 50, or a
     * ".zip" name. All others fall to matchesBasicType. The feed must be non-null.
     */
    public boolean canDisplay() {
        if (this.getFeed().isServerFeed()) {
            return true;
        }

        if (hasValidId()) {
            return needsSpecialHandling();
        }

        return matchesBasicType();
    }

    /**
     * True only for resource status 10 or 20; a feed without a resource gives false.
     */
    public boolean isResourceUploading() {
        Resource resource = this.getFeed().getResource();
        if (resource == null) {
            return false;
        }

        int status = this.getFeed().getResource().getStatus();
        return status == 20 || status == 10;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    // Maps the feed's type code and state to a display type.
    public void resolveType() {
        // Reset first so that a null feed, or a code in no case, ends as -1 rather than keeping an
        // earlier type.
        this.type = -1;
        if (this.feed == null) {
            return;
        }

        int feedCode = this.feed.getType();
        // This check runs before the switch, so a 200/201 feed with completion state 6 becomes 3
        // even if its first page is special or the feed is locked.
        if ((feedCode == 200 || feedCode == 201) &&
                ItemStatusText.getCompletionState(this.feed) == 6) {
            this.type = 3;
            return;
        }

        switch(feedCode) {
            case 200:
            case 201:
                // The checks run in order: special page, then locked, then first page type 60 (7),
                // then 20 (12), else 8. For example, a code 200 feed whose unlocked first page has
                // type 20 resolves to 12.
                Page firstPage = this.feed.getFirstPage();
                if (firstPage != null && firstPage.isSpecialPageType()) {
                    this.type = 5;
                    this.notified = true;
                    return;
                }

                if (ItemStatusText.isLocked(this.feed)) {
                    this.type = 28;
                    this.notified = true;
                    return;
                }

                if (isAwaitingReview(this.feed)) {
                    this.type = 7;
                    return;
                }

                if (isDraft(this.feed)) {
                    this.type = 12;
                    return;
                }

                this.type = 8;
                this.notified = true;
                return;
            case 100:
                // The result depends on a runtime feature flag, so the same feed can resolve
                // differently once the flag changes.
                if (FlagManager.getInstance().isEnabled(ChatFeature.ALT_CREATE_FEED)) {
                    this.type = 14;
                } else {
                    this.type = 3;
                }

                return;
            case 102:
                // Finished is tested before overdue, so a finished item gives 24 even when it is
                // also overdue.
                if (ItemStatusText.isFinished(this.feed)) {
                    this.type = 24;
                } else if (ItemStatusText.isOverdue(this.feed)) {
                    this.type = 0;
                } else {
                    this.type = 1;
                }

                return;
            case 230:
                this.type = 6;
                return;
            case 240:
                this.type = 26;
                return;
            case 260:
                if (this.feed.isCalriZo()) {
                    this.type = 15;
                    return;
                } else if (this.feed.isCalriZoReply()) {
                    this.type = 24;
                    return;
                } else {
                    this.type = 2;
                    return;
                }
            case 271:
            case 272:
                this.type = 18;
                return;
            case 300:
                this.type = 10;
                return;
            case 600:
                this.type = 11;
                return;
            case 601:
            case 602:
            case 603:
                this.type = 34;
                return;
            case 604:
                if (this.feed.getFirstEffectedUser() != null) {
                    this.type = 33;
                } else if (this.feed.getCreatedTime() == this.feed.getTodo().getCreatedTime()) {
                    this.type = 11;
                } else {
                    this.type = 34;
                }

                return;
            case 605:
                this.type = 25;
                return;
            case 606:
                if (this.feed.isTodoAttachmentDeleted()) {
                    this.type = 3;
                } else {
                    this.type = 25;
                }

                return;
            case 608:
            case 609:
            case 610:
                this.type = 34;
                return;
            case 700:
            case 702:
                this.type = 18;
                return;
            case 805:
                this.type = 3;
                return;
            case 1000:
            case 1010:
                this.type = 19;
                return;
            case 1100:
                this.type = 20;
                return;
            case 1110:
                this.type = 21;
                return;
            case 1200:
                SignatureFile sigFile = this.feed.getFeedSignatureFile();
                if (sigFile != null) {
                    // && binds tighter than ||. So status 20 gives 33 for a self-owned current
                    // user and 22 otherwise, status 30 gives 22 only with self-sign, and
                    // everything else, including a missing signature file, gives 35.
                    if (sigFile.getStatus2() == 20 && this.feed.getCurrentUser().isSelfOwned()) {
                        this.type = 33;
                    } else if (sigFile.getStatus2() == 20 || sigFile.getStatus2() == 30 && this.feed.isSelfSign()) {
                        this.type = 22;
                    } else {
                        this.type = 35;
                    }
                } else {
                    this.type = 35;
                }

                return;
            case 1201:
                this.type = 35;
                return;
            case 1204:
            case 1205:
                this.type = 35;
                return;
            case 1206:
                this.type = 24;
                return;
            case 1208:
            case 1209:
                this.type = 35;
                return;
            case 1210:
            case 1211:
                this.type = 23;
                return;
            case 1220:
                // A non-zero transaction status gives 33 to the board owner and 32 to others,
                // while status 0 gives 29. Both the transaction and the user board are read
                // without null checks.
                if (this.feed.getTransaction().getStatus() != 0) {
                    if (this.feed.getUserBoard().isOwner()) {
                        this.type = 33;
                    } else {
                        this.type = 32;
                    }
                } else {
                    this.type = 29;
                }

                return;
            case 1222:
            case 1223:
            case 1225:
            case 1227:
            case 1229:
            case 1232:
                this.type = 31;
                return;
            case 1231:
                this.type = 24;
                return;
            case 1302:
            case 1310:
            case 1320:
            case 1321:
            case 1331:
                this.type = 33;
                return;
            case 1502:
            case 1550:
            case 1551:
                this.type = 3;
                return;
            case 101:
            case 104:
            case 250:
            case 270:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 701:
            case 703:
            case 1121:
            case 1122:
            case 1202:
            case 1221:
                // The same set of codes splits only on whether the feed references another
                // sequence (31) or not (3).
                if (this.feed.getReferenceSequence() != 0) {
                    this.type = 31;
                } else {
                    this.type = 3;
                }

                return;
            default:
                // Unlisted codes get 30 or 9 only for meet feeds; any other unknown code keeps the
                // -1 set at the top.
                if (this.feed.isMeetFeed()) {
                    if (hasPendingSigner(this.feed)) {
                        this.type = 30;
                    } else {
                        this.type = 9;
                    }
                }

                return;
        }
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * Rebuilt only when no cached value exists, so while some post with media is present the first
     * built value is returned. When getExpiryFor gives null or a post without media, the cache is
     * dropped and null is returned.
     */
    public ui.Resource getCachedInfo() {
        Post pst = ItemStatusText.getExpiryFor(getFeed());
        if (pst != null && pst.hasMedia()) {
            if (this.cachedInfo == null) {
                this.cachedInfo = ui.Resource.accept(pst);
            }
        } else {
            this.cachedInfo = null;
        }

        return this.cachedInfo;
    }

    public boolean hasValidId() {
        ObjectRef fr = this.getFeed().getResource();
        // Reads through getFeed without a null check, so the wrapped feed must be non-null. An id
        // that is null or empty counts as invalid.
        return fr != null && !StringUtils2.isEmpty(fr.getId());
    }

    public boolean isPlainType() {
        return this.type == 1;
    }

    @Override
    public String toString() {
        return (new StringBuffer("DecoratedFeed{")).append("mFeed=").append(this.feed).append(", mType=").append(this.type).append('}').toString();
    }

    /**
     * Code 603 counts as invalid here, yet resolveType still maps it to 34.
     */
    public boolean isInvalid() {
        return this.feed == null || this.feed.getType() == 603;
    }

    public boolean isMuted() {
        return this.muted;
    }

    /**
     * A feed with no resource is reported as supported. A resource with an empty name yields no
     * extension and is reported as unsupported; otherwise the lowercased extension decides.
     */
    public boolean hasUnsupportedFormat() {
        boolean unsupportedFormat = false;
        Resource feedFile = this.feed.getResource();
        if (feedFile != null) {
            String fileExt = null;
            String fileName = feedFile.getFileBaseName();
            if (!TextUtils.isEmpty(fileName)) {
                fileExt = BinderInteractor.getFileExtension(fileName).toLowerCase();
            }

            if (fileExt == null || !BinderInteractor.isSupportedExtension(fileExt)) {
                unsupportedFormat = true;
            }
        }

        return unsupportedFormat;
    }

    /**
     * Requires notified to have been set by resolveType, and a non-null feed that is not a server
     * feed.
     */
    public boolean needsRetry() {
        return this.notified && this.hasActiveFeed();
    }

    public boolean isSharedFeed() {
        return this.feed != null && this.feed.isActorMyself();
    }

    public VCard getVcard() {
        return this.vcard;
    }

    public void setVcard(VCard v) {
        this.vcard = v;
    }

    public void setMuted(boolean m) {
        this.muted = m;
    }

    /**
     * Resolving the type here means getType is valid right after construction, and notified is
     * already set for the branches that set it.
     */
    public DecoratedFeed(BinderFeed feed) {
        this.feed = feed;
        this.resolveType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DecoratedFeed that = (DecoratedFeed)o;
            return this.feed == null ? that.feed == null : this.feed.equals(that.feed);
        } else {
            return false;
        }
    }

    public int getType() {
        return this.type;
    }

    /**
     * Stores the value only when type is 10; any other type forces false, so setting true on such
     * a wrapper has no effect.
     */
    public void setFlagged(boolean f) {
        if (this.type == 10) {
            this.flagged = f;
        } else {
            this.flagged = false;
        }
    }

    @Override
    public int hashCode() {
        return this.feed == null ? 0 : this.feed.hashCode();
    }

    public BinderFeed getFeed() {
        return this.feed;
    }

    public void setHidden(boolean h) {
        this.hidden = h;
    }

    /**
     * Returns 0 for a null feed, unlike resolveType, which leaves type at -1 in that case.
     */
    public int getFeedCode() {
        return this.feed == null ? 0 : this.feed.getType();
    }

    /** Whether the row shows its full list of names instead of the first few and "n more". */
    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
