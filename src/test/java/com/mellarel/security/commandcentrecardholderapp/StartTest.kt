/*
 * Starts the manifest's own Application lazily and expects its start to throw from the signature
 * check. LazyApplication defers creation until getApplication is called. That lets setUp clear the
 * shared locator and install the key store first.
 */
package com.mellarel.security.commandcentrecardholderapp

import androidkeystore.SoftwareKeyStoreProvider
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Starts the app as a phone would: the manifest's Application is created, and its start ends at
 * the signature check, because this build is not signed with the expected certificate.
 */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    @Before
    fun setUp() {
        forgetSharedLocator()
        // the phone's key store, as the FIDO authenticators find it on a device
        SoftwareKeyStoreProvider.install()
    }

    @Test
    fun startEndsAtTheSignatureCheck() {
        // The first getApplication creates the Application and runs its onCreate, which throws.
        val error = assertThrows(RuntimeException::class.java) { RuntimeEnvironment.getApplication() }

        assertTrue(error.toString(), error.isFromSignatureCheck())
    }
}
