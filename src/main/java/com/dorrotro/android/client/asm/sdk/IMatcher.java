/*
 * Contract between callers and a user-verification matcher. register(), authenticate() and
 * settings() each take an input parameter object and return an output object whose RESULT maps to
 * an Outcome. The parameter objects are plain holders with protected fields so implementations can
 * subclass them, and getMatcherDefinedParamsClassList() names those subclasses.
 * IAntiHammeringCallback, passed in with the inputs, lets the matcher read and update a
 * failed-attempt count.
 */
package com.dorrotro.android.client.asm.sdk;

import android.app.Activity;

import com.dorrotro.android.client.utils.Outcome;

import java.security.InvalidParameterException;
import java.util.List;

public interface IMatcher {

    boolean isUserIDValid(byte[] usrId) throws AuthenticatorException;

    public MatcherOutParams register(IMatcher.MatcherInParams params);

    public MatcherOutParams authenticate(IMatcher.MatcherInParams params);

    public MatcherSettingsOutParams settings(IMatcher.MatcherSettingsInParams params);

    public void cancel();

    /**
     * Each result carries the Outcome reported for it. CANCEL and TIMEOUT both map to CANCELED, so
     * the Outcome alone cannot tell them apart.
     */
    public static enum RESULT {
        SUCCESS(Outcome.SUCCESS),
        CANCEL(Outcome.CANCELED),
        CHANGE_AUTHENTICATOR(Outcome.CHANGE_AUTHENTICATOR),
        CHANGE_TRANSACTION(Outcome.UPDATE),
        MISMATCH(Outcome.MISMATCH),
        TOOMANYATTEMPTS(Outcome.TOOMANYATTEMPTS),
        TIMEOUT(Outcome.CANCELED),
        ERRORAUTH(Outcome.FAILURE),
        USER_LOCKOUT(Outcome.USER_LOCKOUT),
        USER_NOT_ENROLLED(Outcome.USER_NOT_ENROLLED),
        FALLBACK(Outcome.FALLBACK);

        public Outcome mOutcome;

        private RESULT(Outcome outcome) {
            mOutcome = outcome;
        }

        /**
         * Scans every constant for the argument and returns its Outcome; only null finds no match
         * and yields FAILURE. For example, fromResult(TIMEOUT) gives CANCELED and fromResult(null)
         * gives FAILURE.
         */
        public static Outcome fromResult(RESULT result) {
            for (RESULT res : RESULT.values()) {
                if (res == result) {
                    return res.getOutcome();
                }

            }
            return Outcome.FAILURE;
        }

        private Outcome getOutcome() {
            return mOutcome;
        }
    }

    /**
     * Lets a matcher read and change the failed-attempt count through an object supplied in the
     * input parameters.
     */
    public static interface IAntiHammeringCallback {
        public int getFailedCount();

        public boolean incrementFailedCount();

        public boolean resetFailedCount();
    }

    /**
     * Inputs for register() and authenticate(). The fields are protected so a matcher-specific
     * subclass, named in MatcherDefinedParamsClassList, can fill or extend them.
     */
    public static class MatcherInParams {
        protected byte[] FinalChallenge;
        protected String m_AAID;
        protected Activity mCallerActivity;
        protected IMatcher.IAntiHammeringCallback m_antihammeringCallback;
        protected String m_customUI;
        protected String m_transText;
        protected List<IMatcher.Extension> mExtensions;
        protected Boolean mHasRegistrations;

        /**
         * Stores the arguments as given, with no null checks and no copy of the challenge array;
         * the caller activity and the extensions are not set here.
         */
        public MatcherInParams(String customUI, String transText,
                               byte[] challenge, IMatcher.IAntiHammeringCallback antihammeringCallback,
                               String aaid, Boolean hasRegistrations) {
            m_customUI = customUI;
            m_transText = transText;
            FinalChallenge = challenge;
            m_antihammeringCallback = antihammeringCallback;
            m_AAID = aaid;
            mHasRegistrations = hasRegistrations;
        }

        /**
         * Leaves every field null, so a subclass or caller has to set whatever the later getters
         * need.
         */
        public MatcherInParams() {
        }

        public String getCustomUI() {
            return m_customUI;
        }

        public String getTransText() {
            return m_transText;
        }

        public byte[] getFinalChallenge() {
            return FinalChallenge;
        }

        public IMatcher.IAntiHammeringCallback getAntiHammeringCallback() {
            return m_antihammeringCallback;
        }

        public String getAAID() {
            return m_AAID;
        }

        public Activity getCallerActivity() {
            return mCallerActivity;
        }

        /**
         * Unboxes the stored Boolean, so it must have been set non-null, for example through the
         * six-argument constructor, or this throws NullPointerException.
         */
        public boolean hasRegistrations() {
            return mHasRegistrations;
        }

        /**
         * Returns this so the call can be chained after construction; the list is stored, not
         * copied.
         */
        public IMatcher.MatcherInParams setExtensions(List<IMatcher.Extension> extensions) {
            mExtensions = extensions;
            return this;
        }

        public List<IMatcher.Extension> getExtensions() {
            return mExtensions;
        }
    }

    /**
     * Inputs for settings(), carrying only the anti-hammering callback and the AAID.
     */
    public static class MatcherSettingsInParams {
        protected String m_AAID;
        protected IMatcher.IAntiHammeringCallback m_antihammeringCallback;

        public MatcherSettingsInParams(IMatcher.IAntiHammeringCallback antihammeringCallback,
                                       String aaid) {
            m_antihammeringCallback = antihammeringCallback;
            m_AAID = aaid;
        }

        public IMatcher.IAntiHammeringCallback getAntiHammeringCallback() {
            return m_antihammeringCallback;
        }

        public String getAAID() {
            return m_AAID;
        }
    }

    /**
     * authIndex stays null unless setAuthIndex() is called; no constructor sets it.
     */
    public static class MatcherOutParams {
        protected Byte authIndex = null;
        protected IMatcher.RESULT m_MatchResult;
        protected List<IMatcher.Extension> m_Exts;
        protected byte[] m_UserID;

        public MatcherOutParams() {
        }

        /**
         * Leaves the user ID and the extensions null, so callers must check them before use.
         */
        public MatcherOutParams(IMatcher.RESULT matchStatus) {
            m_MatchResult = matchStatus;
            m_UserID = null;
            m_Exts = null;
        }

        public MatcherOutParams(IMatcher.RESULT matchStatus, byte[] usrId, List<IMatcher.Extension> exts) {
            m_MatchResult = matchStatus;
            m_UserID = usrId;
            m_Exts = exts;
        }

        public byte[] getUserID() {
            return m_UserID;
        }

        public IMatcher.RESULT getMatchResult() {
            return m_MatchResult;
        }

        /**
         * Returns this so the call can be chained onto a constructor.
         */
        public IMatcher.MatcherOutParams setAuthIndex(Byte authIndex) {
            this.authIndex = authIndex;
            return this;
        }

        public Byte getAuthIndex() {
            return authIndex;
        }

        public List<IMatcher.Extension> getExtensions() {
            return m_Exts;
        }
    }

    public static class MatcherSettingsOutParams {
        protected IMatcher.RESULT m_Result;

        public MatcherSettingsOutParams(IMatcher.RESULT result) {
            m_Result = result;
        }

        /**
         * Leaves the result null until a subclass sets m_Result.
         */
        public MatcherSettingsOutParams() {
        }

        public IMatcher.RESULT getResult() {
            return m_Result;
        }
    }

    public static enum EnrollState {
        ENROLLED,
        NOT_ENROLLED,
        UNAVAILABLE
    }

    public IMatcher.EnrollState isUserEnrolled();

    public IMatcher.MatcherDefinedParamsClassList getMatcherDefinedParamsClassList();

    /**
     * A single extension entry, used in both the input and output parameter lists, with its
     * payload kept as raw bytes.
     */
    public static class Extension {
        public String id;
        public boolean fail_if_unknown;
        public byte[] data;
    }

    /**
     * Names the parameter subclasses a matcher expects, as returned by
     * getMatcherDefinedParamsClassList().
     */
    public static class MatcherDefinedParamsClassList {
        private Class<? extends IMatcher.MatcherInParams> mMatcherInParamsClass;
        private Class<? extends IMatcher.MatcherOutParams> mMatcherOutParamsClass;
        private Class<? extends IMatcher.MatcherSettingsInParams> mMatcherManageInParamsClass;
        private Class<? extends IMatcher.MatcherSettingsOutParams> mMatcherManageOutParamsClass;

        public MatcherDefinedParamsClassList(Class<? extends IMatcher.MatcherInParams> matcherInParamsClass,
                                             Class<? extends IMatcher.MatcherOutParams> matcherOutParamsClass,
                                             Class<? extends IMatcher.MatcherSettingsInParams> matcherManageInParamsClass,
                                             Class<? extends IMatcher.MatcherSettingsOutParams> matcherManageOutParamsClass) {
            // The input and output classes are required and checked here, so a null makes
            // construction throw InvalidParameterException; the two settings classes may be null.
            if (matcherInParamsClass == null || matcherOutParamsClass == null) {
                throw new InvalidParameterException("MatcherInParams and MatcherOutParams are mandatory");
            }

            mMatcherInParamsClass = matcherInParamsClass;
            mMatcherOutParamsClass = matcherOutParamsClass;
            mMatcherManageInParamsClass = matcherManageInParamsClass;
            mMatcherManageOutParamsClass = matcherManageOutParamsClass;
        }

        public Class<? extends IMatcher.MatcherInParams> getMatcherInParamsClass() {
            return mMatcherInParamsClass;
        }

        public Class<? extends IMatcher.MatcherOutParams> getMatcherOutParamsClass() {
            return mMatcherOutParamsClass;
        }

        public Class<? extends IMatcher.MatcherSettingsInParams> getMatcherManageInParamsClass() {
            return mMatcherManageInParamsClass;
        }

        public Class<? extends IMatcher.MatcherSettingsOutParams> getMatcherManageOutParamsClass() {
            return mMatcherManageOutParamsClass;
        }
    }

}
