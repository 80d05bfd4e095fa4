/*
 * Defines a one-method binder callback that carries a license string from one process to another.
 * A holder of an IBinder gets an implementation from Stub.asInterface: the local object when the
 * binder lives in this process, otherwise a Proxy. The Proxy writes the interface token and the
 * string into a Parcel and sends transaction code 1. On the receiving side, Stub.onTransact checks
 * the token, reads the string back and calls the concrete responseLicense. Both sides must write
 * and read the fields in the same order.
 */
package ru.pelnetia.vknotification.premium;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseServiceListener extends IInterface {
    void responseLicense(String strLicense) throws RemoteException;

    public static abstract class Stub extends Binder implements ILicenseServiceListener {

        /**
         * The Proxy sends this code and onTransact dispatches on it, so the two must stay equal.
         */
        static final int TRANSACTION_responseLicense = 1;
        /**
         * The Proxy writes this token into every request and enforceInterface compares it on
         * arrival; it is also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "ru.pelnetia.vknotification.premium.ILicenseServiceListener";

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object, so callers
            // in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface finds the attached object only for a binder in this process;
                // for a remote binder it yields null, and calls are wrapped in a Proxy instead.
                return (iin != null && iin instanceof ILicenseServiceListener) ? (ILicenseServiceListener) iin : new ILicenseServiceListener.Stub.Proxy(obj);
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
                case TRANSACTION_responseLicense: {
                    // A request whose token differs from DESCRIPTOR makes enforceInterface throw,
                    // so responseLicense is never reached.
                    data.enforceInterface(DESCRIPTOR);
                    String strLicense = data.readString();
                    this.responseLicense(strLicense);
                    // The Proxy's readException consumes this header; it is written only after
                    // responseLicense has returned.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the two handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseServiceListener {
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

            public void responseLicense(String strLicense) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strLicense);
                    // Flags 0 make this a two-way call that waits for the other side's onTransact
                    // to finish.
                    this.mRemote.transact(Stub.TRANSACTION_responseLicense, _data, _reply, 0);
                    // Rethrows here any exception that the remote side reported in the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
