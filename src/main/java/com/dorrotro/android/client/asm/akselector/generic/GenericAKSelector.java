package com.dorrotro.android.client.asm.akselector.generic;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Default AK Selector implementation. Contains the core logic of selecting the right KS (AAID) in order to execute the operation.
 */
public class GenericAKSelector implements IAKSelector {

    private static final String logTag = GenericAKSelector.class.getSimpleName();

    /**
     * KS implementation
     */
    private IAuthenticatorKernel authenticatorKernel = null;

    /**
     * An AAID entry from the {@link IAuthenticatorDescriptor#getAAIDInfo()} list, that corresponds to the loaded KS
     */
    private IAuthenticatorDescriptor.AAIDInfo aaidInfo = null;

    /**
     * Constructor
     */
    public GenericAKSelector() {
    }

    /**
     * Constructor. Initializes the KS.
     * @param context the context
     * @param protocolType {@link ProtocolType} type
     * @param authenticatorDescriptor the authenticator's descriptor
     * @param matcher the matcher to be passed to the KS
     */
    public GenericAKSelector(Context context, ProtocolType protocolType, IAuthenticatorDescriptor authenticatorDescriptor, IMatcher matcher) {
        init(context, protocolType, authenticatorDescriptor, matcher, KSUtils.AkMode.KS);
    }

    /**
     * Initializes the KS.
     *
     * @param context                 the context
     * @param protocolType            the {@link ProtocolType} type
     * @param authenticatorDescriptor the authenticator's descriptor
     * @param matcher                 the matcher to be passed to the KS
     * @param akMode                  the current type of the AK selected, e.g. KS or FP
     */
    protected void init(Context context, ProtocolType protocolType, IAuthenticatorDescriptor authenticatorDescriptor, IMatcher matcher, KSUtils.AkMode akMode) {
        Logger.d(logTag, "Loading AKselector for protocol " + protocolType);
        // Cleared first so that a failed re-init never leaves an earlier kernel in place.
        authenticatorKernel = null;
        if (protocolType == ProtocolType.OSTP) {
            Logger.w(logTag, "OSTP not supported, disabling the ASM");
            return;
        }
        // The map is keyed by the crypto layer's label, looked up below.
        Map<String, IAuthenticatorDescriptor.AAIDInfo> map = authenticatorDescriptor.getAAIDInfo();
        if (map == null) {
            Logger.e(logTag, "AKSelector Failed: AAIDInfoList not defined ");
            return;
        }
        // Loaded by name. The class must have a public constructor taking exactly (Context,
        // IMatcher, AkMode, IAuthenticatorDescriptor) in this order, otherwise
        // NoSuchMethodException disables the ASM.
        String className = "com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer";
        ICryptoLayer cryptoLayer;
        try {
            Logger.i(logTag, "The crypto layer class name is " + className);
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and is logged below.
            cryptoLayer = (ICryptoLayer) Class.forName(className).getConstructor(
                    Context.class, IMatcher.class, KSUtils.AkMode.class, IAuthenticatorDescriptor.class).newInstance(
                    context, matcher, akMode, authenticatorDescriptor);
        } catch (RuntimeException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            Logger.e(logTag, "Failed to create " + className, e);
            return;
        }
        String label = cryptoLayer.getLabel();
        Logger.i(logTag, "aaid label : " + label);
        // The label selects the AAID. A label absent from the descriptor map stops here, before
        // any kernel is built.
        aaidInfo = map.get(label);
        if (aaidInfo == null) {
            Logger.e(logTag, String.format("AKSelector Failed: AAIDInfo for %s not defined", label));
            return;
        }
        Logger.i(logTag, "Selected AAID is: " + aaidInfo.aaid);
        // The kernel is built only after an AAID was found, and it needs a (ICryptoLayer,
        // IAuthenticatorDescriptor) constructor.
        className = "com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel";
        try {
            Logger.i(logTag, "The Authenticator Kernel class name is " + className);
            authenticatorKernel = (IAuthenticatorKernel) Class.forName(className).getConstructor(
                    ICryptoLayer.class, IAuthenticatorDescriptor.class).newInstance(
                    cryptoLayer, authenticatorDescriptor);
        } catch (RuntimeException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            // Here aaidInfo stays set while authenticatorKernel stays null.
            Logger.e(logTag, "Failed to create " + className, e);
        }
    }

    /**
     * Returns a KS in use
     * @return a KS implementation
     */
    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        return authenticatorKernel;
    }

    /**
     * Returns currently used AAIDInfo
     * @return the selected AAIDInfo or null if none is selected
     */
    @Override
    public IAuthenticatorDescriptor.AAIDInfo getAAIDInfo() {
        // Can be non-null even when getAuthenticatorKernel returns null.
        return aaidInfo;
    }
}
