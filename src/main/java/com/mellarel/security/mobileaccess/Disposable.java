/*
 * Has one method, so a lambda can serve as the handle to release.
 */
package com.mellarel.security.mobileaccess;

/**
 * Detaches whatever it was created for, e.g. a listener registration.
 */
@FunctionalInterface
interface Disposable {
    void dispose();
}
