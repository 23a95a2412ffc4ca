/*
 * Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.aidl.IUAFOperation, which is
 * published as an AIDL file in the FIDO UAF Application API and Transport Binding specification
 * (Android binding) and is packaged in no library. Written by hand as the code the aidl tool makes
 * from:
 *
 *   package org.fidoalliance.aidl;
 *   import org.fidoalliance.aidl.IUAFResponseListener;
 *   interface IUAFOperation {
 *       oneway void process(in Intent uafRequest, in IUAFResponseListener uafResponseListener);
 *   }
 *
 * Bound with the action org.fidoalliance.aidl.FIDO_OPERATION and the MIME type
 * application/fido.uaf_client+json; the client answers through the listener.
 */
package org.fidoalliance.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUAFOperation extends IInterface {

    void process(Intent uafRequest, IUAFResponseListener uafResponseListener) throws RemoteException;

    abstract class Stub extends Binder implements IUAFOperation {
        private static final String DESCRIPTOR = "org.fidoalliance.aidl.IUAFOperation";
        static final int TRANSACTION_process = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a proxy that
         * marshals calls to it.
         */
        public static IUAFOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUAFOperation) {
                return (IUAFOperation) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_process: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent uafRequest = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    IUAFResponseListener listener = IUAFResponseListener.Stub.asInterface(data.readStrongBinder());
                    process(uafRequest, listener);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The aidl tool also gives its Proxy a getInterfaceDescriptor method that returns
         * DESCRIPTOR; this Proxy has none.
         */
        private static class Proxy implements IUAFOperation {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void process(Intent uafRequest, IUAFResponseListener uafResponseListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (uafRequest != null) {
                        data.writeInt(1);
                        uafRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(uafResponseListener != null ? uafResponseListener.asBinder() : null);
                    mRemote.transact(TRANSACTION_process, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
