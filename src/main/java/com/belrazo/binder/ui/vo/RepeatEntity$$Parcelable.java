/*
 * Moves a RepeatEntity through an Android Parcel, using Parceler's IdentityCollection so an
 * instance met again within one write is sent as its id alone and read back as the same object.
 * read must take the fields in write's order: id, freqType, interval, day count and days, endType,
 * endDate.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<RepeatEntity> {

	public static final Parcelable.Creator<RepeatEntity$$Parcelable> CREATOR = new Parcelable.Creator<RepeatEntity$$Parcelable>() {
		public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
			return new RepeatEntity$$Parcelable(RepeatEntity$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public RepeatEntity$$Parcelable[] newArray(int size) {
			return new RepeatEntity$$Parcelable[size];
		}

	};

	private RepeatEntity entity;

	public RepeatEntity$$Parcelable(RepeatEntity value) {
		entity = value;
	}

	public static RepeatEntity read(Parcel parcel, IdentityCollection context) {
		int id = parcel.readInt();

		// An id already in the context is a back-reference; if it is still reserved, that instance
		// is unfinished, so the read stops as a loop.
		if (context.containsKey(id)) {
			if (context.isReserved(id)) {
				throw new ParcelerRuntimeException(
						"An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}

			return (RepeatEntity) context.get(id);
		}

		int key = context.reserve();

		RepeatEntity entity = new RepeatEntity();

		context.put(key, entity);

		entity.setFreqType(parcel.readInt());

		entity.setInterval(parcel.readInt());

		int size = parcel.readInt();
		List<String> days = null;
		// A count of -1 marks a null list: write puts -1 for null and 0 for an empty list, so the
		// two come back distinct.
		if (size >= 0) {
			days = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				days.add(parcel.readString());
			}
		}
		entity.setSelectDays(days);

		entity.setEndType(parcel.readInt());

		// endDate travels as a Serializable, so a null date is read back as null.
		entity.setEndDate((Date) parcel.readSerializable());

		// Keying the finished instance by the stream id is what a later back-reference in this
		// context resolves to.
		context.put(id, entity);

		return entity;
	}

	public static void write(RepeatEntity entity, Parcel parcel, int flags,
			IdentityCollection context) {
		int id = context.getKey(entity);

		if (id != -1) {
			parcel.writeInt(id);
		} else {
			parcel.writeInt(context.put(entity));

			parcel.writeInt(entity.getFreqType());

			parcel.writeInt(entity.getInterval());

			List<String> days = entity.getSelectDays();
			parcel.writeInt(days == null ? -1 : days.size());
			if (days != null) {
				for (String day : days) {
					parcel.writeString(day);
				}
			}

			parcel.writeInt(entity.getEndType());

			parcel.writeSerializable(entity.getEndDate());
		}
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(entity, parcel, flags, new IdentityCollection());
	}

	public RepeatEntity getParcel() {
		return entity;
	}

	public int describeContents() {
		return 0;
	}

}
