/*
 * The contract between the SDK and its radio plug-in. Every method may throw PluginException,
 * which carries an ErrorRecord. setSdk gives the plug-in the SdkCore that receives its events, and
 * create and start bring the interfaces up. Services are switched on and off per id and interface,
 * data goes out through sendData, and files are listed, read and updated through FileKey and
 * DeployableFile. reset drops both the files and the active services.
 */
package f8;

import java.util.ArrayList;

import app.prilevo.SdkCore;
import ca.InterfaceSet;
import ca.SecurityCategory;
import common.FileKey;
import files.DeployableFile;
import g9.InterfaceType;
import g9.PayloadType;
import lib.AidMode;
import o8.MetricKey;

/** The SDK's door to its radio plug-in: the project's BLE library and NFC connector. */
public interface PluginBridge {

    /** Hands the SDK that gets the plug-in's events. */
    void setSdk(SdkCore sdk) throws PluginException;

    /** Creates the interfaces. */
    void create() throws PluginException;

    /** Starts the interfaces. */
    void start() throws PluginException;

    /** The interfaces this device supports: BLE, NFC. */
    InterfaceSet getSupportedInterfaces() throws PluginException;

    /**
     * Tells the plug-in the category of the device's key storage.
     */
    void setSecurityCategory(SecurityCategory securityCategory) throws PluginException;

    /**
     * Stores one metric value under its key in the plug-in.
     */
    void setMetric(MetricKey key, String value) throws PluginException;

    /** Activates the service of this id on the interface. */
    boolean activate(long id, AidMode mode, InterfaceType type) throws PluginException;

    /** Deactivates the service of this id on the interface. */
    boolean deactivate(long id, AidMode mode, InterfaceType type) throws PluginException;

    /** Data for the reader of the interface's active service. */
    void sendData(byte[] data, PayloadType type, InterfaceType to) throws PluginException;

    /** The files the plug-in holds. */
    ArrayList<FileKey> getFileKeys() throws PluginException;

    /** The plug-in's file of this key; FILE_NOT_FOUND when it has none. */
    keystore.FileSummary getFile(FileKey key) throws PluginException;

    /** Hands a file's state to the plug-in. */
    void updateFile(DeployableFile file) throws PluginException;

    /** Forgets the files and deactivates every service. */
    void reset() throws PluginException;

    /** A value the plug-in stored encoded (Base64) as text. */
    String decode(String encoded) throws PluginException;
}
