/*
 * Converts a UserRelationVO to and from an Android Parcel. The static read and write share an
 * IdentityCollection, so repeated references within one call are written once and later restored
 * as the same object. The wrapper methods each create a new collection, and every record is an int
 * identity, optionally followed by itemId and objectId.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserRelationVO$$Parcelable implements Parcelable, ParcelWrapper<UserRelationVO> {

	public static final Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR = new Parcelable.Creator<UserRelationVO$$Parcelable>() {
		public UserRelationVO$$Parcelable createFromParcel(Parcel parcel) {
			return new UserRelationVO$$Parcelable(UserRelationVO$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public UserRelationVO$$Parcelable[] newArray(int size) {
			return new UserRelationVO$$Parcelable[size];
		}

	};

	private UserRelationVO vo;

	public UserRelationVO$$Parcelable(UserRelationVO value) {
		vo = value;
	}

	public static UserRelationVO read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An identity seen before refers back to an instance already read from this parcel.
		if (context.containsKey(id)) {
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (UserRelationVO) context.get(id);
		}

		int key = context.reserve();

		UserRelationVO vo = new UserRelationVO();

		context.put(key, vo);

		// Both strings go through setters after the object is registered, so a null from getItemId
		// or getObjectId comes back as null.
		vo.setItemId(parcel.readString());

		vo.setObjectId(parcel.readString());

		context.put(id, vo);

		return vo;

	}

	public static void write(UserRelationVO vo, Parcel parcel, int flags,
			IdentityCollection context) {
		int id = context.getKey(vo);

		if (id != -1) {
			parcel.writeInt(id);
		} else {
			// put assigns the identity read later looks up, and it precedes the strings so read
			// can decide from it alone.
			parcel.writeInt(context.put(vo));

			parcel.writeString(vo.getItemId());

			parcel.writeString(vo.getObjectId());
		}

	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public UserRelationVO getParcel() {
		return vo;
	}

	public int describeContents() {
		return 0;
	}

}
