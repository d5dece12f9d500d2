/*
 * Parcelable record of an issued bill: creation time, customer phone number and customerNip, bill
 * number, route addresses, hash, price and a collective-invoice flag. The Parcel constructor reads
 * fields in the exact order writeToParcel writes them, so both must change together.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * History entry of a bill.
 */
public class BillHistoryType implements Parcelable {

	public Date created = new Date();
	public String customerPhoneNumber;
	public String customerNip;
	public String billNumber;
	public String addressFrom;
    public String addressTo;
	public String hash;
	public double price = 0;
	public boolean partOfCollectiveInvoice = false;

	public BillHistoryType() {}

	@Override
	public String toString() {
		// The text form leaves out the created time.
		return "BillHistoryType{" +
				"customerPhoneNumber='" + customerPhoneNumber + '\'' +
				", customerNip='" + customerNip + '\'' +
				", billNumber='" + billNumber + '\'' +
				", addressFrom='" + addressFrom + '\'' +
				", addressTo='" + addressTo + '\'' +
				", hash='" + hash + '\'' +
				", price=" + price +
				", partOfCollectiveInvoice=" + partOfCollectiveInvoice +
				'}';
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// created goes out first as epoch milliseconds and must not be null at this point; the
		// reader rebuilds it with new Date.
		dest.writeLong(this.created.getTime());
		dest.writeString(this.customerPhoneNumber);
		dest.writeString(this.customerNip);
		dest.writeString(this.billNumber);
		dest.writeString(this.addressFrom);
		dest.writeString(this.addressTo);
		dest.writeString(this.hash);
		dest.writeDouble(this.price);
		// The boolean travels as a single byte, 1 for true and 0 for false, and any nonzero byte
		// reads back as true.
		dest.writeByte((byte) (this.partOfCollectiveInvoice ? 1 : 0));
	}

	protected BillHistoryType(Parcel in) {
		this.created = new Date(in.readLong());
		this.customerPhoneNumber = in.readString();
		this.customerNip = in.readString();
		this.billNumber = in.readString();
		this.addressFrom = in.readString();
		this.addressTo = in.readString();
		this.hash = in.readString();
		this.price = in.readDouble();
		this.partOfCollectiveInvoice = in.readByte() != 0;
	}

	public static final Parcelable.Creator<BillHistoryType> CREATOR = new Parcelable.Creator<BillHistoryType>() {
		@Override
		public BillHistoryType createFromParcel(Parcel source) {
			return new BillHistoryType(source);
		}

		@Override
		public BillHistoryType[] newArray(int size) {
			return new BillHistoryType[size];
		}
	};
}
