/*
 * Pairs a taxi's live info with its base info in one Parcelable. Both references are final and set
 * once, either from the constructor arguments or from a Parcel. writeToParcel sends info before
 * baseInfo, and the Parcel constructor reads them in that order, each with its own class loader.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data object containing taxi information.
 */
public class TaxiType implements Parcelable {

    public final TaxiInfoType info;
    public final TaxiBaseInfoType baseInfo;

    /**
     * The first argument becomes info and the second baseInfo; both are stored by reference.
     */
    public TaxiType(TaxiInfoType lighTaxi, TaxiBaseInfoType info) {
        this.info = lighTaxi;
        this.baseInfo = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.info, flags);
        dest.writeParcelable(this.baseInfo, flags);
    }

    protected TaxiType(Parcel in) {
        this.info = in.readParcelable(TaxiInfoType.class.getClassLoader());
        this.baseInfo = in.readParcelable(TaxiBaseInfoType.class.getClassLoader());
    }

    public static final Creator<TaxiType> CREATOR = new Creator<TaxiType>() {
        @Override
        public TaxiType createFromParcel(Parcel source) {
            return new TaxiType(source);
        }

        @Override
        public TaxiType[] newArray(int size) {
            return new TaxiType[size];
        }
    };
}
