/*
 * Wraps a BinderTransactionVO so it can be put into and taken out of an Android Parcel. A first
 * occurrence is written as an int identity from the IdentityCollection, followed by item id and
 * object id. A later occurrence of the same instance in the same pass is only the identity. read
 * follows that layout and returns the earlier object when the identity is already known.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderTransactionVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderTransactionVO>
{

    public BinderTransactionVO$$Parcelable(BinderTransactionVO transactionVO)
    {
        binderTransactionVO = transactionVO;
    }

    public static BinderTransactionVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BinderTransactionVO)identityMap.get(identity);
        } else
        {
            // The object is stored under a reserved slot before its fields are read; the identity
            // from the parcel is bound to it only at the end.
            int reservation = identityMap.reserve();
            BinderTransactionVO transactionVO = new BinderTransactionVO();
            identityMap.put(reservation, transactionVO);
            // Strings are read as item id then object id; this must stay in step with write.
            transactionVO.setItemId(parcel.readString());
            transactionVO.setObjectId(parcel.readString());
            identityMap.put(identity, transactionVO);
            return transactionVO;
        }
    }

    public static void write(BinderTransactionVO transactionVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(transactionVO);
        // -1 marks an instance this collection has not seen.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // The new key from put goes first so that read can tell a new record from a repeat.
            parcel.writeInt(identityMap.put(transactionVO));
            parcel.writeString(transactionVO.getItemId());
            parcel.writeString(transactionVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public BinderTransactionVO getParcel()
    {
        return binderTransactionVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Starts a new collection, so sharing of identities stays within this single write.
        write(binderTransactionVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BinderTransactionVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BinderTransactionVO$$Parcelable>() {

        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderTransactionVO$$Parcelable(BinderTransactionVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int size)
        {
            return new BinderTransactionVO$$Parcelable[size];
        }

    }
;
    private BinderTransactionVO binderTransactionVO;

}
