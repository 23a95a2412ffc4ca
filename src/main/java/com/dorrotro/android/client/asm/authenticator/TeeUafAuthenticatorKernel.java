/*
 * Forwards raw UAF request bytes to a separately installed crypto service over a bound remote
 * interface and returns the decoded reply. The constructor only prepares a ServiceConnection;
 * ServiceBind must run, ideally off the main thread, before processRequest can reach the service.
 * The connection callback stores the service proxy in a volatile field and releases a fair
 * semaphore, which is what the thread blocked in ServiceBind waits on. Requests travel as a Base64
 * String and the returned String is Base64-decoded back into bytes.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService;
import com.dorrotro.authenticator.AKException;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class TeeUafAuthenticatorKernel implements IAuthenticatorKernel {
    private static final String TAG = TeeUafAuthenticatorKernel.class.getSimpleName();

    /**
     * Static, so all instances share the application context of the most recently constructed one.
     */
    private static Context mContext = null;

    /**
     * Written by the connection callbacks and read by processRequest on other threads, hence
     * volatile.
     */
    private volatile IFidoCryptoService mRemoteService;

    private ServiceConnection mRemoteConnection;
    /**
     * Starts with zero permits, so acquire blocks until onServiceConnected releases one.
     */
    private Semaphore mSemaphore = new Semaphore(0, true);

    /**
     * Binding does not happen here; callers must call ServiceBind afterwards.
     */
    public TeeUafAuthenticatorKernel(Context appContext, IMatcher matcher) throws AKException {
        mContext = appContext.getApplicationContext();

        mRemoteConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mRemoteService = IFidoCryptoService.Stub.asInterface(service);
                // Wakes the thread waiting in ServiceBind.
                mSemaphore.release();
            }

            public void onServiceDisconnected(ComponentName name) {
                // From here until a reconnect, processRequest returns null; no permit is released.
                mRemoteService = null;
            }
        };

    }

    /**
     * Does nothing while a service proxy is already held.
     */
    public void ServiceBind() {
        Intent tmpServiceIntent = new Intent ("com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService");
        tmpServiceIntent.setPackage("com.dorrotro.android.tee.fidocryptoservice");
        if (mRemoteService == null) {
            // Permits left by an earlier connection must not end the wait below early.
            mSemaphore.drainPermits();
            mContext.bindService (tmpServiceIntent, mRemoteConnection, Context.BIND_AUTO_CREATE);

            // Connection callbacks are delivered on the main thread, so waiting here would never
            // end; the call returns at once and the proxy appears later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Logger.w(TAG, "ServiceBind: the function is called on the main thread.");
                return;
            }
            try {
                // No timeout: blocks for as long as the service does not connect.
                mSemaphore.acquire();
            } catch (InterruptedException exc) {
                Logger.e(TAG, "ServiceBind: wait for remote connection was interrupted.", exc);
            }

        }
    }

    @Override
    public boolean postProcess() {
        return true;
    }


    @Override
    public byte[] processRequest(byte[] uafRequestBytes, Map<AKDataKeys, Object> extraData) {

        // A local copy keeps a disconnect between the null check and the call from turning into a
        // NullPointerException.
        final IFidoCryptoService remoteService = mRemoteService;
        if (null == remoteService) {
            Logger.e(TAG, "processRequest: The remote service is unavailable");
            return null;
        }

        byte[] uafResponseBytes = null;

        // Copies the request into a buffer of the exact length, so array() returns the same bytes;
        // a 3-byte request gives a 3-byte array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(uafRequestBytes.length);
        byteBuffer.put(uafRequestBytes);
        byte[] byteArray = byteBuffer.array();

        // DEFAULT adds line breaks, which the DEFAULT decoder below accepts.
        String requestBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

        try {
            String serializedUafResponse = remoteService.process(requestBase64);
            // A RemoteException leaves uafResponseBytes null, so the caller gets null both here
            // and when unbound.
            uafResponseBytes = Base64.decode(serializedUafResponse, Base64.DEFAULT);
        } catch (RemoteException e) {
            Logger.e(TAG, "Failed to process the UAF request", e);
        }

        return uafResponseBytes;
    }

    @Override
    public IAKDigestMethod getDigestMethod() {
        return new AKDigestMethod();
    }

    @Override
    public EnumSet<AttachmentHint> getAttachmentHint() {
        return EnumSet.of(AttachmentHint.ATTACHMENT_HINT_INTERNAL);
    }

    @Override
    public boolean requiresKeyHandleForDereg() {
        return false;
    }
}
