/*
 * Defines a Binder IPC interface with one call, which takes a request string and returns a
 * response string. Stub is the service-side base class: onTransact unpacks transaction 1 and calls
 * the implementation's sendRequest. Proxy is the client side: it writes the interface token and
 * the request into a Parcel, transacts, then reads the exception status and the string.
 * asInterface hands back the local object when it lives in the same process, and otherwise wraps
 * the binder in a Proxy.
 */
package com.dorrotro.android.uaf.asm.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUafAsmService extends IInterface {
    abstract class Stub extends Binder implements IUafAsmService {
        /**
         * Both sides must use the same descriptor: Proxy writes it as the interface token and
         * onTransact checks it with enforceInterface.
         */
        private static final String DESCRIPTOR = "com.dorrotro.android.uaf.asm.service.IUafAsmService";
        /**
         * Stub and Proxy must agree on this code, or the call falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_sendRequest = 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        @SuppressWarnings("WeakerAccess")
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IUafAsmService interface,
         * generating a proxy if needed.
         */
        @SuppressWarnings("WeakerAccess")
        public static IUafAsmService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface in this
            // process, which lets same-process calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUafAsmService) {
                return (IUafAsmService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendRequest: {
                    // enforceInterface throws when the token does not match, and the reads must
                    // mirror the Proxy's writes: token, then string.
                    data.enforceInterface(DESCRIPTOR);

                    String request = data.readString();
                    String response = sendRequest(request);
                    // The no-exception header comes before the result, so the Proxy's
                    // readException sees a status before it reads the string.
                    reply.writeNoException();
                    reply.writeString(response);
                    return true;
                }
            }
            // Codes other than the two handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IUafAsmService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @SuppressWarnings("WeakerAccess")
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String sendRequest(String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(request);
                    // Flag 0 makes this a synchronous call that blocks until the reply Parcel is
                    // filled.
                    mRemote.transact(TRANSACTION_sendRequest, data, reply, 0);
                    reply.readException();

                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    String sendRequest(String request) throws RemoteException;
}
