/*
 * Parcelable technology enum: each constant carries a label that fromLabel matches against text,
 * while parcels carry only the ordinal.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Technology type of a wallet application
 */
public enum TechnologyType implements Parcelable {
    ADVANT("advant"),
    MIFARE_CLASSIC("mifareClassic"),
    MIFARE_DESIRE("mifareDesfire"),
    BLE("ble");

    /**
     * Decodes the ordinal from writeToParcel, so reordering or inserting constants changes what
     * earlier values decode to.
     */
    public static final Creator<TechnologyType> CREATOR = new Creator<TechnologyType>() {
        @Override
        public TechnologyType createFromParcel(Parcel in) {
            return TechnologyType.values()[in.readInt()];
        }

        @Override
        public TechnologyType[] newArray(int size) {
            return new TechnologyType[size];
        }
    };

    private String label;

    private TechnologyType(String label) {
        this.label = label;
    }

    /**
     * Matching ignores case, so "MIFAREDESFIRE" yields MIFARE_DESIRE; null or an unknown label
     * returns null rather than throwing.
     */
    public static TechnologyType fromLabel(String label) {
        if (label != null) {
            for (TechnologyType technologyType : values()) {
                if (label.equalsIgnoreCase(technologyType.label)) {
                    return technologyType;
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
