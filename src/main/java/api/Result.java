/*
 * Exposes one Play services Status for a sign-in result.
 */
package api;

import com.google.android.gms.common.api.Status;

/** A result of the sign-in service, with its status. */
public interface Result {

    Status getStatus();
}
