/*
 * Parcelable snapshot of an area: its taxis, zone ids, free, occupied and total counts, and an
 * enabled flag. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Object defines an area information with its taxis and zone ids.
 */
public class AreaInfoType implements Parcelable {
	public List<TaxiInfoType> taxis = new ArrayList<>();
	public final List<Integer> zoneIds = new ArrayList<>();
	public int freeCount;
	public int occupiedCount;
	public int totalCount;
	public boolean enabled;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeTypedList(taxis);
		// Zone ids go out as a count followed by each id, so the reader knows how many ints to
		// take; an empty list writes only 0.
		parcel.writeInt(zoneIds.size());
		for (int id : zoneIds) {
			parcel.writeInt(id);
		}
		parcel.writeInt(freeCount);
		parcel.writeInt(occupiedCount);
		parcel.writeInt(totalCount);
		parcel.writeInt(enabled ? 1 : 0);
	}

	public static final Creator<AreaInfoType> CREATOR = new Creator<AreaInfoType>() {
		@Override
		public AreaInfoType createFromParcel(Parcel in) {
			return new AreaInfoType(in);
		}

		@Override
		public AreaInfoType[] newArray(int size) {
			return new AreaInfoType[size];
		}
	};

	/**
	 * zoneIds is final and starts empty, so the ids are appended to it rather than assigned.
	 */
	public AreaInfoType(Parcel in) {
		this.taxis = in.createTypedArrayList(TaxiInfoType.CREATOR);
		int zidCount = in.readInt();
		for (int i = 0; i < zidCount; ++i) {
			zoneIds.add(in.readInt());
		}
		this.freeCount = in.readInt();
		this.occupiedCount = in.readInt();
		this.totalCount = in.readInt();
		this.enabled = in.readInt() != 0;
	}

	public AreaInfoType() {};
}
