/*
 * A test Application that runs the real onCreate with a fresh ServiceLocator and a software key
 * store. It catches only a RuntimeException whose stack passes through verifyApplicationSignature.
 */
package com.mellarel.security.commandcentrecardholderapp

import androidkeystore.SoftwareKeyStoreProvider

/**
 * Lets the real [Application.onCreate] run, and catches only what Util.verifyApplicationSignature
 * throws for this build, which carries no signature. Everything onCreate sets up before that check
 * (logging, the shared ServiceLocator, the SDK configured and its settings restored) stays in place.
 */
class BehindCheckApplication : Application() {
    override fun onCreate() {
        // Must run before super.onCreate; otherwise that onCreate would find the previous test's
        // locator.
        forgetSharedLocator()
        // The phone's hardware key store, which the FIDO authenticators keep their keys in
        SoftwareKeyStoreProvider.install()
        try {
            super.onCreate()
        } catch (e: RuntimeException) {
            // Any other RuntimeException is rethrown, so a real start failure still fails the
            // test.
            if (!e.isFromSignatureCheck()) throw e
        }
    }
}

/** Robolectric keeps static state between tests, and each test's application makes its own locator. */
fun forgetSharedLocator() {
    // Reflection sets the static field to null; the null receiver is accepted because the field is
    // static.
    ServiceLocator::class.java.getDeclaredField("sSharedLocator").apply { isAccessible = true }.set(null, null)
}

/**
 * Only this throwable's own stack is searched, not its causes, and names are matched by prefix.
 */
fun Throwable.isFromSignatureCheck() = stackTrace.any { it.methodName.startsWith("verifyApplicationSignature") }
