/*
 * Parcelable discount with a value, a value type and a label. A discount counts as applied only
 * when its value is above zero, and the label and formatted value are built for display from these
 * fields.
 */
package com.quanenor.terminal.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.CurrencyFormat;

/**
 * Object describes a discount that will be applied on the final price of the order.
 */
public class DiscountType implements Parcelable {

	public double value = 0;
	public String label = "";
	public int valueType = 0;

	public DiscountType() {}

	public DiscountType(double value, int valueType, String label) {
		this.value = value;
		this.label = label;
		this.valueType = valueType;
	}

	/**
	 * Formats with two decimals in the default locale, e.g. value 5 gives 5.00 followed by the
	 * currency symbol for type 2, or 5.00% for any other type.
	 */
	public String formatValue() {
		// value type 2 is an amount in the currency, the others a percentage
		return String.format("%.2f", value) +
				(valueType == 2 ?
						" " + CurrencyFormat.currencySymbol() : "%");
	}

	/**
	 * Returns an empty string for an unapplied discount, and a localized manual-discount text when
	 * an applied discount has no label.
	 */
	public String getLabel(Context context) {
		if (isApplied()) {
			if (!label.isEmpty()) {
				return label;
			}
			return context.getString(R.string.discount_manual);
		}
		return "";
	}

	public boolean isApplied() {
		return value > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(this.value);
		out.writeString(this.label);
		out.writeInt(this.valueType);
	}

	public DiscountType(Parcel in) {
		this.value = in.readDouble();
		this.label = in.readString();
		this.valueType = in.readInt();
	}

	public static final Parcelable.Creator<DiscountType> CREATOR = new Parcelable.Creator<DiscountType>() {
		public DiscountType createFromParcel(Parcel in) {
			return new DiscountType(in);
		}

		public DiscountType[] newArray(int size) {
			return new DiscountType[size];
		}
	};
}
