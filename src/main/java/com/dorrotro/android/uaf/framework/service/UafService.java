/*
 * Android bound service that exposes the UAF operation AIDL interface, returning a new binder on
 * each bind.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorrotro.android.client.utils.Logger;

import org.fidoalliance.aidl.IUAFOperation;
import org.fidoalliance.aidl.IUAFResponseListener;
import org.fidoalliance.uaf.client.UAFMessage;

public class UafService extends Service {

    private static final String TAG = UafService.class.getSimpleName();

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind: " + intent.toString());
        return new UafServiceImpl();
    }

    public class UafServiceImpl extends IUAFOperation.Stub {
        @Override
        public void process (Intent intent, IUAFResponseListener cb) throws RemoteException
        {
            Logger.d(TAG, "AIDL process called");
            UafIntentProcessor intentProcessor = new UafIntentProcessor();
            Intent uafMessage = intentProcessor.processIntent(intent, getApplicationContext(), false);
            // The intent is processed with the application context, then the result is passed to
            // the listener synchronously. A RemoteException from the listener propagates to the
            // binder caller.
            cb.onResult(uafMessage);
        }
    }
}
