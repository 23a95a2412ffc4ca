/*
 * Binds to a UAF client's AIDL service, forwards request intents to it and returns each response
 * through an ICommunicationClientResponse. One shared instance holds the current Connection. init
 * binds, and onServiceConnected sends a message to the given handler. In ensureConnection that
 * handler runs on the main thread and releases the semaphore that process waits on before calling
 * the remote operation. A dead or missing binding is dropped and rebound on the next process call,
 * and remote failures unbind so that the next call starts over.
 */
package com.dorrotro.android.uaf.framework.agent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.concurrent.Semaphore;

import org.fidoalliance.aidl.IUAFOperation;
import org.fidoalliance.aidl.IUAFResponseListener;

public class UafAppSdkAidl {

    public static class ServiceException extends Exception {
        private static final long serialVersionUID = 1L;

        ServiceException(String message) {
            super(message);
        }

    }

    /**
     * Wraps one service binding. operation is set when the service connects and cleared on
     * disconnect or unbind, so null means there is no usable remote interface.
     */
    static class Connection {
        private static final String TAG = Connection.class.getSimpleName();

        private IUAFOperation operation = null;
        private ServiceConnection serviceConnection = null;
        private Context context = null;

        Connection(final Context context, final Handler handler) throws ServiceException {
            super();
            if (handler == null || context == null) {
                throw new ServiceException("Invalid parameter exception");
            }
            this.context = context;
            operation = null;
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder binder) {

                    operation = IUAFOperation.Stub.asInterface(binder);
                    // Sends message 0 to the caller's handler; the handler decides what it means.
                    handler.sendEmptyMessage(0);

                }

                public void onServiceDisconnected(ComponentName arg0) {
                    operation = null;
                }

            };
        }

        boolean bind(String packageName) {
            Intent intent;
            intent = new Intent("org.fidoalliance.aidl.FIDO_OPERATION").setPackage(packageName);
            // Without a configured custom client the intent also carries the UAF client MIME type,
            // which narrows the services that match.
            if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) == null
                    || AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() == null) {
                intent.setType("application/fido.uaf_client+json");
            }
            // A true result only means the bind request was accepted; operation stays null until
            // onServiceConnected runs.
            return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        void unbind() {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "failed unbinding service", e);
            }
            operation = null;
        }

        void process(Intent requestIntent, ICommunicationClientResponse response) throws ServiceException {
            try {
                // Drops the shared connection so the next process call binds again.
                if (operation == null) {
                    instance.disconnect();
                    throw new ServiceException("Service disconnected");
                }
                // Each call gets its own listener, which sends the parsed response to the callback
                // it was given.
                operation.process(requestIntent, new UafAppSdkAidl.IUAFResponseListenerImpl(response));
            } catch (RemoteException e) {
                instance.disconnect();
                throw new ServiceException("Remote exception");
            }
        }
    }

    public static class IUAFResponseListenerImpl extends IUAFResponseListener.Stub {

        private final ICommunicationClientResponse response;

        public IUAFResponseListenerImpl(ICommunicationClientResponse response) {
            this.response = response;
        }

        @Override
        public void onResult(Intent intent) throws RemoteException {
            // The first argument is passed as null, and only the parsed UAF intent carries data.
            response.onResponse(null, UafIntentParser.parseUafResponseIntent(intent));
        }
    }

    private static final String TAG = UafAppSdkAidl.class.getSimpleName();
    private static UafAppSdkAidl instance = null;
    /**
     * Each message to handler adds one permit, and ensureConnection takes one after an init that
     * succeeds.
     */
    private final Semaphore semaphore = new Semaphore(0, true);
    private Connection connection = null;

    private String packageName = null;
    private static Context appContext = null;

    /**
     * Runs on the main looper, so the release that follows onServiceConnected happens on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            semaphore.release();
        }
    };

    public static UafAppSdkAidl Instance() {
        synchronized (UafAppSdkAidl.class) {
            if (instance == null) {
                instance = new UafAppSdkAidl();
            }
        }
        return instance;
    }

    private UafAppSdkAidl() {
    }

    /**
     * If the context differs from the stored one, the old binding is removed first, so a new
     * binding uses the latest context.
     */
    public ResultType init(Context context, Handler handler, String packageName) {
        this.packageName = packageName;
        synchronized (UafAppSdkAidl.class) {
            if (appContext == null) {
                appContext = context;
            } else if (!appContext.equals(context)) {
                disconnect();
                appContext = context;
            }
        }
        if (connection == null) {
            try {
                Connection newConnection = new Connection(appContext, handler);
                if (newConnection.bind(packageName)) {
                    connection = newConnection;
                    return ResultType.SUCCESS;
                } else {
                    // Sends the message even when binding fails, so a handler waiting for it is
                    // not left blocked.
                    handler.sendEmptyMessage(0);
                    return ResultType.NOT_INSTALLED;
                }
            } catch (ServiceException e) {
                instance.disconnect();
                return ResultType.NOT_INSTALLED;
            }

        } else {
            Logger.i(TAG, "Connection already exist");
            // An existing connection still gets a message, so each init call produces one.
            handler.sendEmptyMessage(0);
            return ResultType.SUCCESS;
        }
    }

    private void disconnect() {
        if (connection != null) {
            connection.unbind();
        }
        connection = null;
    }

    public void process(Intent intent, ICommunicationClientResponse response) throws ServiceException {
        ensureConnection().process(intent, response);
    }

    private Connection ensureConnection() throws ServiceException {
        if (connection != null) {
            // A null operation means the service never connected or has disconnected, and a failed
            // ping means its process is gone; in both cases the binding is dropped.
            if (connection.operation == null) {
                UafAppSdkAidl.instance.disconnect();
            } else {
                if (!connection.operation.asBinder().pingBinder()) {
                    UafAppSdkAidl.instance.disconnect();
                }
            }
        }

        if (connection == null) {
            try {
                // A non-SUCCESS init is turned into ServiceException through the
                // InterruptedException catch. On success the thread blocks, with no timeout, until
                // the handler releases a permit.
                if (!UafAppSdkAidl.instance.init(appContext, handler, packageName).equals(ResultType.SUCCESS)) {
                    throw new InterruptedException();
                } else {
                    semaphore.acquire();
                }
            } catch (InterruptedException e) {
                throw new ServiceException("Fido not connected");
            }
            // Checked again after waiting, since getting the permit does not by itself show that a
            // binding is held.
            if (connection == null) {
                throw new ServiceException("Fido not connected");
            }
        }
        return connection;
    }
}
