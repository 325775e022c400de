/*
 * One message kind only, set in each LcMessage's type field.
 */
package j9;

/** The kind of an LC message: LCPROJ carries a reader's project data. */
public enum MessageType {
    LCPROJ
}
