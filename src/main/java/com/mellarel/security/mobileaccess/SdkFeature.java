/*
 * The four optional features the SDK can be configured with.
 */
package com.mellarel.security.mobileaccess;

/**
 * Optional features of the SDK, enabled when it is configured.
 */
public enum SdkFeature
{
    NOTIFICATIONS,
    SALTO,
    DIGITAL_ID,
    TOTP
}
