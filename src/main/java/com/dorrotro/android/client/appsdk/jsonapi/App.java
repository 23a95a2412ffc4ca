/*
 * Builds the calling app's identity for Gson serialization. The name is the package name, and the
 * id is a SHA-1 digest of the package's first signing certificate. The digest is Base64-encoded
 * without padding or line wrapping and prefixed with "android:apk-key-hash:".
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Information around client aplication.
 *
 */
public class App {

   private static final String TAG = "App";

   @Expose
   public String name;
   @Expose
   public String id;

   public App(Context context) {
      PackageManager pm = context.getPackageManager();

      this.name = context.getPackageName();
      try {
         PackageInfo packageInfo = pm.getPackageInfo(this.name, PackageManager.GET_SIGNATURES);
         // Only the first signature is hashed, so any other signing certificates do not affect the
         // id.
         Signature signature = packageInfo.signatures[0];
         MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
         messageDigest.update(signature.toByteArray());
         this.id = "android:apk-key-hash:" + Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING | Base64.NO_WRAP);

      } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
         // If the lookup or digest fails, id stays null while name is still set.
         Logger.e(TAG, "Failed to get android:apk-key-hash", e);
      }
   }
}
