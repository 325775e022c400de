/*
 * Parcelable sign-in response holding a version code, an AuthAccount and a ConsentRequest, which
 * callers reach through the getters. writeToParcel frames them in a header block as fields 1, 2
 * and 3, the ids AuthorizationResponseCreator reads. SignInCallbacksStub receives it in
 * transaction 8 and passes it to onSignInResponse.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.ConsentRequest;
import auth.AuthAccount;
import safeparcel.ParcelableBase;
import safeparcel.ParcelWriter;

public final class AuthorizationResponse extends ParcelableBase {

	public final static Parcelable.Creator<AuthorizationResponse> CREATOR = new AuthorizationResponseCreator();

	final int versionCode;

	private final AuthAccount authAccount;
	private final ConsentRequest consentRequest;

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int token = ParcelWriter.beginHeader(out);
		ParcelWriter.writeInt(out, 1, versionCode);
		ParcelWriter.writeParcelable(out, 2, authAccount, flags, false);
		ParcelWriter.writeParcelable(out, 3, consentRequest, flags, false);
		ParcelWriter.finishHeader(out, token);
	}

	AuthorizationResponse(int versionCode, AuthAccount authAccount, ConsentRequest consentRequest) {
		this.versionCode = versionCode;
		this.authAccount = authAccount;
		this.consentRequest = consentRequest;
	}

	public final AuthAccount getAuthAccount() {
		return authAccount;
	}

	public final ConsentRequest getConsentRequest() {
		return consentRequest;
	}

}
