/*
 * Carries a transaction's code, result flag, TransactionInfo details, external reference, soft
 * descriptor and MCC across Android Parcels. writeToParcel and the Parcel constructor form a
 * matched pair, and CREATOR hooks the constructor into the framework's unparceling.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {

    String txCode;
    Boolean txResult;
    TransactionInfo info;
    String externalReference;
    String softDescriptor;
    String mcc;

    public String getExternalReference() {
        return externalReference;
    }

    public String getMcc() {
        return mcc;
    }

    public String getSoftDescriptor() {
        return softDescriptor;
    }

    public String getTxCode() {
        return txCode;
    }

    public TransactionInfo getTxInfo() {
        return info;
    }

    public Boolean getTxResult() {
        return txResult;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. txCode, txResult,
     * info, externalReference, softDescriptor and mcc are all carried.
     */
    protected Transaction(Parcel in) {
        txCode = in.readString();
        byte tmpTxResult = in.readByte();
        // The result byte has three states: 2 means null, 0 means false, and any other value means
        // true, matching writeToParcel's 2/1/0 encoding.
        txResult = tmpTxResult == 2 ? null : tmpTxResult != 0;
        // readValue expects the type tag that writeValue stored, and it needs TransactionInfo's
        // class loader to rebuild the object.
        info = (TransactionInfo) in.readValue(TransactionInfo.class.getClassLoader());
        externalReference = in.readString();
        softDescriptor = in.readString();
        mcc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(txCode);
        // Null is encoded as 2 so that it stays distinct from false (0) and true (1).
        if (txResult == null) {
            parcel.writeByte((byte) (2));
        } else {
            parcel.writeByte((byte) (txResult ? 1 : 0));
        }
        parcel.writeValue(info);
        parcel.writeString(externalReference);
        parcel.writeString(softDescriptor);
        parcel.writeString(mcc);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /**
     * Leaves externalReference, softDescriptor and mcc out of the printed form.
     */
    @Override
    public String toString() {
        return "Transaction{" +
                "txCode='" + txCode + '\'' +
                ", txResult=" + txResult +
                ", info=" + info +
                '}';
    }
}
