/*
 * Base for receiving-side binders. The constructor registers this object under the descriptor, so
 * a lookup of that interface within the same process finds it. onTransact checks the caller's
 * interface token and passes calls in the user code range to the subclass's dispatchTransaction.
 * Other codes, and codes the subclass declines, fall through to Binder's own handling.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The receiving end of a binder interface: checks the interface token and dispatches each call. */
public abstract class BinderStub extends Binder implements IInterface {
    private final String descriptor;

    protected BinderStub(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            // enforceInterface throws SecurityException when the token differs, before any
            // argument is read.
            data.enforceInterface(descriptor);
            if (dispatchTransaction(code, data, reply, flags)) {
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    /** Handles one call; false for a code this interface does not have. */
    protected abstract boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags);
}
