/*
 * Builds the proxy for a protocol type by loading its class through reflection and calling its
 * constructor that takes a ClientLocation.
 */
package com.dorrotro.android.client.appsdk;

import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.InvocationTargetException;

public class AppSDKFactory {

    private static final String TAG = AppSDKFactory.class.getSimpleName();

    static public IAppSDK createInstance(final ProtocolType protocolType) {
        IAppSDK appSDK = null;
        String className = null;
        switch (protocolType) {
            case OSTP:
                className = "com.dorrotro.android.client.appsdk.ostp.OstpAppSDKProxy";
                break;
            case UAF:
                className = "com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy";
                break;
        }

        // Tries LOCAL_CLIENT first, then REMOTE_CLIENT. Both use the same class, so only the
        // constructor argument differs. Each failure is logged, and null comes back if both fail.
        for (IAppSDK.ClientLocation clientLocation : new IAppSDK.ClientLocation[] {IAppSDK.ClientLocation.LOCAL_CLIENT, IAppSDK.ClientLocation.REMOTE_CLIENT}) {
            try {
                final Class cls =Class.forName(className);
                appSDK = (IAppSDK) cls.getConstructor(IAppSDK.ClientLocation.class).newInstance(clientLocation);
                Logger.i("ConfigReporter","Client Proxy: " + protocolType + "_" + clientLocation );
                return appSDK;
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | InstantiationException e) {
                Logger.e(TAG, "Protocol type not supported", e);
            }
        }

        return appSDK;
    }
}
