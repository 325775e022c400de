/*
 * Holds one wallet application record. It is built either from bytes by deserialize or from a
 * Parcel, and it is sent with writeToParcel. deserialize reads fields in a fixed order and turns
 * the status, technology and SE labels into enums through their fromLabel methods. It then passes
 * a length-prefixed block to WalletMetadata.deserialize. The byte layout and the parcel layout
 * order the fields differently, so each writer must stay paired with its own reader.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * <pre>
 * This class holds the properties of wallet application
 * </pre>
 */
public class WalletApplication implements Serializable, Parcelable {
    public static final Creator<WalletApplication> CREATOR = new Creator<WalletApplication>() {

        @Override
        public WalletApplication createFromParcel(Parcel source) {
            return new WalletApplication(source);
        }

        @Override
        public WalletApplication[] newArray(int size) {
            return new WalletApplication[size];
        }
    };

    private String walletAppId;
    private String parentId;
    private int qualifier;
    private WalletAppStatus appStatus;
    private String metadataVersion;
    private WalletMetadata metadata;
    private TechnologyType technologyName;
    private SeType seType;

    /**
     * This method parse the bytes array to construct the WalletApplication instance
     * 
     * @param bytes The bytes array
     * @return the WalletApplication instance
     * @throws IOException if an error occurs during deserialization
     */
    public static WalletApplication deserialize(byte[] bytes) throws IOException {
        WalletApplication walletApplication = new WalletApplication();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try {

            // Byte layout: six optional strings (walletAppId, parentId, metadataVersion, status,
            // technology, SE type), then an int qualifier, an int metadata length and that many
            // metadata bytes. Truncated input raises EOFException.
            walletApplication.walletAppId = readOptionalString(dataInputStream);
            walletApplication.parentId = readOptionalString(dataInputStream);
            walletApplication.metadataVersion = readOptionalString(dataInputStream);
            // An absent or unrecognised label leaves the enum field null instead of failing.
            walletApplication.appStatus = WalletAppStatus
                    .fromLabel(readOptionalString(dataInputStream));
            walletApplication.technologyName = TechnologyType
                    .fromLabel(readOptionalString(dataInputStream));
            walletApplication.seType = SeType.fromLabel(readOptionalString(dataInputStream));
            walletApplication.qualifier = dataInputStream.readInt();
            int metadataSize = dataInputStream.readInt();
            // The length comes straight from the input; a negative value throws
            // NegativeArraySizeException before any bytes are read.
            byte[] metadataByteArray = new byte[metadataSize];
            dataInputStream.readFully(metadataByteArray, 0,metadataSize);
            walletApplication.metadata = WalletMetadata.deserialize(metadataByteArray);

        } finally {
            // Close failures are swallowed so they cannot replace an exception thrown while
            // parsing.
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
            try {
                byteArrayInputStream.close();
            } catch (IOException e) {
            }

        }

        return walletApplication;
    }

    /**
     * Each string is preceded by a four-byte flag. Zero means null and nothing further is read;
     * any other value means a readUTF string follows (a two-byte length, then modified UTF-8).
     */
    private static String readOptionalString(DataInputStream dataInputStream) throws IOException {
        return dataInputStream.readInt() != 0 ? dataInputStream.readUTF() : null;
    }

    /**
     * An id is valid only when splitting on '#' gives exactly three parts with a non-empty middle.
     * "a#b#c" and "#b#c" pass. "a##c" fails on its empty middle, and "a#b#" fails because
     * String.split drops the trailing empty part, leaving two.
     */
    public boolean isWalletAppIdValid() {
        if (walletAppId == null) {
            return false;
        }
        String[] idDetails = walletAppId.split("#");
        if (idDetails.length != 3) {
            return false;
        }
        if (idDetails[1].length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * The field order must match the Parcel constructor exactly. A null enum or null metadata is
     * written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(walletAppId);
        dest.writeString(parentId);
        dest.writeParcelable(appStatus, flags);
        dest.writeString(metadataVersion);
        dest.writeParcelable(metadata, flags);
        dest.writeParcelable(technologyName, flags);
        dest.writeParcelable(seType, flags);
        dest.writeInt(qualifier);
    }

    /**
     * Each readParcelable is given the class loader of the expected type so the nested Parcelable
     * can be resolved.
     */
    private WalletApplication(Parcel source) {
        walletAppId = source.readString();
        parentId = source.readString();
        appStatus = source.readParcelable(WalletAppStatus.class.getClassLoader());
        metadataVersion = source.readString();
        metadata = source.readParcelable(WalletMetadata.class.getClassLoader());
        technologyName = source.readParcelable(TechnologyType.class.getClassLoader());
        seType = source.readParcelable(SeType.class.getClassLoader());
        qualifier = source.readInt();
    }

    private WalletApplication(){

    }


    public WalletAppStatus getAppStatus() {
        return appStatus;
    }

    public WalletMetadata getMetadata() {
        return metadata;
    }

    public String getMetadataVersion() {
        return metadataVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getParentId() {
        return parentId;
    }

    public int getQualifier() {
        return qualifier;
    }

    public String getWalletAppId() {
        return walletAppId;
    }

    @Override
    public String toString() {
        return "WalletApplication [walletAppId=" + walletAppId + ", parentId=" + parentId
                + ", appStatus=" + appStatus + ", metadataVersion=" + metadataVersion + ", metadata="
                + metadata + ", technologyName=" + technologyName + ", seType=" + seType
                + ", qualifier=" + qualifier + "]";
    }
}
