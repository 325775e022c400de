/*
 * Holds the descriptive metadata of a wallet application, parsed from bytes by deserialize and
 * passed between components as a Parcelable. deserialize first detects a data version, then reads
 * twelve strings, an image list and a custom parameter map. readString and readValue decode each
 * entry according to that version. In parcels the plain fields go as strings and a string list,
 * while the custom parameter map is Java-serialized into a byte array. Fields start as empty
 * strings and empty collections, but deserialize may set any of them to null.
 */
package wallet.model;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * This class holds the metadata of wallet application
 * </pre>
 */
public class WalletMetadata implements Serializable, Parcelable {
    public static final Creator<WalletMetadata> CREATOR = new Creator<WalletMetadata>() {

        @Override
        public WalletMetadata createFromParcel(Parcel source) {
            return new WalletMetadata(source);
        }

        @Override
        public WalletMetadata[] newArray(int size) {
            return new WalletMetadata[size];
        }
    };

    private String name = "";
    private String companyName = "";
    private String icon = "";
    private String validFrom = "";
    private String validTo = "";
    private String description = "";
    private String category = "";
    private List<String> images = new ArrayList<String>();
    private String remarks = "";
    private String creatorUsername = "";
    private String creatorTimestamp = "";
    private String modifierUsername = "";
    private String modifierTimestamp = "";
    /**
     * When filled by deserialize, values are String, Long, Integer or Object[], or null for an
     * unknown type tag.
     */
    private Map<String, Object> customParameters = new HashMap<String, Object>();

    /**
     * This method parse the bytes array to construct the WalletMetadata instance
     * 
     * @param bytes The bytes array
     * @return the WalletMetadata instance
     * @throws IOException if an error occurs during deserialization
     */
    public static WalletMetadata deserialize(byte[] bytes) throws IOException {
        WalletMetadata walletApplicationMetadata = new WalletMetadata();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try {
            // The mark allows a rewind to the start; on a ByteArrayInputStream the read limit has
            // no effect.
            dataInputStream.mark(Integer.MAX_VALUE);
            // The first string yields TWO only when it matches that version's label; any other
            // string falls back to ONE.
            DataVersion dataVersion = DataVersion.fromLabel(dataInputStream.readUTF());
            // For ONE, the bytes just consumed are treated as field data, so the stream is rewound
            // to offset zero and parsing begins at the first byte.
            if (DataVersion.ONE == dataVersion) {
                dataInputStream.reset();
            }

            // Strings are read in a fixed order: name, companyName, icon, validFrom, validTo,
            // description, category, remarks, then creator and modifier name and timestamp. Here
            // images follow all the strings, whereas in parcels they come before remarks.
            walletApplicationMetadata.name = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.companyName = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.icon = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.validFrom = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.validTo = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.description = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.category = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.remarks = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.creatorUsername = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.creatorTimestamp = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.modifierUsername = readString(dataInputStream, dataVersion);
            walletApplicationMetadata.modifierTimestamp = readString(dataInputStream, dataVersion);

            // A count of -1 marks a null list. Zero or any other negative count leaves the list
            // empty, because the loop never runs.
            int imagesCount = dataInputStream.readInt();
            if (imagesCount == -1) {
                walletApplicationMetadata.images = null;
            } else {
                for (int i = 0; i < imagesCount; i++) {
                    String imageUrl = readString(dataInputStream, dataVersion);
                    walletApplicationMetadata.images.add(imageUrl);
                }
            }

            // The same count rule as for images applies; if a key repeats, put keeps the last
            // value read.
            int customParametersCount = dataInputStream.readInt();
            if (customParametersCount == -1) {
                walletApplicationMetadata.customParameters = null;
            } else {
                for (int i = 0; i < customParametersCount; i++) {
                    String key = readString(dataInputStream, dataVersion);
                    Object value = readValue(dataInputStream, dataVersion);
                    walletApplicationMetadata.customParameters.put(key, value);
                }
            }

        } finally {
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
            try {
                byteArrayInputStream.close();
            } catch (IOException e) {
            }

        }
        return walletApplicationMetadata;
    }

    /**
     * Reads a four-byte type tag: 0 is a string, 1 a Long, 2 an Integer, and 3 an array. For an
     * array, an int length is followed by that many tagged values, read recursively, so arrays can
     * nest. Example: tag 3, length 2, then tag 2 with 7 and tag 1 with 9 gives Object[]{7, 9L}.
     * Any other tag returns null without consuming more bytes.
     */
    private static Object readValue(DataInputStream dataInputStream, DataVersion dataVersion)
            throws IOException {
        Object value = null;
        int valueType = dataInputStream.readInt();
        switch (valueType) {
            case 0:
                value = readString(dataInputStream, dataVersion);
                break;
            case 1:
                value = dataInputStream.readLong();
                break;
            case 2:
                value = dataInputStream.readInt();
                break;
            case 3:
                int arraySize = dataInputStream.readInt();
                Object[] arrayValue = new Object[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    arrayValue[i] = readValue(dataInputStream, dataVersion);
                }
                value = arrayValue;
                break;
        }
        return value;
    }

    /**
     * A four-byte flag of exactly 1 means a string follows; any other flag gives null. ONE reads
     * readUTF format, while TWO reads a four-byte byte count followed by that many UTF-8 bytes,
     * and a count of zero yields an empty string.
     */
    private static String readString(DataInputStream dataInputStream, DataVersion dataVersion)
            throws IOException {

        String value = null;
        int nonNullStringFlag = dataInputStream.readInt();
        if (nonNullStringFlag == 1) {
        

            switch (dataVersion) {
                case ONE:
                    value = dataInputStream.readUTF();
                    break;
                case TWO:
                    int length = dataInputStream.readInt();
                    if (length == 0) {
                        value = "";
                    } else {
                        byte[] bytes = new byte[length];
                        dataInputStream.read(bytes, 0, length);
                        value = new String(bytes, "UTF-8");                        
                    }
                    break;
            }
        }
        return value;
    }

    /**
     * The write order must mirror the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(companyName);
        dest.writeString(icon);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeStringList(images);
        dest.writeString(remarks);
        dest.writeString(creatorUsername);
        dest.writeString(creatorTimestamp);
        dest.writeString(modifierUsername);
        dest.writeString(modifierTimestamp);
        // The custom parameter map is Java-serialized to bytes, and their count is written first
        // so the reader can size its buffer before readByteArray.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(customParameters);
            objectOutputStream.flush();
            byte[] customParametersByteArray = byteArrayOutputStream.toByteArray();
            dest.writeInt(customParametersByteArray.length);
            dest.writeByteArray(customParametersByteArray);
        } catch (IOException e) {
        }
    }

    public WalletMetadata() {} 

    @SuppressWarnings("unchecked")
    private WalletMetadata(Parcel source) {
        name = source.readString();
        companyName = source.readString();
        icon = source.readString();
        validFrom = source.readString();
        validTo = source.readString();
        description = source.readString();
        category = source.readString();
        images = new ArrayList<String>();
        source.readStringList(images);
        remarks = source.readString();
        creatorUsername = source.readString();
        creatorTimestamp = source.readString();
        modifierUsername = source.readString();
        modifierTimestamp = source.readString();
        // The stored count sizes the buffer, and readByteArray needs it to match the length
        // recorded with the array itself.
        int byteArrayLength = source.readInt();
        byte[] customParametersByteArray = new byte[byteArrayLength];
        source.readByteArray(customParametersByteArray);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                customParametersByteArray);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            customParameters = (Map<String, Object>) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A stream or class-resolution failure surfaces as BadParcelableException, so a bad
            // parcel fails at read time instead of leaving the map half-built.
            throw new BadParcelableException(e);
        }
    }

    public Map<String, Object> getCustomParameters() {
        return customParameters;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "WalletMetadata [name=" + name + ", companyname=" + companyName + ", icon=" + icon
                + ", validfrom=" + validFrom + ", validto=" + validTo + ", description="
                + description + ", category=" + category + ", images=" + images + ", remarks="
                + remarks + ", creatorusername=" + creatorUsername + ", creatortimestamp="
                + creatorTimestamp + ", modifierusername=" + modifierUsername
                + ", modifiertimestamp=" + modifierTimestamp + ", customParameters="
                + customParameters + "]";
    }

    /**
     * Format version of deserialize input. fromLabel returns ONE for null or for any label other
     * than TWO's, so an unrecognised header is read as version one.
     */
    private enum DataVersion {
        ONE(""),
        TWO("DATA_VERSION_2");

        private String label;

        private DataVersion(String label) {
            this.label = label;
        }

        public static DataVersion fromLabel(String label) {
            if (label != null) {
                for (DataVersion dataVersion : values()) {
                    if (label.equalsIgnoreCase(dataVersion.label)) {
                        return dataVersion;
                    }
                }
            }
            return ONE;
        }
    }

}
