/*
 * Declares the public surface of the SDK. It covers switches for scanning and radio use, and
 * listener registration for states, readers, notifications, Salto keys, Digital IDs, TOTP codes
 * and end-to-end keys. It also covers operations that report through listeners rather than return
 * values. Every add method for a listener has a matching remove method.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

/**
 * The mobile access SDK. Obtain it from {@link MobileAccessProvider#getInstance()} once
 * {@link MobileAccessProvider} has been configured.
 */
public interface MobileAccess
{
    /**
     * Turns scanning for readers on or off.
     */
    void setScanning(boolean scanning);

    /**
     * Turns automatic access (connecting to readers without user interaction) on or off.
     */
    void setAutomaticAccessEnabled(boolean enabled);

    /**
     * Takes a flag for preferring NFC; the method carries no other contract.
     */
    void setIsNfcPreferred(boolean nfcPreferred);

    /**
     * Allows or forbids the use of Bluetooth by the SDK.
     */
    void setIsBluetoothEnabledInApp(boolean bluetoothEnabledInApp);

    /**
     * Takes one of the BluetoothScanMode values for scanning in the background.
     */
    void setBluetoothBackgroundScanMode(@NonNull BluetoothScanMode scanMode);

    /**
     * Returns the sensitivity, which the setter below replaces.
     */
    @NonNull
    BluetoothConnectionSensitivity getBluetoothConnectionSensitivity();

    void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity);

    /**
     * A snapshot taken at the time of the call; the state listeners report later changes.
     */
    @NonNull
    Collection<MobileAccessState> getMobileAccessStates();

    void addSdkStateListener(@NonNull SdkStateListener listener);

    void removeSdkStateListener(@NonNull SdkStateListener listener);

    void addSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener);

    void removeSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener);

    void addReaderUpdateListener(@NonNull ReaderUpdateListener listener);

    void removeReaderUpdateListener(@NonNull ReaderUpdateListener listener);

    void addAutomaticAccessListener(@NonNull AutomaticAccessListener listener);

    void removeAutomaticAccessListener(@NonNull AutomaticAccessListener listener);

    /**
     * Connects to the reader and requests access.
     */
    void requestAccess(@NonNull Reader reader, @NonNull AccessListener listener);

    /**
     * Connects to the reader and asks it to perform the action.
     */
    void requestReaderAction(@NonNull Reader reader, @NonNull ReaderAction readerAction, @NonNull ReaderActionListener listener);

    /**
     * Connects to the reader and asks it which actions the credential may perform.
     */
    void enumerateReaderActions(@NonNull Reader reader, @NonNull ReaderActionEnumerationListener listener);

    /**
     * Each call returns a new scanner object.
     */
    @NonNull
    BluetoothAdvertisementScanner newBluetoothAdvertisementScanner();

    /**
     * @param invitationBaseUri either a host or a full URI, e.g. "example.com" or "https://example.com/api/invitations"
     * @param invitationId      the invitation id
     * @return a fully qualified URI that can be passed to {@link #registerCredential(URI, RegistrationListener)}
     * @throws URISyntaxException if the invitationBaseUri is not a valid host or URI
     */
    @NonNull
    URI resolveInvitationUri(@NonNull String invitationBaseUri, @NonNull String invitationId) throws URISyntaxException;

    /**
     * Takes a fully qualified invitation URI, such as one from resolveInvitationUri, and reports
     * the outcome to the listener.
     */
    void registerCredential(@NonNull URI invitation, @NonNull RegistrationListener listener);

    /**
     * A collection of the credentials; single ones can be looked up by id with
     * getMobileCredential.
     */
    @NonNull
    Collection<MobileCredential> getMobileCredentials();

    /**
     * @param id The identifier of the credential, see {@link MobileCredential#getId()}
     */
    @Nullable
    MobileCredential getMobileCredential(@NonNull String id);

    /**
     * DeleteOption has only DEFAULT, so every call currently passes that value.
     */
    void deleteMobileCredential(@NonNull MobileCredential mobileCredential, @NonNull DeleteOption deleteOption, @NonNull CredentialDeleteListener listener);

    /**
     * Obtains a JWT from the cloud for the credential.
     */
    void authenticateCredential(@NonNull MobileCredential mobileCredential, int timeoutSecs, @NonNull JwtResultListener listener);

    /**
     * Returns the factory for network services; its contract is defined by NetworkServiceFactory.
     */
    @NonNull
    NetworkServiceFactory getNetworkServiceFactory();

    /**
     * Sends the push notification token to the cloud.
     *
     * @param mobileCredential The credential to send it for, or null for every credential
     */
    void sendNotificationToken(@NonNull String token, @Nullable MobileCredential mobileCredential, @NonNull SendNotificationTokenListener listener);

    /**
     * Fetches the updates of the credential items (notifications, Salto keys, Digital IDs, TOTP
     * codes and end-to-end keys) from the cloud.
     */
    void syncCredentialItemUpdates();

    /**
     * Overload that takes a listener for the outcome of the sync; the listener may be null.
     */
    void syncCredentialItemUpdates(@Nullable SyncCredentialItemUpdatesListener listener);

    void addNotificationsListener(@NonNull NotificationsListener listener);

    void removeNotificationsListener(@NonNull NotificationsListener listener);

    /**
     * Takes a Notification of this package, not android.app.Notification.
     */
    void markNotificationAsRead(@NonNull Notification notification);

    void deleteNotification(@NonNull Notification notification);

    void addSaltoUpdateListener(@NonNull SaltoUpdateListener listener);

    void removeSaltoUpdateListener(@NonNull SaltoUpdateListener listener);

    /**
     * Takes the key to open by its identifier. The SaltoAccessListener gets onPeripheralFound and
     * then onSaltoAccessCompleted with a result or an error.
     */
    void startOpeningSaltoDoor(@NonNull SaltoKeyIdentifier saltoKeyIdentifier, @NonNull SaltoAccessListener listener);

    void addDigitalIdListener(@NonNull DigitalIdListener listener);

    void removeDigitalIdListener(@NonNull DigitalIdListener listener);

    void addTotpUpdateListener(@NonNull TotpUpdateListener listener);

    void removeTotpUpdateListener(@NonNull TotpUpdateListener listener);

    void addE2eListener(@NonNull E2eEncryptionListener listener);

    void removeE2eListener(@NonNull E2eEncryptionListener listener);

    /**
     * The public keys of the site and of this device for the credential, as hex, for display.
     */
    @Nullable
    E2eSiteAndDeviceKeys getE2eSiteAndDeviceKeysForDisplay(@NonNull MobileCredential mobileCredential);
}
