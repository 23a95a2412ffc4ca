/*
 * Checks whether a fixed framework service package is present as a full install and, if not, sends
 * the user to a screen that can change that. installMFAC launches the package's own activity,
 * opens its system app-details page, or opens its store product page, depending on what it finds.
 * It reports the path taken through the nested ResultType. isInstalledMFAC runs the same presence
 * check without starting anything.
 */
package com.dorrotro.android.client.appsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dorrotro.android.client.utils.Logger;

public class MFACInstaller {

    private static final String TAG = MFACInstaller.class.getSimpleName();

    /**
     * Separate from the package-level ResultType; inside this class the name refers to this enum.
     */
    public enum ResultType {
        GENERAL_FAILURE,
        SAMSUNG_STORE_NOT_INSTALLED,
        ALREADY_INSTALLED,
        SETTINGS,
        STORE,
        SNUB
    }

    private final String strAppPackage = "com.dorrotro.android.framework.service";
    private final String strAppActivityName = "com.garletra.android.framework.ui.MainActivity";
    /**
     * An installed copy whose version name equals this value counts as a stub, not a full install.
     */
    private final String strAppStubVer = "1.0.0.0";
    private final String strAppLocation = "samsungapps://ProductDetail/com.dorrotro.android.framework.service";

    /**
     * Every intent adds FLAG_ACTIVITY_NEW_TASK, which Android needs when the context passed in is
     * not an Activity.
     */
    public ResultType installMFAC(Context cxt){

        ResultType resultCode;
        PackageInfo info;
        PackageManager pkgManager = cxt.getPackageManager();
        Intent intent;

        try {
            info = pkgManager.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);

            // Any version name other than the stub's means a full install, so nothing is launched.
            if (!strAppStubVer.equals(info.versionName)) {
                resultCode = ResultType.ALREADY_INSTALLED;
            } else {
                int enabledState = 0;
                boolean bIsDefaultState = false;

                enabledState = pkgManager.getApplicationEnabledSetting(strAppPackage);
                // COMPONENT_ENABLED_STATE_DEFAULT means the enabled state was never changed. Any
                // explicit state, such as disabled, goes to the app-details settings page instead.
                bIsDefaultState = (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

                if (bIsDefaultState) {
                    intent = new Intent();
                    // Launches the stub's named activity, and SNUB reports that launch; no
                    // matching activity gives GENERAL_FAILURE.
                    intent.setClassName(strAppPackage, strAppActivityName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    try {
                        cxt.startActivity(intent);
                        resultCode = ResultType.SNUB;
                    } catch (ActivityNotFoundException e) {
                        resultCode = ResultType.GENERAL_FAILURE;
                    }
                } else {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.parse("package:" + strAppPackage);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    cxt.startActivity(intent);
                    resultCode = ResultType.SETTINGS;
                }
            }
        } catch (PackageManager.NameNotFoundException e) { // Unable to find the package for the required Authenticator.
            // The package is absent, so its store page URI is opened. That gives STORE if some app
            // handles it and the store-not-installed result otherwise.
            intent = new Intent();
            intent.setData(Uri.parse(strAppLocation));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            try {
                cxt.startActivity(intent);
                resultCode = ResultType.STORE;
            } catch (ActivityNotFoundException ee) {
                resultCode = ResultType.SAMSUNG_STORE_NOT_INSTALLED;
            }
        }

        return resultCode;
    }

    /**
     * True only for an installed package whose version name differs from the stub's; a missing
     * package is logged and gives false.
     */
    public boolean isInstalledMFAC(Context cxt){

        boolean status = false;
        PackageManager pkgManager = cxt.getPackageManager();
        PackageInfo info;
        try {
            info = pkgManager.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);
            status = !strAppStubVer.equals(info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "failed getting package info", e);
        }
        return status;
    }
}
