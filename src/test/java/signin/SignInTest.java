/*
 * Tests the sign-in Parcelable models and the binder glue around them. Models are written to a
 * Parcel and read back through their CREATOR, including a hand-built safe-parcel with reordered
 * and unknown fields. Results are checked for the Status they map to. Raw transactions check that
 * SignInCallbacksAdapter decodes or refuses its codes and that SignInServiceProxy writes
 * transaction 12.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import account.ConsentRequest;
import account.SignInAccount;
import auth.AuthAccount;
import safeparcel.ParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The read position must be set back to 0 after writing, or the creator reads from the end of
     * the data.
     */
    private static <T> T roundTrip(Parcelable model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void modelsComeBackFromTheirCreators() {
        AccountResponse account = roundTrip(new AccountResponse(3, new SignInAccount(1, "ann@example.org")), AccountResponse.CREATOR);
        assertEquals(3, account.versionCode);
        assertEquals("ann@example.org", account.account.getValue());

        AuthorizationResponse authorization = roundTrip(
                new AuthorizationResponse(1, new AuthAccount(1, "token-1"), null), AuthorizationResponse.CREATOR);
        assertEquals("token-1", authorization.getAuthAccount().getValue());
        assertNull(authorization.getConsentRequest());

        ScopeListResult scopes = roundTrip(new ScopeListResult(List.of("email", "profile"), "t"), ScopeListResult.CREATOR);
        // A non-null token string maps to success; see resultsReportTheirStatus.
        assertSame(Status.RESULT_SUCCESS, scopes.getStatus());
        SignInResult result = roundTrip(new SignInResult(2, 0, new Intent("resolve")), SignInResult.CREATOR);
        assertSame(Status.RESULT_SUCCESS, result.getStatus());
    }

    @Test
    public void fieldsAreReadInAnyOrderUnknownOnesSkippedAndABadHeaderRefused() {
        Parcel parcel = Parcel.obtain();
        // The token from beginHeader is handed to finishHeader to close the header once the fields
        // are written.
        int token = ParcelWriter.beginHeader(parcel);
        // Field 9 is unknown and written first, and fields 2 and 1 come in reverse order; the
        // creator still finds version 4 and the account.
        ParcelWriter.writeString(parcel, 9, "from a newer version", false);
        ParcelWriter.writeParcelable(parcel, 2, new SignInAccount(1, "bob@example.org"), 0, false);
        ParcelWriter.writeInt(parcel, 1, 4);
        ParcelWriter.finishHeader(parcel, token);
        parcel.setDataPosition(0);
        AccountResponse response = AccountResponse.CREATOR.createFromParcel(parcel);
        assertEquals(4, response.versionCode);
        assertEquals("bob@example.org", response.account.getValue());

        parcel.setDataPosition(0);
        // Overwrites the header's first int with one whose upper 16 bits are all set, which the
        // creator refuses.
        parcel.writeInt(0xFFFF0000 | 1234);
        parcel.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> AccountResponse.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void resultsReportTheirStatus() {
        // A null token gives RESULT_INTERNAL_ERROR, while an empty one gives success.
        assertSame(Status.RESULT_INTERNAL_ERROR, new ScopeListResult(List.of(), null).getStatus());
        assertSame(Status.RESULT_SUCCESS, new ScopeListResult(List.of(), "").getStatus());
        // A SignInResult with -1 is an internal error, while the default one is success.
        assertSame(Status.RESULT_INTERNAL_ERROR, new SignInResult(2, -1, null).getStatus());
        assertSame(Status.RESULT_SUCCESS, new SignInResult().getStatus());
    }

    /**
     * Writes what a remote caller would: the callbacks' interface token, 1 to mark a non-null
     * Parcelable, then the argument. It rewinds before transact, which answers whether the code
     * was handled.
     */
    private static boolean call(IBinder binder, int code, Parcelable argument, Parcel reply) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        data.writeInt(1);
        argument.writeToParcel(data, 0);
        data.setDataPosition(0);
        return binder.transact(code, data, reply, 0);
    }

    @Test
    public void callbackTransactionsAreDecodedAnsweredOrRefused() throws Exception {
        AuthorizationResponse[] received = new AuthorizationResponse[1];
        SignInCallbacksAdapter callbacks = new SignInCallbacksAdapter() {
            @Override
            public void onSignInResponse(AuthorizationResponse response) {
                received[0] = response;
            }
        };
        Parcel reply = Parcel.obtain();
        // Code 8 is decoded as an AuthorizationResponse and passed to onSignInResponse.
        assertTrue(call(callbacks, 8, new AuthorizationResponse(1, null, new ConsentRequest(1, "email")), reply));
        assertEquals("email", received[0].getConsentRequest().getValue());
        reply.setDataPosition(0);
        // readException throws if the reply holds an exception, so this proves a clean reply was
        // written.
        reply.readException();

        // Codes 4 and 9 are accepted by the default adapter; the unknown code 20 answers false.
        assertTrue(call(callbacks, 4, Status.RESULT_CANCELED, Parcel.obtain()));
        assertTrue(call(callbacks, 9, new ScopeListResult(List.of("email"), "t"), Parcel.obtain()));
        assertFalse(call(callbacks, 20, Status.RESULT_SUCCESS, Parcel.obtain()));
    }

    @Test
    public void startSignInSendsTransaction12WithTokenAccountAndCallbacks() throws Exception {
        SignInCallbacksAdapter callbacks = new SignInCallbacksAdapter();
        Object[] seen = new Object[3];
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy must write the service's interface token first, then the presence
                // flag, the AccountResponse and the callbacks binder, in that order.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                seen[0] = code;
                seen[1] = data.readInt() == 1 ? AccountResponse.CREATOR.createFromParcel(data) : null;
                seen[2] = data.readStrongBinder();
                reply.writeNoException();
                return true;
            }
        };
        new SignInServiceProxy(remote).startSignIn(new AccountResponse(1, new SignInAccount(1, "cy@example.org")), callbacks);
        assertEquals(12, seen[0]);
        assertEquals("cy@example.org", ((AccountResponse) seen[1]).account.getValue());
        // In one process the binder read back is the callbacks object itself.
        assertSame(callbacks, seen[2]);
    }
}
