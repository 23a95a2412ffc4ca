/*
 * Finds installed services that handle the UAF ASM MIME type, binds to each over AIDL, and keeps
 * the connected IUafAsmService stubs in a map keyed by "package,class". getServiceModuleList
 * starts the binds and waits up to 30 seconds on a semaphore that onServiceConnected releases once
 * per connection, then returns the map's keys. sendRequest looks a stub up by one of those keys
 * and makes a blocking remote call. The map is shared between the calling thread and the
 * connection callbacks, so it is read and changed only under this instance's lock. getService
 * drops stubs whose binder no longer answers a ping, so a later listing binds them again.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.garletra.android.framework.service.Mfac;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;
import com.dorrotro.android.uaf.asm.service.IUafAsmService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * ASM client for remote ASM service invocation via AIDL.
 */
public class UAFServiceASMCommunicationClient implements ServiceConnection, ICommunicationClient
{
    private static final String TAG = UAFServiceASMCommunicationClient.class.getSimpleName();
    private Map<String, IUafAsmService> mAsmServiceMap = null;

    /**
     * Recreated with zero permits on each listing; each connection callback adds one permit.
     */
    private Semaphore mServiceLock = null;

    public UAFServiceASMCommunicationClient() {
        super();

        mAsmServiceMap = new HashMap<>();
    }

    @Override
    public long sendRequest(String serviceModuleName, String sType, Object clientRequest, ICommunicationClientResponse callerResponse)
    {
        Logger.i(TAG, "Sending request to remote ASM service " + serviceModuleName);
        ASMCommunicationClientRequest request = (ASMCommunicationClientRequest)clientRequest;

        // Stays null, and is passed to the caller as null, when the service is unknown or dead, or
        // when the remote call fails.
        String result = null;
        try {
            final IUafAsmService service = getService(serviceModuleName);
            if (service != null) {
                // Synchronous binder call on the calling thread.
                result = service.sendRequest(request.sRequest);
            }
        } catch (RemoteException ex) {
            Logger.e(TAG, "Failed to connect to remote service.", ex);
        }

        callerResponse.onResponse(null, result);
        return 0;
	}

    @Override
    public void postRequest(String serviceModuleName, String sType, Object clientRequest) {
    }

    @Override
    public void waitForResponse(long rid) {
    }

    @Override
    public void removeRequest(long rid) {
    }

    @Override
    public String[] getServiceModuleList(String sType)
    {
        int numBinds = 0;

        mServiceLock = new Semaphore(0, false);

        final Context appContext = Mfac.Instance().getContext().getApplicationContext();

        final AppFinder appFinder = new AppFinder(appContext, "application/fido.uaf_asm+json");
        final List<ResolveInfo> resolveInfos = appFinder.getServiceApps();

        // With usePreloadedOnly set, user-installed apps are removed so only preloaded ASMs are
        // bound.
        if (AppSDKConfig.getInstance(appContext).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean()) {
            appFinder.removeUserApps(resolveInfos);
        }

        // Creates an intent for the Service to run. Will be resolved when the bind method is called.
        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.aidl.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");

        for(final ResolveInfo info : resolveInfos) {
            // Built in the same format that onServiceConnected uses for its key, so a service that
            // is already connected and still alive is not bound again.
            final String serviceId = info.serviceInfo.packageName + "," + info.serviceInfo.name;

            if(getService(serviceId) == null) {
                // The shared intent is narrowed to one package per bind, and the action and type
                // select the service within it.
                intent.setPackage(info.serviceInfo.applicationInfo.packageName);
                try {
                    if (appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                        // Only successful binds are counted, so the wait below expects one release
                        // per counted bind.
                        numBinds++;
                    }
                } catch (SecurityException ex) {
                    Logger.e(TAG, "Unable to bind service:" + serviceId, ex);
                }
            }
        }

        try {
            /* wait until all bound services connect or the timeout elapses */
            mServiceLock.tryAcquire(numBinds, 30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.e(TAG, "Error while acquiring service lock ", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            Logger.i(TAG, "UAF AIDL ASM list: " + mAsmServiceMap.keySet());

            // The keys include services connected during earlier listings, not just those bound in
            // this call.
            return mAsmServiceMap.keySet().toArray(new String[mAsmServiceMap.size()]);
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        String moduleName = name.getPackageName() + "," + name.getClassName();

        Logger.i(TAG, "Connected to remote ASM service " + moduleName);
        synchronized (this) {
            mAsmServiceMap.put(moduleName, IUafAsmService.Stub.asInterface(service));
        }

        // Released outside the lock, one permit per connection, to wake the wait in
        // getServiceModuleList.
        mServiceLock.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (this) {
            // Dropping the entry makes the next listing bind this service again. The connection
            // stays bound, as it serves every ASM, and connects again when the service restarts.
            mAsmServiceMap.remove(name.getPackageName() + "," + name.getClassName());
        }
    }

    private synchronized IUafAsmService getService(String name) {
        IUafAsmService result = mAsmServiceMap.get(name);
        if (result != null) {
            // A failed ping means the remote side is gone; the entry is removed so the next
            // listing binds that service again.
            if (!result.asBinder().pingBinder()) {
                result = null;
                mAsmServiceMap.remove(name);
            }
        }
        return result;
    }
}
