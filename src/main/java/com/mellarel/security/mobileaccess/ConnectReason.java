/*
 * Tags each reader connection with its cause, which is passed along with every connection-state
 * event.
 */
package com.mellarel.security.mobileaccess;

/**
 * Why a connection to a reader was made: at the user's request, or by automatic access.
 */
enum ConnectReason {
    MANUAL,
    AUTOMATIC
}
