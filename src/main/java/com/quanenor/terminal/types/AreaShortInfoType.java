/*
 * Parcelable short summary of an area: taxis, zone ids, free, occupied and total counts, plus a
 * queue size and limit that both default to 0. The read constructor must mirror the order used by
 * writeToParcel, with zone ids stored as a count followed by each id.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Object defines a short area information with its taxis and zone ids.
 */
public class AreaShortInfoType implements Parcelable {
	public List<TaxiShortInfoType> taxis = new ArrayList<>();
	public final List<Integer> zoneIds = new ArrayList<>();
	public int freeCount;
	public int occupiedCount;
	public int totalCount;
	public int queueCount = 0;
	public int queueLimit = 0;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Taxis are read back through TaxiShortInfoType.CREATOR, so the list's element type must
		// match that creator.
		parcel.writeTypedList(taxis);
		parcel.writeInt(zoneIds.size());
		for (int id : zoneIds) {
			parcel.writeInt(id);
		}
		parcel.writeInt(freeCount);
		parcel.writeInt(occupiedCount);
		parcel.writeInt(totalCount);
		parcel.writeInt(queueCount);
		parcel.writeInt(queueLimit);
	}

	public static final Creator<AreaShortInfoType> CREATOR = new Creator<AreaShortInfoType>() {
		@Override
		public AreaShortInfoType createFromParcel(Parcel in) {
			return new AreaShortInfoType(in);
		}

		@Override
		public AreaShortInfoType[] newArray(int size) {
			return new AreaShortInfoType[size];
		}
	};

	/**
	 * Reading into the final zoneIds appends to its initially empty list; a count of 0 leaves the
	 * list empty.
	 */
	public AreaShortInfoType(Parcel in) {
		this.taxis = in.createTypedArrayList(TaxiShortInfoType.CREATOR);
		int zidCount = in.readInt();
		for (int i = 0; i < zidCount; ++i) {
			zoneIds.add(in.readInt());
		}
		this.freeCount = in.readInt();
		this.occupiedCount = in.readInt();
		this.totalCount = in.readInt();
		this.queueCount = in.readInt();
		this.queueLimit = in.readInt();
	}

	public AreaShortInfoType() {};
}
