package com.mellarel.security.commandcentrecardholderapp.services

/**
 * Represents the state of a database transaction. The caller must call complete() to enact the
 * transaction.
 */
interface Transaction: AutoCloseable {
    /**
     * Rollback this transaction.
     */
    fun rollback()

    /**
     * Complete this transaction, and enact any contained changes.
     */
    fun complete()
}
