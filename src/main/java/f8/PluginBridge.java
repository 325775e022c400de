package f8;

import java.util.ArrayList;

import app.prilevo.SdkCore;
import ca.InterfaceSet;
import ca.KeyStore2;
import common.FileKey;
import files.DeployableFile;
import g9.InterfaceType;
import g9.PayloadType;
import lib.AidMode;
import o8.MetricKey;

/** The SDK's door to its radio plug-in: the project's BLE library and NFC connector. */
public interface PluginBridge {

    /** Hands the SDK that gets the plug-in's events. */
    void m(SdkCore sdk) throws PluginException;

    /** Creates the interfaces. */
    void c() throws PluginException;

    /** Starts the interfaces. */
    void d() throws PluginException;

    /** The interfaces this device supports: BLE, NFC. */
    InterfaceSet g() throws PluginException;

    void A(KeyStore2 securityCategory) throws PluginException;

    void z(MetricKey key, String value) throws PluginException;

    /** Activates the service of this id on the interface. */
    boolean y(long id, AidMode mode, InterfaceType type) throws PluginException;

    /** Deactivates the service of this id on the interface. */
    boolean s(long id, AidMode mode, InterfaceType type) throws PluginException;

    /** Data for the reader of the interface's active service. */
    void v(byte[] data, PayloadType type, InterfaceType to) throws PluginException;

    /** The files the plug-in holds. */
    ArrayList<FileKey> a() throws PluginException;

    /** The plug-in's file of this key; FILE_NOT_FOUND when it has none. */
    keystore.KeyStore2 c(FileKey key) throws PluginException;

    /** Hands a file's state to the plug-in. */
    void u(DeployableFile file) throws PluginException;

    /** Forgets the files and deactivates every service. */
    void b() throws PluginException;

    /** A value the plug-in stored encoded (Base64) as text. */
    String e(String encoded) throws PluginException;
}
