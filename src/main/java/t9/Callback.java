/*
 * Has one abstract method, so callers may pass it as a lambda.
 */
package t9;

import core.ErrorRecord;

/** Told the result of the first registration step. */
public interface Callback {

    void onResult(ErrorRecord result);
}
