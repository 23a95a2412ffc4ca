/*
 * Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.aidl.IUAFResponseListener,
 * which is published as an AIDL file in the FIDO UAF Application API and Transport Binding
 * specification (Android binding) and is packaged in no library. Written by hand as the code the
 * aidl tool makes from:
 *
 *   package org.fidoalliance.aidl;
 *   interface IUAFResponseListener {
 *       oneway void onResult(in Intent uafResponse);
 *   }
 *
 * The client calls it with the result intent of an IUAFOperation.process call.
 */
package org.fidoalliance.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUAFResponseListener extends IInterface {

    void onResult(Intent uafResponse) throws RemoteException;

    abstract class Stub extends Binder implements IUAFResponseListener {
        private static final String DESCRIPTOR = "org.fidoalliance.aidl.IUAFResponseListener";
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a proxy that
         * marshals calls to it.
         */
        public static IUAFResponseListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUAFResponseListener) {
                return (IUAFResponseListener) local;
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
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent uafResponse = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    onResult(uafResponse);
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
        private static class Proxy implements IUAFResponseListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Intent uafResponse) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (uafResponse != null) {
                        data.writeInt(1);
                        uafResponse.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
