/*
 * Carried in each connection-state event; INITIALISING is sent first when a connection starts.
 */
package com.mellarel.security.mobileaccess;

/**
 * The states a reader connection reports through the broadcast service. DISCONNECTED is the
 * last one and carries the outcome.
 */
enum ConnectionState {
    INITIALISING,
    DISCONNECTED
}
