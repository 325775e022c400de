/*
 * Plays the remote sign-in service with a local Binder to exercise SignInServiceProxy. The proxy
 * parcels an AccountResponse. The Binder reads it and answers by sending an AuthorizationResponse
 * to the callbacks binder with transaction 8, which ends in
 * SignInCallbacksAdapter.onSignInResponse.
 */
package signin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import account.SignInAccount;
import auth.AuthAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the remote sign-in service with a local Binder and prints what crosses in both directions. */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void run() throws Exception {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // enforceInterface throws SecurityException when the proxy wrote a different
                // interface token.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                // The leading int is the presence flag for the parcelable: 1 means an
                // AccountResponse follows, anything else means null.
                AccountResponse account = data.readInt() == 1 ? AccountResponse.CREATOR.createFromParcel(data) : null;
                IBinder callbacks = data.readStrongBinder();
                System.out.println("service <- transaction " + code + ", account " + account.account.getValue());
                reply.writeNoException();

                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
                // Here the presence flag 1 is written, then the response, and the position is
                // rewound so the callbacks side reads from the start.
                answer.writeInt(1);
                new AuthorizationResponse(1, new AuthAccount(1, "token-for-" + account.account.getValue()), null).writeToParcel(answer, 0);
                answer.setDataPosition(0);
                System.out.println("service -> callbacks transaction 8");
                callbacks.transact(8, answer, Parcel.obtain(), 0);
                return true;
            }
        };
        SignInCallbacksAdapter callbacks = new SignInCallbacksAdapter() {
            @Override
            public void onSignInResponse(AuthorizationResponse response) {
                System.out.println("app <- sign-in response, token " + response.getAuthAccount().getValue());
            }
        };
        System.out.println("app -> startSignIn for ann@example.org");
        new SignInServiceProxy(service).startSignIn(new AccountResponse(1, new SignInAccount(1, "ann@example.org")), callbacks);
    }
}
