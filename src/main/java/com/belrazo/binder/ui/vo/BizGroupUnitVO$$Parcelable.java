/*
 * Puts a BizGroupUnitVO into an Android Parcel and reads it back. A first occurrence is an int
 * identity followed by item id and object id strings; a repeat within the same IdentityCollection
 * is the identity only. read mirrors this and returns the already built object for a known
 * identity. writeToParcel and createFromParcel each use a new collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BizGroupUnitVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupUnitVO>
{

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO unitVO)
    {
        bizGroupUnitVO = unitVO;
    }

    public static BizGroupUnitVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BizGroupUnitVO)identityMap.get(identity);
        } else
        {
            // Registering under a reservation before the reads lets a nested read of the same
            // identity be caught as a loop.
            int reservation = identityMap.reserve();
            BizGroupUnitVO unitVO = new BizGroupUnitVO();
            identityMap.put(reservation, unitVO);
            // Must match write: item id first, object id second.
            unitVO.setItemId(parcel.readString());
            unitVO.setObjectId(parcel.readString());
            identityMap.put(identity, unitVO);
            return unitVO;
        }
    }

    public static void write(BizGroupUnitVO unitVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(unitVO);
        // -1 tells that the instance is new to this pass.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // put gives the key written ahead of the two strings.
            parcel.writeInt(identityMap.put(unitVO));
            parcel.writeString(unitVO.getItemId());
            parcel.writeString(unitVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public BizGroupUnitVO getParcel()
    {
        return bizGroupUnitVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Each call gets its own collection, so identities stay within it.
        write(bizGroupUnitVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BizGroupUnitVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BizGroupUnitVO$$Parcelable>() {

        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reads with an empty collection, as writeToParcel writes with one.
            return new BizGroupUnitVO$$Parcelable(BizGroupUnitVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int size)
        {
            return new BizGroupUnitVO$$Parcelable[size];
        }

    }
;
    private BizGroupUnitVO bizGroupUnitVO;

}
