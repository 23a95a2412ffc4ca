package com.dorrotro.android.client.asm.api.uaf;

import android.app.Activity;

/**
 * JSON ASM API of the UAF ASM specification: takes an ASMRequest message and returns the
 * ASMResponse message.
 */
public interface IUafAsmApi {

    /**
     * @param message  the ASMRequest JSON
     * @param activity the activity the request comes from, used to show authenticator UI
     * @param callerPackageOrOrigin the caller's package name (or origin), from which the caller ID
     *                              is derived
     * @return the ASMResponse JSON
     */
    String process(String message, Activity activity, String callerPackageOrOrigin);
}
