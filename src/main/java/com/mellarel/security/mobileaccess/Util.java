/*
 * Holds one static check that turns a false condition into a FatalError with a fixed message.
 */
package com.mellarel.security.mobileaccess;

final class Util {
    private Util() {
    }

    /**
     * Throws FatalError when the condition does not hold.
     */
    static void Assert(boolean condition) {
        if (!condition) {
            throw new FatalError("Assertion failed");
        }
    }
}
