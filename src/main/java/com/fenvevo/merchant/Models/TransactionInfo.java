/*
 * Carries a payment's details through Android Parcels: an optional Card and Product list, codes,
 * amounts, currency, status, payment type, entry mode and installments. The nested Card also holds
 * a Gson name mapping. Each of the three Parcelable classes pairs a Parcel constructor with a
 * writeToParcel that must walk the fields in the same order, and each one exposes a CREATOR.
 * Nullable numbers are written behind a presence byte, so the reader and the writer must agree on
 * which fields carry one.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TransactionInfo implements Parcelable {
    /**
     * An entry with a name plus a nullable price and quantity, each written behind a presence
     * byte.
     */
    private static class Product implements Parcelable {
        String name;
        Double price;
        Integer quantity;

        public String getName() {
            return name;
        }

        public Double getPrice() {
            return price;
        }

        public Integer getQuantity() {
            return quantity;
        }

        protected Product(Parcel in) {
            name = in.readString();
            // A zero byte means the value was null and no double follows. Any other byte makes the
            // constructor read the double, matching the 1 that writeToParcel writes.
            price = in.readByte() == 0 ? null : in.readDouble();
            quantity = in.readByte() == 0 ? null : in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            // Writing 0 with no value, or 1 followed by the value, keeps the constructor's reads
            // aligned; leaving out the byte would shift every field read after it.
            if (price == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                parcel.writeDouble(price);
            }
            if (quantity == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                parcel.writeInt(quantity);
            }
        }

        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };

        @Override
        public String toString() {
            return "Product{" +
                    "name='" + name + '\'' +
                    ", price=" + price +
                    ", quantity=" + quantity +
                    '}';
        }
    }

    public static class Card implements Parcelable {

        /**
         * Under Gson, the JSON key last_4_digits fills this field.
         */
        @SerializedName("last_4_digits")
        String last4Digits;
        String type;

        public String getLast4Digits() {
            return last4Digits;
        }

        public String getType() {
            return type;
        }

        /**
         * Reads the two strings in the same order that writeToParcel writes them.
         */
        protected Card(Parcel in) {
            last4Digits = in.readString();
            type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(last4Digits);
            parcel.writeString(type);
        }

        public static final Creator<Card> CREATOR = new Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel in) {
                return new Card(in);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };

        @Override
        public String toString() {
            return "Card{" +
                    "last4Digits='" + last4Digits + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    Card card;
    List<Product> products;
    String transactionCode;
    String foreignTransactionId;
    String merchantCode;
    Double amount;
    Double tipAmount;
    Double vatAmount;
    String currency;
    String status;
    String paymentType;
    String entryMode;
    Integer installments;

    public Double getAmount() {
        return amount;
    }

    public Card getCard() {
        return card;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public Integer getInstallments() {
        return installments;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getStatus() {
        return status;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public Double getVatAmount() {
        return vatAmount;
    }

    protected TransactionInfo(Parcel in) {
        // writeValue stores a type tag ahead of the card, so a null card reads back as null
        // without a separate presence byte.
        card = (Card) in.readValue(Card.class.getClassLoader());
        // Only exactly 0x01 restores a list, and 0x00 leaves products null. An empty list still
        // comes back as an empty list rather than null, because the writer marks it 0x01.
        if (in.readByte() == 0x01) {
            products = new ArrayList<Product>();
            // readList appends into the fresh list and uses Product's class loader to rebuild each
            // element written by writeList.
            in.readList(products, Product.class.getClassLoader());
        } else {
            products = null;
        }
        transactionCode = in.readString();
        foreignTransactionId = in.readString();
        merchantCode = in.readString();
        // Each amount follows the presence-byte pattern: an amount of 12.5 is written as byte 1
        // then 12.5, while null is byte 0 alone, so the next read lands on tipAmount's byte.
        amount = in.readByte() == 0 ? null : in.readDouble();
        tipAmount = in.readByte() == 0 ? null : in.readDouble();
        vatAmount = in.readByte() == 0 ? null : in.readDouble();
        currency = in.readString();
        status = in.readString();
        paymentType = in.readString();
        entryMode = in.readString();
        // installments uses the same presence byte, followed by an int rather than a double.
        installments = in.readByte() == 0 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order is the contract that the Parcel constructor reads back, so reordering
        // or adding a field needs the same change there.
        parcel.writeValue(card);
        if (products == null) {
            parcel.writeByte((byte) 0x00);
        } else {
            parcel.writeByte((byte) 0x01);
            parcel.writeList(products);
        }
        parcel.writeString(transactionCode);
        parcel.writeString(foreignTransactionId);
        parcel.writeString(merchantCode);
        if (amount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(amount);
        }
        if (tipAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(tipAmount);
        }
        if (vatAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(vatAmount);
        }
        parcel.writeString(currency);
        parcel.writeString(status);
        parcel.writeString(paymentType);
        parcel.writeString(entryMode);
        if (installments == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(installments);
        }
    }

    /**
     * The framework calls createFromParcel to rebuild an instance and newArray to size typed
     * arrays; the first delegates to the Parcel constructor and the second to a plain array
     * allocation.
     */
    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };

    /**
     * Prints every field, showing the card and products through their own toString.
     */
    @Override
    public String toString() {
        return "TransactionInfo{" +
                "card=" + card +
                ", products=" + products +
                ", transactionCode='" + transactionCode + '\'' +
                ", foreignTransactionId='" + foreignTransactionId + '\'' +
                ", merchantCode='" + merchantCode + '\'' +
                ", amount=" + amount +
                ", tipAmount=" + tipAmount +
                ", vatAmount=" + vatAmount +
                ", currency='" + currency + '\'' +
                ", status='" + status + '\'' +
                ", paymentType='" + paymentType + '\'' +
                ", entryMode='" + entryMode + '\'' +
                ", installments=" + installments +
                '}';
    }
}
