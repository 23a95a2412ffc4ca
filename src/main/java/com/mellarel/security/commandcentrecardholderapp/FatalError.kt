package com.mellarel.security.commandcentrecardholderapp

/**
 * Indicates a fatal error within the application that the user cannot recover from.
 * While we should catch any user / network errors to show to the user, some failures may render the application useless.
 * If the application is in a bad state, or some resource it requires is missing, implementations can choose to throw this type.
 * Note that this is a final exception and any use of it should be carefully considered.
 */
class FatalError : RuntimeException {

    /**
     * Creates a new instance of the error with the specified message and cause.
     */
    constructor(string: String, cause: Throwable) : super(string, cause)

    /**
     * Creates a new instance of the error with the specified message.
     */
    constructor(string: String) : super(string)
}
