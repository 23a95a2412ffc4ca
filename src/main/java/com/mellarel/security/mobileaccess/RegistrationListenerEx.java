package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Registration callbacks that also receive the JSON response of a successful registration.
 */
public interface RegistrationListenerEx extends RegistrationListener
{
  /**
   * Called if the registration request is successful.
   *
   * @param credential The credential that has been registered
   * @param responseJson JSON response of the registration request, if any
   */
  void onRegistrationSucceeded(@NonNull MobileCredential credential, @Nullable JSONObject responseJson);
}
