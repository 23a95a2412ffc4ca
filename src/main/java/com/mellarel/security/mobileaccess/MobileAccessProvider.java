/*
 * Builds the single SDK instance and publishes it through a static field. configure constructs the
 * implementation, applies two entries from the options map, opens and closes the database once,
 * and only then stores the instance. So getInstance returns null until a configure call has
 * finished, and afterwards it returns the instance from the most recent call.
 */
package com.mellarel.security.mobileaccess;

import android.app.Application;
import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.Map;

/**
 * Configures the SDK once at application start, and hands out the instance.
 */
public class MobileAccessProvider {
    /**
     * Written only by configure, after the database step succeeds; a configure that throws leaves
     * the previous value in place.
     */
    private static MobileAccess sInstance;

    private MobileAccessProvider() {
    }

    /**
     * Creates the SDK. The SDK database and its tables exist when this returns.
     *
     * @param databasePath the file of the SDK database; its directory must exist
     * @param options      e.g. "useDorroTroSdk" and "smsRetrieverHash"
     */
    public static void configure(@NonNull Application application,
                                 @NonNull String databasePath,
                                 @NonNull NotificationsConfiguration notificationsConfiguration,
                                 @NonNull EnumSet<SdkFeature> sdkFeatures,
                                 @NonNull CloudTlsValidationMode cloudTlsValidationMode,
                                 @NonNull Map<String, Object> options) {
        // The application's label names it in the SDK's prompts.
        String applicationName = application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
        MobileAccessImpl mobileAccess = new MobileAccessImpl(application, databasePath,
                notificationsConfiguration.getUnlockChannelId(), applicationName, cloudTlsValidationMode);
        ((DefaultFidoService) mobileAccess.getFidoService()).setUseDorroTroSdk(Boolean.TRUE.equals(options.get("useDorroTroSdk")));
        // A missing key gives null here; a value of another type throws ClassCastException.
        mobileAccess.setSmsRetrieverHash((String) options.get("smsRetrieverHash"));
        // Opening the database creates its tables.
        mobileAccess.openDatabase().close();
        sInstance = mobileAccess;
    }

    /**
     * The SDK made by the last configure.
     */
    public static MobileAccess getInstance() {
        return sInstance;
    }
}
