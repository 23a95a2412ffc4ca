package com.garletra.android.framework.service;

import android.content.Context;

import com.dorrotro.android.client.utils.AppSDKConfig;

/**
 * Process-wide state of the FIDO UAF client: the application context it runs in and its
 * configuration.
 */
public class Mfac {
    private static final Mfac instance = new Mfac();

    private Context mContext;

    private Mfac() {
    }

    public static Mfac Instance() {
        return instance;
    }

    /**
     * Keeps the application context of the given context. Set by each request entry point.
     */
    public synchronized void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Null until a request entry point has set it.
     */
    public synchronized Context getContext() {
        return mContext;
    }

    public AppSDKConfig getConfig() {
        return AppSDKConfig.getInstance(getContext());
    }
}
