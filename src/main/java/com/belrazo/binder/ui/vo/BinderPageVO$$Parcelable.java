/*
 * Lets a BinderPageVO travel in an Android Parcel as an int identity followed by its item id and
 * object id strings. The write and read methods must agree on that layout: a first occurrence is a
 * key plus two strings, and a repeat is the key alone. Each top-level call starts with an empty
 * IdentityCollection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderPageVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderPageVO>
{

    public BinderPageVO$$Parcelable(BinderPageVO pageVO)
    {
        binderPageVO = pageVO;
    }

    public static BinderPageVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BinderPageVO)identityMap.get(identity);
        } else
        {
            // The new object is registered under a reserved slot before its strings are read, and
            // under the parcel's identity only once both are set.
            int reservation = identityMap.reserve();
            BinderPageVO pageVO = new BinderPageVO();
            identityMap.put(reservation, pageVO);
            // Item id comes first and object id second, matching write; changing the order on one
            // side alone swaps the two values.
            pageVO.setItemId(parcel.readString());
            pageVO.setObjectId(parcel.readString());
            identityMap.put(identity, pageVO);
            return pageVO;
        }
    }

    public static void write(BinderPageVO pageVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(pageVO);
        // -1 means this collection has not met the instance yet, so the full record follows.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // put registers the instance and returns the key that read later uses to spot repeats.
            parcel.writeInt(identityMap.put(pageVO));
            parcel.writeString(pageVO.getItemId());
            parcel.writeString(pageVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        // Zero declares that no file descriptors are carried.
        return 0;
    }

    @Override
    public BinderPageVO getParcel()
    {
        return binderPageVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Because the collection is new here, identities are shared only within this one write.
        write(binderPageVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BinderPageVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BinderPageVO$$Parcelable>() {

        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BinderPageVO$$Parcelable(BinderPageVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size)
        {
            return new BinderPageVO$$Parcelable[size];
        }

    }
;
    private BinderPageVO binderPageVO;

}
