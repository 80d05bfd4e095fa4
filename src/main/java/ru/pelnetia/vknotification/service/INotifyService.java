/*
 * Defines a one-method binder interface through which a client asks NotifyService to restart its
 * timer. Stub.asInterface returns the local implementation for a binder in the same process and a
 * Proxy otherwise. The Proxy sends only the interface token under transaction code 1.
 * Stub.onTransact verifies that token, calls restartTimer and replies with an empty exception
 * header, which the Proxy reads back.
 */
package ru.pelnetia.vknotification.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotifyService extends IInterface {
    void restartTimer() throws RemoteException;

    public static abstract class Stub extends Binder implements INotifyService {

        /**
         * Sent by the Proxy and checked by enforceInterface, so the client and the service must
         * use the same string.
         */
        private static final String DESCRIPTOR = "ru.pelnetia.vknotification.service.INotifyService";
        /**
         * Shared by the Proxy's transact call and the switch in onTransact.
         */
        static final int TRANSACTION_restartTimer = 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface return this object directly
            // for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INotifyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder from another process has no local interface, so calls go through a
                // Proxy that parcels them.
                return (iin != null && iin instanceof INotifyService) ? (INotifyService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_restartTimer: {
                    // The request carries no arguments, so verifying the token is all that is read
                    // from data.
                    data.enforceInterface(DESCRIPTOR);

                    this.restartTimer();
                    // Written only after restartTimer returns; the Proxy's readException expects
                    // this header.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INotifyService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void restartTimer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call wait until the service has finished restartTimer.
                    this.mRemote.transact(Stub.TRANSACTION_restartTimer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block frees both parcels whether or not the transaction
                    // succeeds.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
