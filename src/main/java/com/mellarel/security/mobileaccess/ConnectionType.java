/*
 * Stored as the application's preference; NFC is the default in DefaultApplicationState.
 */
package com.mellarel.security.mobileaccess;

/**
 * The preferred way of talking to a reader.
 */
enum ConnectionType {
    NFC,
    BLE
}
