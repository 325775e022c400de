/*
 * Wraps the ErrorRecord of a StateException raised while DeviceInfoManager reads or uploads.
 */
package fa;

import core.ErrorRecord;
import sdk.SdkException;

public class DeviceInfoException extends SdkException {

    public DeviceInfoException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
