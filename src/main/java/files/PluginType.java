/*
 * Parsed by valueOf from the update's plugin string, so an unlisted name fails the parse.
 */
package files;

/** The plug-in a file is meant for; this SDK serves PL1. */
public enum PluginType {
    PL1,
    PL2
}
