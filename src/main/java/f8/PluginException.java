/*
 * Carries the plug-in's ErrorRecord to SDK callers as an SdkException.
 */
package f8;

import core.ErrorRecord;
import sdk.SdkException;

public class PluginException extends SdkException {

    public PluginException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
