/*
 * Base for calling-side binder proxies. A subclass takes a parcel from obtainParcel, writes its
 * arguments and hands it to transact with the call code. From then on transact owns the data
 * parcel and recycles it together with the reply, so the caller must not use it afterwards. The
 * reply is read only for a remote exception.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The calling end of a binder interface: each call goes to the remote binder with the interface token. */
public abstract class BinderProxy implements IInterface {
    private final IBinder delegate;
    private final String descriptor;

    protected BinderProxy(IBinder delegate, String descriptor) {
        this.delegate = delegate;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return delegate;
    }

    /** A parcel that starts with the interface token. */
    protected Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the call, waits for the reply and rethrows an exception that the remote side reported. */
    protected void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes this a two-way call, so it blocks until the remote side has replied.
            delegate.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
