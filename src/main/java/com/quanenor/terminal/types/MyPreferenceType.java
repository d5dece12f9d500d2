/*
 * Parcelable user preference item with an id, a name, an order and active, editable and visible
 * flags. getIcon maps the active and editable state to a checkbox drawable, and toString gives a
 * readable form. The Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.quanenor.terminal.types;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;

/**
 * A user preference item with its active, editable and visible state.
 */
public class MyPreferenceType implements Parcelable {
	public int id = 0;
	public String name = "";
	public boolean editable = false;
	public boolean visible = false;
	public int order = 0;
	public boolean active = false;


	/**
	 * Active and editable shows a focused checked box, inactive and editable a focused unchecked
	 * box, and inactive and not editable a disabled unchecked box. The remaining case, active but
	 * not editable, falls through to the plain checked box.
	 */
	public Drawable getIcon(Context context) {
		if (active && editable) {
			return context.getResources().getDrawable(
					R.drawable.apptheme_btn_check_on_focused_holo_dark);
		} else if (!active && editable) {
			return context.getResources().getDrawable(
					R.drawable.apptheme_btn_check_off_focused_holo_dark);
		} else if (!active && !editable) {
			return context.getResources().getDrawable(
					R.drawable.apptheme_btn_check_off_disabled_holo_dark);
		}
		return context.getResources().getDrawable(
				R.drawable.apptheme_btn_check_on_holo_dark);
	}

	public MyPreferenceType() {};

	@Override
	public String toString() {
		// The order field is left out of this text.
		return "(id: " + id + ", name: " + name +
				(active ? ", isActive: true" : ", isActive: false") +
				(editable ? ", isEditable: true" : ", isEditable: false") +
				(visible ? ", isVisible:true" : ", isVisible:false") +
				")";
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        // Booleans travel as single bytes, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (this.editable ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
        dest.writeInt(this.order);
        dest.writeByte((byte) (this.active ? 1 : 0));
    }

    protected MyPreferenceType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.editable = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.order = in.readInt();
        this.active = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MyPreferenceType> CREATOR = new Parcelable.Creator<MyPreferenceType>() {
        @Override
        public MyPreferenceType createFromParcel(Parcel source) {
            return new MyPreferenceType(source);
        }

        @Override
        public MyPreferenceType[] newArray(int size) {
            return new MyPreferenceType[size];
        }
    };
}
