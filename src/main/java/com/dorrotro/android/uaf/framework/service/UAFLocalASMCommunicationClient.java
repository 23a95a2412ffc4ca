/*
 * Sends ASM requests to an ASM running inside this process, with no IPC involved.
 * getServiceModuleList loads UafLocalAsmAgent by reflection, calls its static instance(Context),
 * and stores the returned binder. It then reports the binder's "package,class" name as the single
 * module, or an empty array if loading fails. sendRequest calls process on that stored binder
 * synchronously, so a successful listing must come first. The post, wait and remove methods do
 * nothing.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;

import com.garletra.android.framework.service.Mfac;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.IUafAsmBinder;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ASM client for embedded ASM invocation.
 */
public class UAFLocalASMCommunicationClient implements ICommunicationClient
{
    private static final String TAG = UAFLocalASMCommunicationClient.class.getSimpleName();
    /**
     * Empty until getServiceModuleList succeeds; each later successful listing replaces the
     * binder.
     */
    private AtomicReference<IUafAsmBinder> mUafAsmBinder = new AtomicReference<>();

    @Override
    public long sendRequest(String serviceModuleName, String sType, Object clientRequest, ICommunicationClientResponse callerResponse)
    {
        ASMCommunicationClientRequest request = (ASMCommunicationClientRequest)clientRequest;
        // If the ASM throws AsmException, the caller still receives a response, and that response
        // is this empty string.
        String response = "";
        try
        {
            // Passes the request JSON, the caller's activity context and this application's
            // package name to the ASM.
            response = mUafAsmBinder.get().getAsmApi().process(request.sRequest, request.callerActivityContext, Mfac.Instance().getContext().getApplicationContext().getPackageName());
        }
        catch(AsmException e)
        {
            Logger.e(TAG, "Error while sending request", e);
        }
        // The callback runs before sendRequest returns, and the returned request id is always 0.
        callerResponse.onResponse(null, response);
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
        try
        {
            // Resolved at runtime; if the class is absent, ClassNotFoundException is logged and
            // the empty array below is returned.
            Class<? extends IUafAsmBinder> agent =
                    Class.forName("com.dorrotro.android.client.asm.api.uaf.UafLocalAsmAgent").asSubclass(IUafAsmBinder.class);

            Method instanceGetter = agent.getMethod("instance", Context.class);

            // invoke receives null as its target because instance is a static method.
            mUafAsmBinder.set((IUafAsmBinder)instanceGetter.invoke(null,
                    Mfac.Instance().getContext().getApplicationContext()));

            // Uses the "package,class" id format that the AIDL client also uses for its services.
            final String asm = mUafAsmBinder.get().getComponentName().getPackageName() + "," +
                    mUafAsmBinder.get().getComponentName().getClassName();
            Logger.i(TAG, "UAF Embedded ASM: " + asm);
            return new String[] { asm };
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
        {
           Logger.i(TAG, "msg", ex);
        }

        return new String[0];
    }
}
