/*
 * Base for authenticator descriptors. Subclasses fill mAAIDInfoList in their constructors and
 * implement the abstract getters. The non-abstract methods supply defaults that a subclass
 * overrides only where it differs.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.api.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public abstract class IAuthenticatorDescriptor {

    public enum TransactionUI {
        None,
        Default,
        Custom,
    }

    public static class AAIDInfo {
        public String aaid;
        public String label;
    }

    /**
     * Keyed by AAIDInfo.label. getAAIDInfo() returns this same map rather than a copy, so a
     * caller's changes show up here.
     */
    protected final Map<String, AAIDInfo> mAAIDInfoList = new HashMap<>();

    public Map<String, AAIDInfo> getAAIDInfo() {
        return mAAIDInfoList;
    }

    public TransactionUI getTransactionUIType() {
        return TransactionUI.Default;
    }

    public abstract Class<? extends IAKSelector> getAuthenticatorSelectorClass();

    public abstract Class<? extends IMatcher> getMatcherClass();

    public abstract int getIcon();

    public abstract int getDescription();

    public abstract int getTitle();

    public abstract EnumSet<AuthenticatorInfo.UserVerification> getUserVerification();

    public boolean hasSettings() {
        return false;
    }

    public AuthenticatorInfo.MatcherProtection getMatcherProtection() {
        return AuthenticatorInfo.MatcherProtection.MATCHER_PROTECTION_SOFTWARE;
    }

    /**
     * The default is null, meaning no extension processors, rather than an empty list, so callers
     * must handle null.
     */
    public ArrayList<String> getExtensionProcessors() {
        return null;
    }

    public boolean isAKManagedMatcher() {
        return false;
    }
}
