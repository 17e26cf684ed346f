package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for implementing a binder interface.
 */
public abstract class BinderStub extends Binder implements IInterface {
    /**
     * Attaches this object under the given descriptor.
     *
     * @param descriptor to be attached to this interface.
     * @see Binder#attachInterface(IInterface, String)
     */
    public BinderStub(String descriptor) {
        // Lets queryLocalInterface return this object for the same descriptor, so in-process
        // callers get it directly.
        this.attachInterface(this, descriptor);
    }

    /**
     * Retrieve the interface implementation.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Handle an IPC transaction.
     */
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Subclasses override this; false reports the code as unknown.
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions that Binder handles itself. Only
        // user codes must carry the interface token.
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws if the caller's interface token does not match this descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.handleTransaction(code, data, reply, flags);
    }
}
