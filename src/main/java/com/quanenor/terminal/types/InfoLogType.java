/*
 * Parcelable info log entry holding a type code that defaults to 1, text, an optional text
 * message, an order id, an amount, a balance and a creation timestamp.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Object defines an info log entry.
 */
public class InfoLogType implements Parcelable {

	public int type = 1;
	public String text = "";
	public TextMessageType message;
	public OrderIDType orderId = new OrderIDType();
	public final Date timestamp = new Date();
	public double amount = 0;
	public double balance = 0;

	public InfoLogType() {};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.type);
		out.writeString(this.text);
		// Nested parcelables are written with their class names and read back using their own
		// class loaders.
		out.writeParcelable(this.message, flags);
		out.writeParcelable(this.orderId, flags);
		out.writeDouble(this.amount);
		out.writeDouble(this.balance);
		out.writeLong(this.timestamp.getTime());
	}

	public InfoLogType(Parcel in) {
		this.type = in.readInt();
		this.text = in.readString();
		this.message = in.readParcelable(TextMessageType.class.getClassLoader());
		this.orderId = in.readParcelable(OrderIDType.class.getClassLoader());
		this.amount = in.readDouble();
		this.balance = in.readDouble();
		// timestamp is final, so its time is overwritten in place; it is written last and must be
		// read last.
		this.timestamp.setTime(in.readLong());
	}

	public static final Parcelable.Creator<InfoLogType> CREATOR = new Parcelable.Creator<InfoLogType>() {
		public InfoLogType createFromParcel(Parcel in) {
			return new InfoLogType(in);
		}

		public InfoLogType[] newArray(int size) {
			return new InfoLogType[size];
		}
	};
}
