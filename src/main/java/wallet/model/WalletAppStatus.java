/*
 * Application status enum. fromLabel parses camel-case labels such as "deployInProgress", and in
 * parcels only the ordinal is written and read back.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This enum represents the status of the wallet application
 */
public enum WalletAppStatus implements Parcelable {
    DEPLOYED("deployed"),
    AVAILABLE("available"),
    REMOVED("removed"),
    DEPLOY_IN_PROGRESS("deployInProgress"),
    REMOVE_IN_PROGRESS("removeInProgress"),
    REJECTED("rejected"),
    REQUEST_ADD("requestAdd"),
    REQUEST_REMOVE("requestRemove");

    /**
     * Indexes values() with the ordinal from writeToParcel; constants must keep their order on
     * both sides, and a bad index throws ArrayIndexOutOfBoundsException.
     */
    public static final Creator<WalletAppStatus> CREATOR = new Creator<WalletAppStatus>() {
        @Override
        public WalletAppStatus createFromParcel(Parcel in) {
            return WalletAppStatus.values()[in.readInt()];
        }

        @Override
        public WalletAppStatus[] newArray(int size) {
            return new WalletAppStatus[size];
        }
    };
    private String label;

    private WalletAppStatus(String label) {
        this.label = label;
    }

    /**
     * Matching ignores case, so "REMOVEINPROGRESS" yields REMOVE_IN_PROGRESS; a null or unmatched
     * label returns null.
     */
    public static WalletAppStatus fromLabel(String label) {
        if (label != null) {
            for (WalletAppStatus walletAppStatus : values()) {
                if (label.equalsIgnoreCase(walletAppStatus.label)) {
                    return walletAppStatus;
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
