/*
 * Declares a single callback that receives a MobileCredential together with a
 * PreOverwiteDuplicateSiteCredentialsProcess, for implementers to act on.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public interface AdvancedRegistrationOptionsListener
{
    void beforeOverwitingDuplicateSiteCredentials(@NonNull final MobileCredential credential, @NonNull final PreOverwiteDuplicateSiteCredentialsProcess gatewayProcess);
}
