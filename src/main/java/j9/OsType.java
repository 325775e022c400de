/*
 * The operating-system types StorageManager stores; ANDROID is the only one.
 */
package j9;

public enum OsType {
    ANDROID
}
