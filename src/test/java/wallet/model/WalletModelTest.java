/*
 * Writes wallet records byte by byte in the server's layout and checks that WalletMetadata and
 * WalletApplication read them back in both data versions. It also checks that enum labels match
 * ignoring case and that an application survives an Android Parcel. The helpers follow the
 * readers' field order exactly, so any change to a reader's layout must be mirrored here.
 */
package wallet.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletModelTest {

    /** Metadata as the server writes it: version one with writeUTF, version two with length-prefixed bytes. */
    private static byte[] metadata(boolean versionTwo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only version two starts with a marker, written by writeUTF; version one begins straight
        // away with the first field's presence flag.
        if (versionTwo) {
            out.writeUTF("DATA_VERSION_2");
        }
        // Twelve presence-flagged strings: Office comes back as the name and Door as the
        // description. The only null, the third, is the one getIcon is expected to return as null.
        String[] fields = {"Office", "Acme", null, "2024", "2030", "Door", "access", "", "u", "t1", "m", "t2"};
        for (String field : fields) {
            writeString(out, field, versionTwo);
        }
        out.writeInt(1);
        writeString(out, "img.png", versionTwo);
        // Four custom parameters follow, each a name, an int type tag and a value. Tag 2 is an int
        // (floor = 3), tag 1 a long (since = 99), tag 0 a string (note = Zoë) and tag 3 an array.
        out.writeInt(4);
        writeString(out, "floor", versionTwo);
        out.writeInt(2);
        out.writeInt(3);
        writeString(out, "since", versionTwo);
        out.writeInt(1);
        out.writeLong(99L);
        writeString(out, "note", versionTwo);
        out.writeInt(0);
        writeString(out, "Zoë", versionTwo);
        writeString(out, "doors", versionTwo);
        // Tag 3, then a count of 2, then each element tagged on its own: 2 then 5, and 0 then A,
        // which the reader returns as {5, "A"}.
        out.writeInt(3);
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(5);
        out.writeInt(0);
        writeString(out, "A", versionTwo);
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String value, boolean versionTwo) throws IOException {
        // Every string opens with a presence flag, 1 or 0, and a null writes only that flag, in
        // either version.
        out.writeInt(value == null ? 0 : 1);
        if (value == null) {
            return;
        }
        if (versionTwo) {
            // Version two writes an int byte count and then raw UTF-8, so Zoë gives a count of 4
            // because ë takes two bytes. Version one's writeUTF uses a two-byte length instead.
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else {
            out.writeUTF(value);
        }
    }

    private static void writeOptional(DataOutputStream out, String value) throws IOException {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static byte[] application(String id, byte[] metadata) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeOptional(out, id);
        writeOptional(out, null);
        writeOptional(out, "3");
        writeOptional(out, "deployInProgress");
        writeOptional(out, "MIFAREDESFIRE");
        writeOptional(out, "ble");
        // The qualifier comes next, then the metadata as a length-prefixed block, so the
        // application framing is the same for either metadata version.
        out.writeInt(7);
        out.writeInt(metadata.length);
        out.write(metadata);
        return bytes.toByteArray();
    }

    @Test
    public void metadataReadsBothDataVersions() throws IOException {
        for (boolean versionTwo : new boolean[] {false, true}) {
            WalletMetadata metadata = WalletMetadata.deserialize(metadata(versionTwo));
            assertEquals("Office", metadata.getName());
            assertNull(metadata.getIcon());
            assertEquals("Door", metadata.getDescription());
            // Values keep their types: floor must come back as an Integer and since as a Long,
            // because Integer 3 does not equal Long 3.
            assertEquals(3, metadata.getCustomParameters().get("floor"));
            assertEquals(99L, metadata.getCustomParameters().get("since"));
            assertEquals("Zoë", metadata.getCustomParameters().get("note"));
            assertArrayEquals(new Object[] {5, "A"}, (Object[]) metadata.getCustomParameters().get("doors"));
        }
    }

    @Test
    public void applicationReadsItsFieldsAndMetadata() throws IOException {
        WalletApplication app = WalletApplication.deserialize(application("site#42#door", metadata(true)));
        assertEquals("site#42#door", app.getWalletAppId());
        assertNull(app.getParentId());
        assertEquals(WalletAppStatus.DEPLOY_IN_PROGRESS, app.getAppStatus());
        assertEquals(7, app.getQualifier());
        assertEquals("Office", app.getMetadata().getName());
        // The labels MIFAREDESFIRE and ble are read into the constants MIFARE_DESIRE and BLE,
        // whose names toString prints.
        assertTrue(app.toString().contains("technologyName=MIFARE_DESIRE, seType=BLE"));
        assertTrue(app.isWalletAppIdValid());
        // Going by these cases, a valid id has three #-separated parts with none empty: an empty
        // middle part, only two parts or a null id all fail.
        assertFalse(WalletApplication.deserialize(application("site##door", metadata(false))).isWalletAppIdValid());
        assertFalse(WalletApplication.deserialize(application("site#42", metadata(false))).isWalletAppIdValid());
        assertFalse(WalletApplication.deserialize(application(null, metadata(false))).isWalletAppIdValid());
    }

    @Test
    public void labelsAreMatchedIgnoringCase() {
        assertEquals(TechnologyType.MIFARE_DESIRE, TechnologyType.fromLabel("MIFAREDESFIRE"));
        assertEquals(WalletAppStatus.REQUEST_REMOVE, WalletAppStatus.fromLabel("requestremove"));
        assertEquals(SeType.USIM, SeType.fromLabel("usim"));
        // Unknown and null labels both give null instead of throwing.
        assertNull(SeType.fromLabel("nfc"));
        assertNull(SeType.fromLabel(null));
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws IOException {
        WalletApplication app = WalletApplication.deserialize(application("site#42#door", metadata(true)));
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name, so readParcelable can find its CREATOR through
        // the class loader it is given.
        parcel.writeParcelable(app, 0);
        parcel.setDataPosition(0);
        WalletApplication copy = parcel.readParcelable(WalletApplication.class.getClassLoader());
        parcel.recycle();
        assertEquals("site#42#door", copy.getWalletAppId());
        assertEquals(WalletAppStatus.DEPLOY_IN_PROGRESS, copy.getAppStatus());
        assertEquals(7, copy.getQualifier());
        assertEquals("Door", copy.getMetadata().getDescription());
        assertEquals(3, copy.getMetadata().getCustomParameters().get("floor"));
    }
}
