package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderSigneeVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderSigneeVO>
{

    public BinderSigneeVO$$Parcelable(BinderSigneeVO signeeVO)
    {
        binderSigneeVO = signeeVO;
    }

    public static BinderSigneeVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BinderSigneeVO)identityMap.get(identity);
        } else
        {
            // The reservation holds a slot for the object while its fields are filled; only
            // afterwards is it stored under the identity taken from the parcel.
            int reservation = identityMap.reserve();
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            identityMap.put(reservation, signeeVO);
            // The read order has to follow write: item id, then object id.
            signeeVO.setItemId(parcel.readString());
            signeeVO.setObjectId(parcel.readString());
            identityMap.put(identity, signeeVO);
            return signeeVO;
        }
    }

    public static void write(BinderSigneeVO signeeVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(signeeVO);
        // getKey gives -1 for an instance not yet written in this pass.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // The key returned by put is what makes a later repeat of the same instance a single
            // int.
            parcel.writeInt(identityMap.put(signeeVO));
            parcel.writeString(signeeVO.getItemId());
            parcel.writeString(signeeVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are included, so zero is returned.
        return 0;
    }

    @Override
    public BinderSigneeVO getParcel()
    {
        return binderSigneeVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // A fresh collection per call keeps identities from leaking between separate parcels.
        write(binderSigneeVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BinderSigneeVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BinderSigneeVO$$Parcelable>() {

        @Override
        public BinderSigneeVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reads with its own empty collection, mirroring writeToParcel.
            return new BinderSigneeVO$$Parcelable(BinderSigneeVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderSigneeVO$$Parcelable[] newArray(int size)
        {
            return new BinderSigneeVO$$Parcelable[size];
        }

    }
;
    private BinderSigneeVO binderSigneeVO;

}
