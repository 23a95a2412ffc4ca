/*
 * Instantiates a descriptor's matcher and AK selector by reflection, looking up a public
 * constructor with an exact parameter list. The matcher has to be built first, because the
 * selector's constructor takes it as its last argument. Any reflective failure becomes an
 * AsmException with Outcome.FAILURE that keeps the cause.
 */
package com.dorrotro.android.client.asm.core.shared;

import android.content.Context;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Outcome;

/**
 * Creates the matcher and the AK selector a descriptor names, through their constructors.
 */
public class DescriptorLoader {

    /**
     * The matcher class needs a (Context, ProtocolType) constructor.
     */
    public static IMatcher loadAuthenticatorUIFromClassName(Class<? extends IMatcher> matcherClass, Context context, ProtocolType protocolType) {
        try {
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException, so it is caught
            // here as well.
            return matcherClass.getConstructor(Context.class, ProtocolType.class).newInstance(context, protocolType);
        } catch (ReflectiveOperationException e) {
            throw new AsmException(Outcome.FAILURE, "Failed to load the matcher " + matcherClass.getName(), e);
        }
    }

    /**
     * The selector class needs a (Context, ProtocolType, IAuthenticatorDescriptor, IMatcher)
     * constructor.
     */
    public static IAKSelector loadAKSelectorFromClassName(IMatcher matcher, IAuthenticatorDescriptor descriptor, Context context, ProtocolType protocolType) {
        // The caller passes in the matcher class, but the selector class comes from the descriptor
        // itself.
        Class<? extends IAKSelector> selectorClass = descriptor.getAuthenticatorSelectorClass();
        try {
            return selectorClass.getConstructor(Context.class, ProtocolType.class, IAuthenticatorDescriptor.class, IMatcher.class)
                    .newInstance(context, protocolType, descriptor, matcher);
        } catch (ReflectiveOperationException e) {
            throw new AsmException(Outcome.FAILURE, "Failed to load the AK selector " + selectorClass.getName(), e);
        }
    }
}
