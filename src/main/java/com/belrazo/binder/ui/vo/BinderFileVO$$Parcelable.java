/*
 * Moves a BinderFileVO through a Parcel as an identity number, item id, object id, and the
 * sign-file flag as an int. write puts out the fields only for an instance its IdentityCollection
 * has not yet keyed. read makes a new instance only for an identity it has not yet mapped. A new
 * IdentityCollection is started for each createFromParcel and writeToParcel.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFileVO> {

	public static final Parcelable.Creator<BinderFileVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFileVO$$Parcelable>() {
		public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
			return new BinderFileVO$$Parcelable(BinderFileVO$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public BinderFileVO$$Parcelable[] newArray(int size) {
			return new BinderFileVO$$Parcelable[size];
		}

	};

	private BinderFileVO vo;

	public BinderFileVO$$Parcelable(BinderFileVO value) {
		vo = value;
	}

	public static BinderFileVO read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An identity seen before refers back to an instance already read from this parcel.
		if (context.containsKey(id)) {
			// An identity that is only reserved points at an instance still being built, and
			// reading stops with an exception.
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (BinderFileVO) context.get(id);
		}

		int key = context.reserve();

		BinderFileVO vo = new BinderFileVO();

		context.put(key, vo);

		// Read order must match write: itemId, objectId, then signFile.
		vo.setItemId(parcel.readString());

		vo.setObjectId(parcel.readString());

		// Only 1 reads as true; write sends 1 for true and 0 for false.
		vo.setSignFile(parcel.readInt() == 1);

		context.put(id, vo);

		return vo;
	}

	public static void write(BinderFileVO vo, Parcel parcel, int flags,
			IdentityCollection context) {
		int id = context.getKey(vo);

		// A known instance writes just its identity, with no fields after it.
		if (id != -1) {
			parcel.writeInt(id);
		} else {
			parcel.writeInt(context.put(vo));

			parcel.writeString(vo.getItemId());

			parcel.writeString(vo.getObjectId());

			parcel.writeInt(vo.isSignFile() ? 1 : 0);
		}
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public BinderFileVO getParcel() {
		return vo;
	}

	public int describeContents() {
		return 0;
	}

}
