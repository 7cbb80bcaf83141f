package signature;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.ActorNames;

/**
 * Checks on signees, e-sign element types and signer lookups shared by the e-sign screens.
 */
public final class SignatureHelper {

    private SignatureHelper() {
    }

    /*
     * Element types of e-sign fields: 60 radio, 70 text field, 90 template text, 100 signed
     * element, 110 text, 120 combo.
     */
    public static boolean isSignatureType(int elementType) {
        switch (elementType) {
            case 60:
            case 70:
            case 90:
            case 100:
            case 110:
            case 120:
                return true;
            default:
                return false;
        }
    }

    /** An element's svg tag type uses the same codes as its element type. */
    public static boolean isSignatureTag(int svgTagType) {
        return isSignatureType(svgTagType);
    }

    /** Form fields (radio, text field, combo) keep the size they were placed with. */
    public static boolean isFixedSizeType(int elementType) {
        return elementType == 60 || elementType == 70 || elementType == 120;
    }

    public static boolean isValid(Signature signee) {
        return signee != null && signee.getActor() != null;
    }

    /** A signee whose actor is not assigned yet (an open role). */
    public static boolean isUnknownSignee(Signature signee) {
        return signee != null && signee.getActor() == null;
    }

    public static boolean isMySignature(Signature signee) {
        if (!isValid(signee)) {
            return false;
        }
        return signee.getActor().isMyself();
    }

    public static boolean isCurrentUser(Signature signee) {
        return isMySignature(signee);
    }

    public static boolean isCurrentSignee(Signature signee) {
        return isMySignature(signee);
    }

    /** The signee is the current user and has not submitted yet. */
    public static boolean isMyTurn(Signature signee) {
        return isMySignature(signee) && !signee.isSubmitted();
    }

    public static boolean isUsersTurn(Signature signee) {
        return isMyTurn(signee);
    }

    public static boolean canCurrentUserSign(Signature signee) {
        return isMyTurn(signee);
    }

    public static boolean isSignable(Signature signee) {
        return isMyTurn(signee);
    }

    /** A signee with no elements to fill only agrees to the file. */
    public static boolean isAgreement(Signature signee) {
        return signee != null && signee.getElementsCount() == 0;
    }

    /** Some elements are signed but the signee has not submitted. */
    public static boolean isInProgress(Signature signee) {
        return signee != null && !signee.isSubmitted() && signee.getSignedCount() > 0;
    }

    /** Title of the signature file a feed is about, "" when it has none. */
    public static String getSignatureLabel(BinderFeed feed) {
        SignatureFile file = feed == null ? null : feed.getFeedSignatureFile();
        if (file == null) {
            return "";
        }
        String name = file.getDisplayName();
        return name == null ? "" : name;
    }

    /** Name of the feed's actor, who signed the file. */
    public static String getFeedDisplayName(BinderFeed feed) {
        return ActorNames.getActorNameFromFeed(feed);
    }

    /**
     * The binder's member for the user (by user id, else group id), or the user itself when the
     * binder does not hold one.
     */
    public static User2 resolveUser(String binderId, User2 user) {
        if (user == null || user instanceof BoardUser || TextUtils.isEmpty(binderId)) {
            return user;
        }
        String uid = user.getUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = user.getGroupId();
        }
        if (TextUtils.isEmpty(uid)) {
            return user;
        }
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(binderId);
        BoardUser member = binder.queryBoardUser(uid);
        return member == null ? user : member;
    }

    public static User2 resolveActor(String binderId, User2 actor) {
        return resolveUser(binderId, actor);
    }

    public static User2 resolveContact(String binderId, User2 contact) {
        return resolveUser(binderId, contact);
    }

    public static User2 resolveSigner(String binderId, User2 signer) {
        return resolveUser(binderId, signer);
    }
}
