/*
 * Holds one ride receipt's identifiers, customer contact details, delivery channel, nested
 * ReceiptData and raw print bytes, and carries them between Android components as a Parcelable.
 * Callers fill it through setters that return the same instance, so calls can be chained, and read
 * back only a few fields through getters. writeToParcel and the Parcel constructor form a pair
 * that must stay in lockstep. Eleven nullable numeric or enum fields go first, each behind a
 * presence byte. They are followed, in a fixed order, by the strings, the nested ReceiptData and
 * the byte array. CREATOR is the hook the platform uses to rebuild an instance from a Parcel.
 */
package com.quanenor.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.common.enums.DeliveryChannel;
import com.quanenor.common.enums.OrderStatus;

import java.util.Arrays;

public class Receipt implements Parcelable {
    /**
     * This class has no setter for receiptId, terminalId, status, customerId, emailSentStatus,
     * printerType, printData or the string fields after it. Within this class they change only in
     * the Parcel constructor and otherwise stay null.
     */
    private Long receiptId;
    private Long terminalId;

    private OrderStatus status;
    private Integer orderId;
    private Double price;
    private Integer quanenorCorporateId;
    private Integer quanenorLicenseId;
    private Integer taxiNumber;
    private Integer driverId;
    private Integer customerId;
    private String customerPhoneNumber;
    private String customerEmail;
    private String emailSentStatus;
    private DeliveryChannel deliveryType;
    private String printerType;
    private ReceiptData receiptData;
    /**
     * toString prints this array byte by byte as numbers through Arrays.toString, and a null array
     * prints as null.
     */
    private byte[] printData;

    private String jwtData;
    private String errorKey;
    private String errorMessage;

    private String hash;
    private String pdfUrl;
    private String deviceId;

    public Receipt() {
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public DeliveryChannel getDeliveryType() {
        return deliveryType;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public Double getPrice() {
        return price;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public Receipt setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        return this;
    }

    public Receipt setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
        return this;
    }

    public Receipt setDeliveryType(DeliveryChannel deliveryType) {
        this.deliveryType = deliveryType;
        return this;
    }

    public Receipt setDriverId(Integer driverId) {
        this.driverId = driverId;
        return this;
    }

    public Receipt setOrderId(Integer orderId) {
        this.orderId = orderId;
        return this;
    }

    public Receipt setPrice(Double price) {
        this.price = price;
        return this;
    }

    public Receipt setReceiptData(ReceiptData receiptData) {
        this.receiptData = receiptData;
        return this;
    }

    public Receipt setTaxiNumber(Integer taxiNumber) {
        this.taxiNumber = taxiNumber;
        return this;
    }

    public Receipt setQuanenorCorporateId(Integer quanenorCorporateId) {
        this.quanenorCorporateId = quanenorCorporateId;
        return this;
    }

    public Receipt setQuanenorLicenseId(Integer quanenorLicenseId) {
        this.quanenorLicenseId = quanenorLicenseId;
        return this;
    }

    @Override
    public String toString() {
        // Every field is listed here, so a field added to the class must also be added here to
        // show up in logs. The receipt id is printed under the label id, not receiptId.
        return "Receipt{" +
                "id=" + receiptId +
                ", terminalId=" + terminalId +
                ", status=" + status +
                ", orderId=" + orderId +
                ", price=" + price +
                ", quanenorCorporateId=" + quanenorCorporateId +
                ", quanenorLicenseId=" + quanenorLicenseId +
                ", taxiNumber=" + taxiNumber +
                ", driverId=" + driverId +
                ", customerId=" + customerId +
                ", customerPhoneNumber='" + customerPhoneNumber + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", emailSentStatus='" + emailSentStatus + '\'' +
                ", deliveryType=" + deliveryType +
                ", printerType='" + printerType + '\'' +
                ", receiptData=" + receiptData +
                ", printData=" + Arrays.toString(printData) +
                ", jwtData='" + jwtData + '\'' +
                ", errorKey='" + errorKey + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", hash='" + hash + '\'' +
                ", pdfUrl='" + pdfUrl + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 tells the platform that no field holds a special object such as a file
        // descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable number is written as a presence byte, then the value only when present.
        // For example, a null receiptId writes the single byte 0, while 42 writes byte 1 followed
        // by the long 42. The reader checks that byte before deciding whether to read a value.
        if (this.receiptId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.receiptId);
        }
        if (this.terminalId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.terminalId);
        }
        if (this.orderId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.orderId);
        }
        if (this.price == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.price);
        }
        if (this.quanenorCorporateId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.quanenorCorporateId);
        }
        if (this.quanenorLicenseId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.quanenorLicenseId);
        }
        if (this.taxiNumber == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.taxiNumber);
        }
        if (this.driverId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.driverId);
        }
        if (this.customerId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.customerId);
        }
        // Enums travel as their ordinal, and the reader uses it as an index into values(). Both
        // sides must therefore see the same constant order. Reordering or inserting constants
        // changes which constant is decoded, and an index past the end throws
        // ArrayIndexOutOfBoundsException.
        if (this.deliveryType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.deliveryType.ordinal());
        }
        if (this.status == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.status.ordinal());
        }
        // writeString encodes null itself and readString returns it as null, so strings need no
        // presence byte.
        dest.writeString(this.customerPhoneNumber);
        dest.writeString(this.customerEmail);
        dest.writeString(this.emailSentStatus);
        dest.writeString(this.printerType);
        // writeParcelable records the class name before the object's own data, and a null
        // ReceiptData reads back as null.
        dest.writeParcelable(this.receiptData, flags);
        // The array length is written before the bytes, and a null array comes back as null from
        // createByteArray.
        dest.writeByteArray(this.printData);
        dest.writeString(this.jwtData);
        dest.writeString(this.errorKey);
        dest.writeString(this.errorMessage);
        dest.writeString(this.hash);
        dest.writeString(this.pdfUrl);
        dest.writeString(this.deviceId);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same position in the other. Otherwise every later value is read from
     * the wrong bytes.
     */
    protected Receipt(Parcel in) {
        if (in.readByte() == 0) {
            this.receiptId = null;
        } else {
            this.receiptId = in.readLong();
        }
        if (in.readByte() == 0) {
            this.terminalId = null;
        } else {
            this.terminalId = in.readLong();
        }
        if (in.readByte() == 0) {
            this.orderId = null;
        } else {
            this.orderId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.price = null;
        } else {
            this.price = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.quanenorCorporateId = null;
        } else {
            this.quanenorCorporateId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.quanenorLicenseId = null;
        } else {
            this.quanenorLicenseId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.taxiNumber = null;
        } else {
            this.taxiNumber = in.readInt();
        }
        if (in.readByte() == 0) {
            this.driverId = null;
        } else {
            this.driverId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.customerId = null;
        } else {
            this.customerId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.deliveryType = null;
        } else {
            // The stored ordinal indexes DeliveryChannel.values(), so ordinal 0 becomes the first
            // declared constant.
            this.deliveryType = DeliveryChannel.values()[in.readInt()];
        }
        if (in.readByte() == 0) {
            this.status = null;
        } else {
            this.status = OrderStatus.values()[in.readInt()];
        }
        this.customerPhoneNumber = in.readString();
        this.customerEmail = in.readString();
        this.emailSentStatus = in.readString();
        this.printerType = in.readString();
        // The class loader lets the platform resolve the class name written by writeParcelable.
        this.receiptData = in.readParcelable(ReceiptData.class.getClassLoader());
        this.printData = in.createByteArray();
        this.jwtData = in.readString();
        this.errorKey = in.readString();
        this.errorMessage = in.readString();
        this.hash = in.readString();
        this.pdfUrl = in.readString();
        this.deviceId = in.readString();
    }

    /**
     * The platform looks up this public static field by the name CREATOR. newArray only allocates
     * an array of nulls.
     */
    public static final Parcelable.Creator<Receipt> CREATOR = new Parcelable.Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel source) {
            return new Receipt(source);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
