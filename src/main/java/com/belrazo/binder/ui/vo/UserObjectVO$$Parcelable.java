/*
 * Lets a UserObjectVO be passed as a Parcelable. Writing starts a new IdentityCollection and emits
 * an int identity, then itemId and objectId the first time the instance is met. Reading consumes
 * the same sequence, reusing an earlier instance when the identity is already known.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserObjectVO$$Parcelable implements Parcelable, ParcelWrapper<UserObjectVO> {

	public static final Parcelable.Creator<UserObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<UserObjectVO$$Parcelable>() {
		public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
			return new UserObjectVO$$Parcelable(UserObjectVO$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public UserObjectVO$$Parcelable[] newArray(int size) {
			return new UserObjectVO$$Parcelable[size];
		}

	};

	private UserObjectVO vo;

	public UserObjectVO$$Parcelable(UserObjectVO value) {
		vo = value;
	}

	public static UserObjectVO read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An identity seen before refers back to an instance already read from this parcel.
		if (context.containsKey(id)) {
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (UserObjectVO) context.get(id);
		}

		// Claims a slot first and fills it right away with the empty instance, so the loop check
		// above fails only for slots still awaiting their object.
		int key = context.reserve();

		UserObjectVO vo = new UserObjectVO();

		context.put(key, vo);

		vo.setItemId(parcel.readString());

		vo.setObjectId(parcel.readString());

		context.put(id, vo);

		return vo;
	}

	public static void write(UserObjectVO vo, Parcel parcel, int flags,
			IdentityCollection context) {
		int id = context.getKey(vo);

		// getKey gives -1 for an instance not yet in this context.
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

	public UserObjectVO getParcel() {
		return vo;
	}

	/**
	 * Zero tells Android the parcel holds no special contents such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

}
