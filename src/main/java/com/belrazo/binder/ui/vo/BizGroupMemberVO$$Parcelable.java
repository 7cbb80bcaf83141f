/*
 * Carries a BizGroupMemberVO through an Android Parcel. The first write of an instance puts an int
 * identity from the IdentityCollection, then item id, then object id; a repeat in the same pass
 * puts only the identity. read follows that layout, returning the earlier object for a known
 * identity. Each top-level write or create starts with an empty collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BizGroupMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupMemberVO>
{

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO memberVO)
    {
        bizGroupMemberVO = memberVO;
    }

    public static BizGroupMemberVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BizGroupMemberVO)identityMap.get(identity);
        } else
        {
            // The object gets a reserved slot before its fields are read and is bound to the
            // parcel's identity only after both strings are set.
            int reservation = identityMap.reserve();
            BizGroupMemberVO memberVO = new BizGroupMemberVO();
            identityMap.put(reservation, memberVO);
            // Item id is read before object id, exactly as write puts them.
            memberVO.setItemId(parcel.readString());
            memberVO.setObjectId(parcel.readString());
            identityMap.put(identity, memberVO);
            return memberVO;
        }
    }

    public static void write(BizGroupMemberVO memberVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(memberVO);
        // -1 means the full record must follow.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // The key from put is written first so the reader can recognise this instance again.
            parcel.writeInt(identityMap.put(memberVO));
            parcel.writeString(memberVO.getItemId());
            parcel.writeString(memberVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        // No file descriptors, so zero.
        return 0;
    }

    @Override
    public BizGroupMemberVO getParcel()
    {
        return bizGroupMemberVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Identities are not shared between separate calls.
        write(bizGroupMemberVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BizGroupMemberVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BizGroupMemberVO$$Parcelable>() {

        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BizGroupMemberVO$$Parcelable(BizGroupMemberVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int size)
        {
            return new BizGroupMemberVO$$Parcelable[size];
        }

    }
;
    private BizGroupMemberVO bizGroupMemberVO;

}
