/*
 * Library states: setup finished, enabled, disabled, and three kinds of error.
 */
package lib;

/** The states a library reports to its listener. */
public enum LibState {
    LibStateInitDone,
    LibStateEnabled,
    LibStateDisabled,
    LibStateErrorGeneral,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated
}
