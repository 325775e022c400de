/*
 * Wraps the sign-in service's access token together with its version code. CREATOR is built from
 * the constructor and an empty array, for reading instances back from a parcel.
 */
package auth;

import android.os.Parcelable;

import safeparcel.VersionedValue;

/** Part of the sign-in service's answers: a version and the access token. */
public final class AuthAccount extends VersionedValue {

    public static final Parcelable.Creator<AuthAccount> CREATOR = creator(AuthAccount::new, new AuthAccount[0]);

    public AuthAccount(int versionCode, String value) {
        super(versionCode, value);
    }
}
