/*
 * Wraps the client side of a Binder call. newRequestParcel starts a request with the interface
 * token, and transact sends it, checks the reply for a remote exception and hands the reply to the
 * caller.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for implementing a Binder client proxy.
 */
public abstract class BinderProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * Always recycles data, so callers must not reuse it afterwards. The returned reply is owned
     * by the caller. It is recycled here only if a RuntimeException escapes, including one
     * rethrown by readException.
     */
    public final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        // The token written here is the one that BinderStub.onTransact checks with
        // enforceInterface for user transaction codes.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
