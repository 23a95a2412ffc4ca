/*
 * The two conditions SdkFeatureStateListener reports as blocking the features.
 */
package com.mellarel.security.mobileaccess;

/**
 * A condition that keeps the optional features from working.
 */
public enum SdkFeatureState
{
    ERROR_CLOUD_CONNECTION_FAILED,
    ERROR_NOTIFICATIONS_DISABLED
}
