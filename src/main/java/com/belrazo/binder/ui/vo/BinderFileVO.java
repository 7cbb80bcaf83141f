/*
 * Carries a file's object id and item id plus whether it is a signature file, which tells the
 * receiver whether to rebuild it with toSignatureFile or toBinderFile.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.SignatureFile;

import org.parceler.Parcel;

@Parcel
public class BinderFileVO extends EntityVO {
    public static final String NAME = "BinderFileVO";

    /**
     * False unless copyFrom saw a SignatureFile or setSignFile was called; the inherited
     * constructors leave it false.
     */
    boolean signFile;

    /**
     * A SignatureFile is remembered as a sign file, so that the receiver rebuilds it with
     * toSignatureFile rather than toBinderFile.
     */
    public void copyFrom(Document2 o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
        signFile = o instanceof SignatureFile;
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    /**
     * Returns a plain Document2 even when signFile is true, holding only the two ids.
     */
    public Document2 toBinderFile() {
        Document2 o = new Document2();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile o = new SignatureFile();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }
}
