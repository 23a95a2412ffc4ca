/*
 * Locates installed apps that answer the FIDO operation action, either as bound services or as
 * activities, through PackageManager queries. Both public query methods go through queryApps,
 * which narrows the Intent either by MIME type or, when the MIME type is the client one and the
 * SDK config holds a customClient entry, by that fixed package. The two removal helpers then prune
 * a caller's list in place: one drops non-system apps, the other drops activity entries whose
 * package also exposes the service action.
 */
package com.dorrotro.android.uaf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.Iterator;
import java.util.List;

/**
 * Finds applications that can handle the FIDO operation intents and services.
 */
public class AppFinder {

    private Context context;
    /**
     * Chooses which kind of FIDO component is matched, and only the client type lets the
     * customClient override apply.
     */
    private String mimeType;

    public static final String SERVICE_ACTION = "org.fidoalliance.aidl.FIDO_OPERATION";
    public static final String INTENT_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String MIME_TYPE_ASM = "application/fido.uaf_asm+json";
    public static final String MIME_TYPE_CLIENT = "application/fido.uaf_client+json";

    public AppFinder(Context context, String mimeType) {

        this.context = context;
        this.mimeType = mimeType;
    }

    public List<ResolveInfo> getServiceApps() {
        // A non-null package string makes queryApps target that one package; null makes it match
        // on mimeType instead.
        List<ResolveInfo> services = queryApps(SERVICE_ACTION,
                MIME_TYPE_CLIENT.equals(mimeType) && AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null ?
                        AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() : null);
        // Removal goes through the Iterator, because deleting inside a for-each loop would throw
        // ConcurrentModificationException; the list returned by the query is modified directly.
        if(services != null && !services.isEmpty()){
            Iterator<ResolveInfo> iterator = services.iterator();
            while (iterator.hasNext()){
                ResolveInfo service = iterator.next();
                // Service entries whose package starts with either of these two prefixes are
                // dropped from the result.
                if(service.serviceInfo.packageName.startsWith("com.samsung.") ||
                        service.serviceInfo.packageName.startsWith("com.sec.")) {
                    iterator.remove();
                }
            }
        }
        return services;
    }

    public List<ResolveInfo> getIntentApps() {
        return queryApps(INTENT_ACTION,
                MIME_TYPE_CLIENT.equals(mimeType) && AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null ?
                        AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() : null);
    }

    private List<ResolveInfo> queryApps(String action, String packageName) {
        Intent query = new Intent();
        query.setAction(action);

        // Package and type are alternatives: with a package set no type is added, so every
        // component of that package that handles the action matches.
        if(packageName == null) {
            query.setType(mimeType);
        } else {
            query.setPackage(packageName);
        }

        List<ResolveInfo> apps = null;

        // The action picks the lookup: services for SERVICE_ACTION, activities for INTENT_ACTION,
        // and any other string throws.
        if (action.equals(SERVICE_ACTION)) {
            apps = context.getPackageManager().queryIntentServices(query, PackageManager.GET_RESOLVED_FILTER);
        } else if (action.equals(INTENT_ACTION)) {
            apps = context.getPackageManager().queryIntentActivities(query, PackageManager.GET_RESOLVED_FILTER);
        } else {
            throw new IllegalArgumentException("unexpected action");
        }

        return apps;
    }

    public void removeUserApps(List<ResolveInfo> apps) {
        Iterator<ResolveInfo> iterator = apps.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();

            // Service results carry serviceInfo and activity results carry activityInfo, so the
            // list may hold either kind.
            ApplicationInfo appInfo = resolveInfo.activityInfo != null?resolveInfo.activityInfo.applicationInfo:
                resolveInfo.serviceInfo.applicationInfo;

            // Only apps with the FLAG_SYSTEM bit set survive; an entry whose flags have that bit
            // clear is removed.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                iterator.remove();
            }
        }
    }

    public void removeAidlApps(List<ResolveInfo> intentApps) {
        // Services are queried again on each call, already without the prefix-filtered packages,
        // and every intent entry sharing a service's package is removed. As a result, an app
        // exposing both forms remains only as a service.
        List<ResolveInfo> aidlApps = getServiceApps();
        for (ResolveInfo aidl : aidlApps) {
            String pkg = aidl.serviceInfo.applicationInfo.packageName;

            Iterator<ResolveInfo> iterator = intentApps.iterator();
            while (iterator.hasNext()) {
                ResolveInfo intentResv = iterator.next();
                if (intentResv.activityInfo.applicationInfo.packageName.equals(pkg)) {
                    iterator.remove();
                }
            }
        }
    }

}
