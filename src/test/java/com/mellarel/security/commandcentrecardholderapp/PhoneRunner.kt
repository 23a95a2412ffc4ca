/*
 * A Robolectric runner that turns on content-provider installation in the test environment before
 * each test. The setter is found by name through reflection, and the flag must be set before
 * super.beforeTest sets up the application.
 */
package com.mellarel.security.commandcentrecardholderapp

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric, with the manifest's content providers installed before Application.onCreate, as a
 * phone does (among them FirebaseInitProvider, which sets up the default FirebaseApp).
 */
class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // Looked up with a primitive boolean parameter; if no such method exists, getMethod throws
        // NoSuchMethodException.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
