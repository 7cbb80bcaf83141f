/*
 * Moves a BinderWorkflowVO through an Android Parcel as an int identity and, the first time that
 * identity appears, its item id and object id strings. write and read share an IdentityCollection
 * so a repeated instance is stored once and comes back as the same object. writeToParcel and
 * createFromParcel each start from an empty collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderWorkflowVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderWorkflowVO>
{

    public BinderWorkflowVO$$Parcelable(BinderWorkflowVO workflowVO)
    {
        binderWorkflowVO = workflowVO;
    }

    public static BinderWorkflowVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BinderWorkflowVO)identityMap.get(identity);
        } else
        {
            // Reserving first lets a nested read of an identity still being built be caught by the
            // isReserved check rather than loop.
            int reservation = identityMap.reserve();
            BinderWorkflowVO workflowVO = new BinderWorkflowVO();
            identityMap.put(reservation, workflowVO);
            // Order is item id then object id, the same as write.
            workflowVO.setItemId(parcel.readString());
            workflowVO.setObjectId(parcel.readString());
            identityMap.put(identity, workflowVO);
            return workflowVO;
        }
    }

    public static void write(BinderWorkflowVO workflowVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(workflowVO);
        // A key other than -1 means this instance was already written in the current pass.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // put assigns the key that the reader will use for any repeat.
            parcel.writeInt(identityMap.put(workflowVO));
            parcel.writeString(workflowVO.getItemId());
            parcel.writeString(workflowVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public BinderWorkflowVO getParcel()
    {
        return binderWorkflowVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Identities are scoped to this one call through the new collection.
        write(binderWorkflowVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BinderWorkflowVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BinderWorkflowVO$$Parcelable>() {

        @Override
        public BinderWorkflowVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reads with a fresh collection, matching writeToParcel.
            return new BinderWorkflowVO$$Parcelable(BinderWorkflowVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderWorkflowVO$$Parcelable[] newArray(int size)
        {
            return new BinderWorkflowVO$$Parcelable[size];
        }

    }
;
    private BinderWorkflowVO binderWorkflowVO;

}
