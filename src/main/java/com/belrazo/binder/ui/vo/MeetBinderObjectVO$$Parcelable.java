/*
 * Carries a MeetBinderObjectVO through an Android Parcel by its item id and object id. write
 * records each instance in an IdentityCollection and writes its key, then the two strings only the
 * first time that instance appears. read mirrors this and returns the instance already built when
 * a key recurs. CREATOR and writeToParcel each start a fresh collection, so identities are shared
 * only within one parcel pass.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MeetBinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<MeetBinderObjectVO> {

	public static final Parcelable.Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<MeetBinderObjectVO$$Parcelable>() {
		public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
			return new MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public MeetBinderObjectVO$$Parcelable[] newArray(int size) {
			return new MeetBinderObjectVO$$Parcelable[size];
		}

	};

	private MeetBinderObjectVO vo;

	public MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO value) {
		vo = value;
	}

	public static MeetBinderObjectVO read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An identity seen before refers back to an instance already read from this parcel.
		if (context.containsKey(id)) {
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (MeetBinderObjectVO) context.get(id);
		}

		// Reserving before building means a key that comes back while its instance is still
		// unfinished is caught above as a loop.
		int key = context.reserve();

		MeetBinderObjectVO vo = new MeetBinderObjectVO();

		context.put(key, vo);

		// The strings must be read in write's order: item id, then object id.
		vo.setItemId(parcel.readString());

		vo.setObjectId(parcel.readString());

		context.put(id, vo);

		return vo;
	}

	public static void write(MeetBinderObjectVO vo, Parcel parcel, int flags,
			IdentityCollection context) {
		// The key is -1 for an instance not yet written in this pass; a second write of the same
		// instance emits only its key.
		int id = context.getKey(vo);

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

	public MeetBinderObjectVO getParcel() {
		return vo;
	}

	public int describeContents() {
		return 0;
	}

}
