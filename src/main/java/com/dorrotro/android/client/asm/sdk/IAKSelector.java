package com.dorrotro.android.client.asm.sdk;

/**
 * Chooses the authenticator kernel (and with it the AAID) an authenticator descriptor runs on.
 * Implementations have a (Context, ProtocolType, IAuthenticatorDescriptor, IMatcher) constructor.
 */
public interface IAKSelector {

    /**
     * @return the selected kernel, or null when none could be loaded
     */
    IAuthenticatorKernel getAuthenticatorKernel();

    /**
     * @return the descriptor's AAID entry for the selected kernel, or null when none was selected
     */
    IAuthenticatorDescriptor.AAIDInfo getAAIDInfo();
}
