/*
 * Contract for an authenticator kernel. processRequest takes request bytes plus parameters keyed
 * by AKDataKeys and returns response bytes, throwing AuthenticatorException on failure. The kernel
 * also reports its digest method, its attachment hints and whether deregistration needs a key
 * handle.
 */
package com.dorrotro.android.client.asm.sdk;

import java.util.EnumSet;
import java.util.Map;

public interface IAuthenticatorKernel {

    boolean postProcess();

    byte[] processRequest(byte[] request, Map<AKDataKeys, Object> params) throws AuthenticatorException;

    IAKDigestMethod getDigestMethod();

    enum AttachmentHint {

        /**
         * Each hint is a distinct power of two, so hints combine as bit flags without overlap.
         */
        ATTACHMENT_HINT_INTERNAL(new Values().uaf(1L)),
        ATTACHMENT_HINT_EXTERNAL(new Values().uaf(2L)),
        ATTACHMENT_HINT_WIRED(new Values().uaf(4L)),
        ATTACHMENT_HINT_WIRELESS(new Values().uaf(8L)),
        ATTACHMENT_HINT_NFC(new Values().uaf(16L)),
        ATTACHMENT_HINT_BLUETOOTH(new Values().uaf(32L)),
        ATTACHMENT_HINT_NETWORK(new Values().uaf(64L)),
        ATTACHMENT_HINT_READY(new Values().uaf(128L));

        private final Values mValues;

        AttachmentHint(Values values) {
            mValues = values;
        }

        public final long getUafValue() {
            return mValues.mUafValue;
        }

        /**
         * ORs the flags of the set; for example, INTERNAL and READY give 1 | 128 = 129, and an
         * empty set gives 0.
         */
        public static long getUafValue(EnumSet<AttachmentHint> hints) {
            long v = 0;
            for (AttachmentHint hint : hints) {
                v |= hint.getUafValue();
            }

            return v;
        }

        /**
         * Lets each constant set its value through a chained uaf() call; the private constructor
         * and setter limit its use to this interface.
         */
        static class Values {

            private long mUafValue;

            private Values() {
            }

            private Values uaf(long value) {
                mUafValue = value;
                return this;
            }
        }
    }

    public EnumSet<AttachmentHint> getAttachmentHint();

    enum AKDataKeys {
        AAID,
        APPID,
        MATCHER_IN_PARAMS,
        DESCRIPTOR,
        KSATTESTATIONCHALLENGE,
        KSATTESTATIONX509
    }

    public boolean requiresKeyHandleForDereg();
}
