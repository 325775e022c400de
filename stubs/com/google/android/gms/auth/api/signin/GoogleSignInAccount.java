// Stand-in for the signed-in account of Google's sign-in service (play-services-auth is not
// served): only its CREATOR is used, to read the account that callback 7 carries.
package com.google.android.gms.auth.api.signin;

import android.os.Parcelable;

import safeparcel.VersionedValue;

public final class GoogleSignInAccount extends VersionedValue {

    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR =
            creator(GoogleSignInAccount::new, new GoogleSignInAccount[0]);

    public GoogleSignInAccount(int versionCode, String email) {
        super(versionCode, email);
    }
}
