package com.dorrotro.android.client.asm.api;

import java.util.EnumSet;

/**
 * UAF specified types copied here to simplify the API
 * They may be mapped to UAF internal classes
 */
public class AuthenticatorInfo {

    /**
     * Each constant is a distinct single bit, so a set ORs into one mask. For example, PRESENCE
     * and PASSCODE give 1 | 4 = 5.
     */
    public enum UserVerification {

        USER_VERIFY_PRESENCE(new Values(1<<0)),
        USER_VERIFY_FINGERPRINT(new Values(1<<1)),
        USER_VERIFY_PASSCODE(new Values(1<<2)),
        USER_VERIFY_VOICEPRINT(new Values(1<<3)),
        USER_VERIFY_FACEPRINT(new Values(1<<4)),
        USER_VERIFY_LOCATION(new Values(1<<5)),
        USER_VERIFY_EYEPRINT(new Values(1<<6)),
        USER_VERIFY_PATTERN(new Values(1<<7)),
        USER_VERIFY_HANDPRINT(new Values(1<<8)),
        // ordinary android devices that do not support any local user verification
        USER_VERIFY_NONE(new Values(1<<9)),
        // all types of user verification are going to be handled by the authenticator, which might include external separate device.
        USER_VERIFY_ALL(new Values(1<<10));

        /**
         * An empty set yields 0. A null set throws NullPointerException in the loop.
         */
        public static long getUafValue(EnumSet<UserVerification> verifications) {
            long value = 0;
            for (UserVerification verification : verifications) {
                value |= verification.getUafValue();
            }
            return value;
        }

        public final long getUafValue()
        {
            return this.value.uafValue;
        }
        private final Values value;
        private UserVerification(final Values value) {
            this.value = value;
        }

        /**
         * Holds the numeric value. The no-arg constructor leaves it at 0.
         */
        static class Values {
            private long uafValue;
            private Values() {}
            Values(long value) {
                this.uafValue = value;
            }
        }
    }
    /**
     * Single-bit values 1, 2 and 4, but no helper combines them here; each constant returns only
     * its own value.
     */
    public enum MatcherProtection {

        MATCHER_PROTECTION_SOFTWARE(new Values((short)0x0001)),
        MATCHER_PROTECTION_TEE(new Values((short)0x0002)),
        MATCHER_PROTECTION_ON_CHIP(new Values((short)0x0004));

        public final short getUafValue()
        {
            return this.value.uafValue;
        }
        private final Values value;
        private MatcherProtection(final Values value) {
            this.value = value;
        }

        static class Values {
            private short uafValue;
            private Values() {}
            Values(short value) {
                this.uafValue = value;
            }
        }
    }

}
