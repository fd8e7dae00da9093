/*
 * Base class of the binder proxies. obtainData starts a parcel with the interface token, callers
 * add their arguments, and send issues a one-way transaction and then recycles the parcel.
 */
package service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder service: writes the interface token, then sends one-way calls.
 */
public class ProxyBase implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public ProxyBase(IBinder remote, String descriptor, int mode) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public final Parcel obtainData() {
        Parcel parcel = Parcel.obtain();
        // The token must come first, so the remote side can check the descriptor before it reads
        // any arguments.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Sends the call one-way and recycles the parcel, even when the call fails.
     */
    public final void send(Parcel data, int code) {
        try {
            // A one-way call takes no reply parcel and does not wait for the remote side.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // RemoteException is checked, so it is rethrown unchecked and callers need no throws
            // clause.
            throw e.rethrowAsRuntimeException();
        } finally {
            // After send, the parcel has been recycled, and callers must not use it again.
            data.recycle();
        }
    }
}
