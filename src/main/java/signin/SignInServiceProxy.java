/*
 * Client proxy for the ISignInService binder. startSignIn writes the account response and then the
 * callbacks binder into a parcel and sends them as transaction 12, so the receiver must read them
 * in that order.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.ParcelHelper;

public final class SignInServiceProxy extends BinderProxy {

	SignInServiceProxy(IBinder delegate) {
		super(delegate, "com.google.android.gms.signin.internal.ISignInService");
	}

	public final void startSignIn(AccountResponse account, SignInCallbacks callbacks) throws RemoteException {
		Parcel out = obtainParcel();
		ParcelHelper.writeParcelable(out, account);
		ParcelHelper.writeBinder(out, callbacks);
		transact(12, out);
	}

}
