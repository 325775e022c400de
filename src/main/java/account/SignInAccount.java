/*
 * A parcelable version-and-string value whose CREATOR is built by VersionedValue's creator helper
 * from this constructor.
 */
package account;

import android.os.Parcelable;

import safeparcel.VersionedValue;

/** Part of the sign-in service's answers: a version and the account name. */
public final class SignInAccount extends VersionedValue {

    public static final Parcelable.Creator<SignInAccount> CREATOR = creator(SignInAccount::new, new SignInAccount[0]);

    public SignInAccount(int versionCode, String value) {
        super(versionCode, value);
    }
}
