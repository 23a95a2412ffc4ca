/*
 * Starts a UAF client activity for a request intent. The target is either a component named in the
 * intent's extras or the first activity that answers the FIDO operation intent for the stored
 * package. One shared instance keeps the context and package name from init, and processUAFMessage
 * depends on them, so init must run first. The result comes back to the calling activity through
 * startActivityForResult under a random request code.
 */
package com.dorrotro.android.uaf.framework.agent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;
import java.util.Random;

public class UafAppSdkIntent {

    private static UafAppSdkIntent instance = null;
    private static final String TAG = UafAppSdkIntent.class.getSimpleName();

    private String packageName = null;
    private Context context = null;

    private UafAppSdkIntent() {
    }

    public static UafAppSdkIntent instance() {
        if (instance == null) {
            instance = new UafAppSdkIntent();
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * The context is stored even when it is null, and FAILURE is returned in that case. Otherwise
     * the handler, if given, receives message 0 at once.
     */
    public Outcome init(Context context, Handler handler, String packageName) {
        this.context = context;

        if (context == null) {
            return Outcome.FAILURE;
        } else {
            this.packageName = packageName;
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return Outcome.SUCCESS;
        }
    }

    public Outcome processUAFMessage(Activity activity, Intent intent) {

        // An explicit component in the extras skips the package lookup.
        ComponentName targetComponent = intent.getParcelableExtra("ExplicitComponentName");

        if (targetComponent != null) {
            intent.setComponent(targetComponent);
            return startUafClientActivity(activity, intent);
        }
        {
            PackageManager pm = context.getPackageManager();
            Intent main = new Intent("org.fidoalliance.intent.FIDO_OPERATION");

            main.setPackage(packageName);

            // Same rule as the AIDL binding: the MIME type is added only when no custom client is
            // configured.
            if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) == null
                    || AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() == null) {
                main.setType("application/fido.uaf_client+json");
            }
            // Only the first match's package and activity name are used from the results.
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(main, PackageManager.GET_SIGNATURES);
            // A null package name gives NOT_INSTALLED even when an activity matched.
            if (!resolveInfoList.isEmpty() && packageName != null) {
                intent.setComponent(new ComponentName(resolveInfoList.get(0).activityInfo.applicationInfo.packageName, resolveInfoList.get(0).activityInfo.name));
                return startUafClientActivity(activity, intent);
            } else {
                return Outcome.NOT_INSTALLED;
            }
        }
    }

    private Outcome startUafClientActivity(Activity activity, Intent intent) {
        Outcome result = Outcome.SUCCESS;
        // nextInt(Short.MAX_VALUE) returns 0 to 32766, so the request code falls between 1 and
        // 32767.
        int requestCode = new Random().nextInt(Short.MAX_VALUE) + 1;
        Logger.i(TAG, "startUAFClientActivity with requestCode " + Integer.toString(requestCode));
        // Action and type are set on every launch, including launches that use an explicit
        // component.
        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        try {

            activity.startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException ex) {
            Logger.w(TAG, "Error starting uaf client activity", ex);
            // With the package name cleared, later lookups give NOT_INSTALLED until init sets it
            // again, unless an explicit component is supplied.
            packageName = null;
            result = Outcome.NOT_INSTALLED;
        }
        return result;
    }

}
