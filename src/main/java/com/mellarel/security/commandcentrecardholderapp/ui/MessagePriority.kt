/*
 * Ranks messages in four levels, mapped to numbers from 1 (LOW) to 4 (CRITICAL).
 */
package com.mellarel.security.commandcentrecardholderapp.ui

enum class MessagePriority {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL;

    val value: Int
        get() = when (this) {
            LOW -> 1
            MEDIUM -> 2
            HIGH -> 3
            CRITICAL -> 4
        }
}
