/*
 * Checked exception for deploy operations; it carries the ErrorRecord passed in and returns it
 * through getError.
 */
package app.deploy;

import core.ErrorRecord;

import sdk.SdkException;

public class DeployException extends SdkException {

    public DeployException(ErrorRecord errorRecord) {
        super(errorRecord);
    }

    @Override
    public ErrorRecord getError() {
        return super.getError();
    }
}
