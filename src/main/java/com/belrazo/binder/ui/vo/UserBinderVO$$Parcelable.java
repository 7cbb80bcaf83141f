/*
 * Moves a UserBinderVO through an Android Parcel. CREATOR and writeToParcel each open a fresh
 * IdentityCollection and pass it to the static read and write. These encode the object as an int
 * identity, followed by itemId and then objectId the first time the instance appears; read must
 * take these values in that same order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserBinderVO$$Parcelable implements Parcelable, ParcelWrapper<UserBinderVO> {

	public static final Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR = new Parcelable.Creator<UserBinderVO$$Parcelable>() {
		public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
			return new UserBinderVO$$Parcelable(UserBinderVO$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public UserBinderVO$$Parcelable[] newArray(int size) {
			return new UserBinderVO$$Parcelable[size];
		}

	};

	private UserBinderVO vo;

	public UserBinderVO$$Parcelable(UserBinderVO value) {
		vo = value;
	}

	public static UserBinderVO read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An identity seen before refers back to an instance already read from this parcel.
		if (context.containsKey(id)) {
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (UserBinderVO) context.get(id);
		}

		// The new instance fills the reserved key before any string is read, so a back-reference
		// to that key gets this object instead of tripping the loop check.
		int key = context.reserve();

		UserBinderVO vo = new UserBinderVO();

		context.put(key, vo);

		vo.setItemId(parcel.readString());

		vo.setObjectId(parcel.readString());

		context.put(id, vo);

		return vo;
	}

	public static void write(UserBinderVO vo, Parcel parcel, int flags,
			IdentityCollection context) {
		int id = context.getKey(vo);

		// Example: writing one instance twice with the same context emits int, itemId, objectId
		// the first time and just the int the second.
		if (id != -1) {
			parcel.writeInt(id);
		} else {
			parcel.writeInt(context.put(vo));

			parcel.writeString(vo.getItemId());

			parcel.writeString(vo.getObjectId());
		}
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public UserBinderVO getParcel() {
		return vo;
	}

	public int describeContents() {
		return 0;
	}

}
