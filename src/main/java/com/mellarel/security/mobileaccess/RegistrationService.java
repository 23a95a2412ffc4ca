package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.net.URI;

/**
 * Registers a credential from an invitation. The registration exchange with the cloud is not
 * implemented yet, so every registration fails.
 */
class RegistrationService {
    RegistrationService(@NonNull NetworkService networkService, @NonNull MobileCredentialService mobileCredentialService) {
    }

    void start(@NonNull URI invitation, @NonNull RegistrationListener registrationListener) {
        registrationListener.onRegistrationError(new RegistrationError("Credential registration is not implemented"));
    }
}
