/*
 * Declares two calls to a licence service across a Binder, together with the client code that
 * carries them. asInterface returns the object itself when the binder belongs to this process and
 * otherwise wraps it in Proxy. Proxy's methods write DESCRIPTOR and the arguments into a Parcel,
 * transact with a fixed code and rethrow any exception written into the reply.
 */
package ru.pelnetia.vknotification.premium;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the separate ".premium" licence app. The answer comes back through
 * ILicenseServiceListener.
 */
public interface ILicenseService extends IInterface {
    void registerCallback(ILicenseServiceListener listener) throws RemoteException;

    void queryLicense() throws RemoteException;

    public static abstract class Stub extends Binder implements ILicenseService {

        /**
         * The receiving side must use these same codes and this descriptor to route each call to
         * its method.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_queryLicense = 2;
        private static final String DESCRIPTOR = "ru.pelnetia.vknotification.premium.ILicenseService";

        public static ILicenseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface returns an object only for a binder created in this process
                // under DESCRIPTOR. For any other binder, calls go through a Proxy.
                return (iin != null && iin instanceof ILicenseService) ? (ILicenseService) iin : new ILicenseService.Stub.Proxy(obj);
            }
        }

        private static class Proxy implements ILicenseService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallback(ILicenseServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 makes the call synchronous, so it blocks until the service replies.
                    // readException then rethrows a failure the service wrote into the reply.
                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void queryLicense() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_queryLicense, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
