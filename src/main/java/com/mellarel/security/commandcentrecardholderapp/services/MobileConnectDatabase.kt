package com.mellarel.security.commandcentrecardholderapp.services

/**
 * Callers should use transaction(), which guarantees close() is called.
 */
interface MobileConnectDatabase {
    fun beginTransaction(): Transaction
}
