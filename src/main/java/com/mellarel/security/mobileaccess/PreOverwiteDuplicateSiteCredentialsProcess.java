package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

/**
 * Called when asked to overwrite duplicate site credentials of an already registered site.
 */
public interface PreOverwiteDuplicateSiteCredentialsProcess {
    /**
     * registrationError is nullable, so implementations must accept null.
     */
    void run(@Nullable RegistrationError registrationError);
}
