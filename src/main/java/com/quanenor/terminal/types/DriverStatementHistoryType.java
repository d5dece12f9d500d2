/*
 * Parcelable history record of a driver statement with its name, number, hash, creation time and
 * value, plus a text form that lists every field.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * History entry of a driver's statement.
 */
public class DriverStatementHistoryType implements Parcelable {
	public String name;
	public String number;
	public String hash;
	public Date created = new Date();
	public double value = 0;


	public DriverStatementHistoryType() {}

	@Override
	public String toString() {
		return "DriverStatementHistoryType{" +
				"name='" + name + '\'' +
				", number='" + number + '\'' +
				", hash='" + hash + '\'' +
				", created=" + created +
				", value=" + value +
				'}';
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// created is written first as epoch milliseconds, so it must be non-null; the reader
		// rebuilds a Date from it.
		dest.writeLong(this.created.getTime());
		dest.writeString(this.name);
		dest.writeString(this.number);
		dest.writeString(this.hash);
		dest.writeDouble(this.value);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; changing one side without the
	 * other misreads every later field.
	 */
	protected DriverStatementHistoryType(Parcel in) {
		this.created = new Date(in.readLong());
		this.name = in.readString();
		this.number = in.readString();
		this.hash = in.readString();
		this.value = in.readDouble();
	}

	public static final Parcelable.Creator<DriverStatementHistoryType> CREATOR = new Parcelable.Creator<DriverStatementHistoryType>() {
		@Override
		public DriverStatementHistoryType createFromParcel(Parcel source) {
			return new DriverStatementHistoryType(source);
		}

		@Override
		public DriverStatementHistoryType[] newArray(int size) {
			return new DriverStatementHistoryType[size];
		}
	};
}
