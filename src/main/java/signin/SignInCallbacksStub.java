/*
 * Receiving side of the ISignInCallbacks binder interface. dispatchTransaction reads each known
 * transaction's arguments in a fixed order. Only code 8 is passed on, to onSignInResponse; codes
 * 3, 4, 6, 7 and 9 are read and dropped. Unknown codes return false.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import auth.AuthAccount;
import binder.BinderStub;
import binder.ParcelHelper;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {

	public SignInCallbacksStub() {
		super("com.google.android.gms.signin.internal.ISignInCallbacks");
	}

	@Override
	protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
		switch (code) {
			case 3: {
				ParcelHelper.readParcelable(in, AuthAccount.CREATOR);
				ParcelHelper.readParcelable(in, SignInResult.CREATOR);
				ParcelHelper.finishRead(in);
				break;
			}
			case 4: {
				ParcelHelper.readParcelable(in, Status.CREATOR);
				ParcelHelper.finishRead(in);
				break;
			}
			case 6: {
				ParcelHelper.readParcelable(in, Status.CREATOR);
				ParcelHelper.finishRead(in);
				break;
			}
			case 7: {
				ParcelHelper.readParcelable(in, Status.CREATOR);
				ParcelHelper.readParcelable(in, GoogleSignInAccount.CREATOR);
				ParcelHelper.finishRead(in);
				break;
			}
			case 8: {
				AuthorizationResponse response = ParcelHelper.readParcelable(in, AuthorizationResponse.CREATOR);
				ParcelHelper.finishRead(in);
				onSignInResponse(response);
				break;
			}
			case 9: {
				ParcelHelper.readParcelable(in, ScopeListResult.CREATOR);
				ParcelHelper.finishRead(in);
				break;
			}
			default:
				return false;
		}
		// Reached only for handled codes, and for code 8 only after onSignInResponse has returned.
		out.writeNoException();
		return true;
	}

}
