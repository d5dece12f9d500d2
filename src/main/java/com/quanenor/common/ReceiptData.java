/*
 * Carries the printable content of a receipt: issuing company details, customer tax number, taxi
 * and plate identifiers, prices with discount, distance, begin and end times, tax rate and the
 * nested taximeter summary. ReceiptBuilder fills it through chained setters that each return this.
 * Receipt carries it across component boundaries by parcelling it inside its own writeToParcel.
 * The write and read methods must list fields in the same order and with the same encoding.
 * Strings are written directly, nullable numbers and the enum sit behind a presence byte, and the
 * discount flag is a single three-state byte.
 */
package com.quanenor.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.common.enums.Group;

public class ReceiptData implements Parcelable {

    /**
     * receiptNumber, the company fields and taxRate have no setter in this class. Within it they
     * get values only from the Parcel constructor and otherwise stay null.
     */
    private String receiptNumber;
    private String companyName;
    private String companyStreet;
    private String companyCity;
    private String companyPostCode;
    private String companyNip;
    private String companyRegon;
    private String customerNip;
    private Integer taxiNumber;
    private String carPlateNumber;
    private Double priceBeforeDiscount;
    private Double price;
    /**
     * A new instance starts with true, but the Parcel constructor replaces it with the decoded
     * value, which can be null.
     */
    private Boolean discountIsPercent = true;
    private Double discount;
    private Double distance;
    private String beginDate;
    private String endDate;
    private Group taxRate;
    /**
     * The setter stores a reference, so changes made to that same summary afterwards also appear
     * here and in any parcel written later.
     */
    private TaximeterSummary taximeterSummary;

    public ReceiptData() {
    }

    public String getCarPlateNumber() {
        return carPlateNumber;
    }

    public Double getDistance() {
        return distance;
    }

    public Double getPrice() {
        return price;
    }

    public Double getPriceBeforeDiscount() {
        return priceBeforeDiscount;
    }

    public Group getTaxRate() {
        return taxRate;
    }

    public Integer getTaxiNumber() {
        return taxiNumber;
    }

    public ReceiptData setBeginDate(String beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public ReceiptData setCarPlateNumber(String carPlateNumber) {
        this.carPlateNumber = carPlateNumber;
        return this;
    }

    public ReceiptData setCustomerNip(String customerNip) {
        this.customerNip = customerNip;
        return this;
    }

    public ReceiptData setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }

    public ReceiptData setDiscountIsPercent(Boolean discountIsPercent) {
        this.discountIsPercent = discountIsPercent;
        return this;
    }

    public ReceiptData setDistance(Double distance) {
        this.distance = distance;
        return this;
    }

    public ReceiptData setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    public ReceiptData setPrice(Double price) {
        this.price = price;
        return this;
    }

    public ReceiptData setPriceBeforeDiscount(Double priceBeforeDiscount) {
        this.priceBeforeDiscount = priceBeforeDiscount;
        return this;
    }

    @Override
    public String toString() {
        // receiptNumber is printed under the label number, and taxRate is wrapped in quotes like
        // the strings.
        return "ReceiptData{" +
                "number='" + receiptNumber + '\'' +
                ", companyName='" + companyName + '\'' +
                ", companyStreet='" + companyStreet + '\'' +
                ", companyCity='" + companyCity + '\'' +
                ", companyPostCode='" + companyPostCode + '\'' +
                ", companyNip='" + companyNip + '\'' +
                ", companyRegon='" + companyRegon + '\'' +
                ", customerNip='" + customerNip + '\'' +
                ", taxiNumber=" + taxiNumber +
                ", carPlateNumber='" + carPlateNumber + '\'' +
                ", priceBeforeDiscount=" + priceBeforeDiscount +
                ", price=" + price +
                ", discountIsPercent=" + discountIsPercent +
                ", discount=" + discount +
                ", distance=" + distance +
                ", beginDate='" + beginDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", taxRate='" + taxRate + '\'' +
                ", taximeterSummary=" + taximeterSummary +
                '}';
    }

    public ReceiptData setTaxiNumber(Integer taxiNumber) {
        this.taxiNumber = taxiNumber;
        return this;
    }

    public ReceiptData setTaximeterSummary(TaximeterSummary taximeterSummary) {
        this.taximeterSummary = taximeterSummary;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings come first and need no presence byte, because writeString encodes null
        // itself.
        dest.writeString(this.receiptNumber);
        dest.writeString(this.companyName);
        dest.writeString(this.companyStreet);
        dest.writeString(this.companyCity);
        dest.writeString(this.companyPostCode);
        dest.writeString(this.companyNip);
        dest.writeString(this.companyRegon);
        dest.writeString(this.customerNip);
        // A presence byte guards each nullable number. A taxiNumber of 7 writes 1 then the int 7,
        // while null writes only 0.
        if (this.taxiNumber == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.taxiNumber);
        }
        dest.writeString(this.carPlateNumber);
        if (this.priceBeforeDiscount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.priceBeforeDiscount);
        }
        if (this.price == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.price);
        }
        // The Boolean is packed into one byte with three states: null becomes 0, true becomes 1
        // and false becomes 2.
        dest.writeByte((byte) (this.discountIsPercent == null ? 0 : this.discountIsPercent ? 1 : 2));
        if (this.discount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.discount);
        }
        if (this.distance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.distance);
        }
        dest.writeString(this.beginDate);
        dest.writeString(this.endDate);
        // taxRate is stored by ordinal, so Group's constant order must match on both sides.
        if (this.taxRate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.taxRate.ordinal());
        }
        // The nested summary uses its own writeToParcel, preceded by its class name, and a null
        // summary reads back as null.
        dest.writeParcelable(this.taximeterSummary, flags);
    }

    /**
     * Mirrors writeToParcel field for field. Any change in order or encoding on one side must be
     * copied to the other, or every later field is misread.
     */
    protected ReceiptData(Parcel in) {
        this.receiptNumber = in.readString();
        this.companyName = in.readString();
        this.companyStreet = in.readString();
        this.companyCity = in.readString();
        this.companyPostCode = in.readString();
        this.companyNip = in.readString();
        this.companyRegon = in.readString();
        this.customerNip = in.readString();
        if (in.readByte() == 0) {
            this.taxiNumber = null;
        } else {
            this.taxiNumber = in.readInt();
        }
        this.carPlateNumber = in.readString();
        if (in.readByte() == 0) {
            this.priceBeforeDiscount = null;
        } else {
            this.priceBeforeDiscount = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.price = null;
        } else {
            this.price = in.readDouble();
        }
        byte tmpDiscountIsPercent = in.readByte();
        // Any stored byte other than 0 or 1 decodes as false, so the 2 written for false comes
        // back as false.
        this.discountIsPercent = tmpDiscountIsPercent == 0 ? null : tmpDiscountIsPercent == 1;
        if (in.readByte() == 0) {
            this.discount = null;
        } else {
            this.discount = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.distance = null;
        } else {
            this.distance = in.readDouble();
        }
        this.beginDate = in.readString();
        this.endDate = in.readString();
        if (in.readByte() == 0) {
            this.taxRate = null;
        } else {
            // The ordinal indexes Group.values(), and an ordinal beyond the last constant throws
            // ArrayIndexOutOfBoundsException.
            this.taxRate = Group.values()[in.readInt()];
        }
        // The class loader lets the platform resolve the TaximeterSummary class name stored by
        // writeParcelable.
        this.taximeterSummary = in.readParcelable(TaximeterSummary.class.getClassLoader());
    }

    /**
     * The platform finds this field by its name CREATOR when unparcelling a ReceiptData, including
     * when it is nested inside Receipt.
     */
    public static final Parcelable.Creator<ReceiptData> CREATOR = new Parcelable.Creator<ReceiptData>() {
        @Override
        public ReceiptData createFromParcel(Parcel source) {
            return new ReceiptData(source);
        }

        @Override
        public ReceiptData[] newArray(int size) {
            return new ReceiptData[size];
        }
    };
}
