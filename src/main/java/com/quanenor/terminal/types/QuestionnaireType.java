/*
 * Describes a questionnaire by id, status, start and end dates, title and scale. It can be passed
 * through Parcels, with dates stored as epoch milliseconds. The private Parcel constructor reads
 * fields in the same order writeToParcel writes them: id, status, scale, start, end, title.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class QuestionnaireType implements Parcelable {

    public int questionnaireId;
    public int status;
    public Date startDate;
    public Date endDate;
    public String title;
    public int scale;

    /**
     * Both dates default to the creation time and scale defaults to 3.
     */
    public QuestionnaireType() {
        questionnaireId = 0;
        status = 0;
        startDate = new Date();
        endDate = new Date();
        title = "";
        scale = 3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.questionnaireId);
        dest.writeInt(this.status);
        dest.writeInt(this.scale);
        // Both dates must be non-null here, since getTime is called on them.
        dest.writeLong(this.startDate.getTime());
        dest.writeLong(this.endDate.getTime());
        dest.writeString(this.title);
    }

    /**
     * Reading scale third mirrors its position in writeToParcel, not its position in the field
     * list.
     */
    private QuestionnaireType(Parcel in) {
        this.questionnaireId = in.readInt();
        this.status = in.readInt();
        this.scale = in.readInt();
        this.startDate = new Date();
        this.startDate.setTime(in.readLong());
        this.endDate = new Date();
        this.endDate.setTime(in.readLong());
        this.title = in.readString();
    }

    public static final Parcelable.Creator<QuestionnaireType> CREATOR = new Parcelable.Creator<QuestionnaireType>() {
        public QuestionnaireType createFromParcel(Parcel source) {
            return new QuestionnaireType(source);
        }

        public QuestionnaireType[] newArray(int size) {
            return new QuestionnaireType[size];
        }
    };
}
