/*
 * Defines the two-phase contract that ExtensionManager calls on each processor, and the keys of
 * the string parameters passed to both phases.
 */
package com.dorrotro.android.client.extension;

import java.util.HashMap;

/**
 * Handles one kind of extension around an operation: start() reads (and may consume) the
 * request's extensions before the operation, finish() adds its results to the response's
 * extensions afterwards.
 */
public interface IExtensionProcessor {

    /**
     * Values handed to the processors; params maps may be null.
     */
    enum ExtProcParamKey {
        /** The authenticator's key attestation (certificate chain) for the new or used key. */
        KS_ATTESTATION_KEY,
        /** The final challenge params of the operation. */
        FC_PARAMS_KEY
    }

    /**
     * ExtensionManager hands the same params map to every processor in turn, so a value one
     * processor puts there is visible to the next.
     */
    void start(IExtensionList extensions, HashMap<ExtProcParamKey, String> params);

    void finish(IExtensionList extensions, HashMap<ExtProcParamKey, String> params);
}
