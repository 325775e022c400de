/*
 * Parcelable enum of the SDCARD, BLE and USIM kinds, read from text by label and carried in
 * parcels as its ordinal.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum SeType implements Parcelable {
    SDCARD("SDCARD"),
    BLE("BLE"),
    USIM("USIM");

    /**
     * Reads the ordinal written by writeToParcel, so both sides need the same constant order; an
     * out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    public static final Creator<SeType> CREATOR = new Creator<SeType>() {
        @Override
        public SeType createFromParcel(Parcel in) {
            return SeType.values()[in.readInt()];
        }

        @Override
        public SeType[] newArray(int size) {
            return new SeType[size];
        }
    };
    String label;

    private SeType(String label) {
        this.label = label;
    }

    /**
     * Matching ignores case, so "usim" gives USIM; null or an unknown label gives null.
     */
    public static SeType fromLabel(String label) {
        if (label != null) {
            for (SeType seType : values()) {
                if (label.equalsIgnoreCase(seType.label)) {
                    return seType;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
