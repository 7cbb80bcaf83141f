/*
 * Serialises a BinderTodoVO into a Parcel and rebuilds it. For each instance the parcel holds an
 * int identity, and on the first occurrence also the item id and object id strings, in that order.
 * The IdentityCollection passed between read and write calls lets a repeated instance be stored
 * once. Each top-level write or create begins with an empty collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderTodoVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderTodoVO>
{

    public BinderTodoVO$$Parcelable(BinderTodoVO todoVO)
    {
        binderTodoVO = todoVO;
    }

    public static BinderTodoVO read(Parcel parcel, IdentityCollection identityMap)
    {
        int identity = parcel.readInt();
        // a known identity is either a finished instance or one still being built
        if(identityMap.containsKey(identity))
        {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BinderTodoVO)identityMap.get(identity);
        } else
        {
            // Reserving a slot before filling the object lets a nested read of the same identity
            // be detected as a loop instead of recursing.
            int reservation = identityMap.reserve();
            BinderTodoVO todoVO = new BinderTodoVO();
            identityMap.put(reservation, todoVO);
            // Same order as write: item id, then object id.
            todoVO.setItemId(parcel.readString());
            todoVO.setObjectId(parcel.readString());
            identityMap.put(identity, todoVO);
            return todoVO;
        }
    }

    public static void write(BinderTodoVO todoVO, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // an instance already written is referenced by its identity only
        int identity = identityMap.getKey(todoVO);
        // Any key other than -1 means the instance was written earlier in this pass.
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            // put returns the key for this instance, written ahead of its strings.
            parcel.writeInt(identityMap.put(todoVO));
            parcel.writeString(todoVO.getItemId());
            parcel.writeString(todoVO.getObjectId());
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public BinderTodoVO getParcel()
    {
        return binderTodoVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Identities are not carried across calls, since each gets a new collection.
        write(binderTodoVO, parcel, flags, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<BinderTodoVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BinderTodoVO$$Parcelable>() {

        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Uses an empty collection, like writeToParcel.
            return new BinderTodoVO$$Parcelable(BinderTodoVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size)
        {
            return new BinderTodoVO$$Parcelable[size];
        }

    }
;
    private BinderTodoVO binderTodoVO;

}
