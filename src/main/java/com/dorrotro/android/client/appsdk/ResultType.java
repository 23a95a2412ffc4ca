package com.dorrotro.android.client.appsdk;

import com.dorrotro.android.client.utils.Outcome;

/**
 * Status of an App SDK call, each standing for an Outcome.
 */
public enum ResultType {
    SUCCESS(Outcome.SUCCESS),
    FAILURE(Outcome.FAILURE),
    CANCELED(Outcome.CANCELED),
    NOT_INSTALLED(Outcome.NOT_INSTALLED),
    NOT_COMPATIBLE(Outcome.NOT_COMPATIBLE),
    PROTOCOL_ERROR(Outcome.PROTOCOL_ERROR),
    ALREADY_INITIALIZED(Outcome.SUCCESS);

    private final Outcome mOutcomeCode;

    ResultType(Outcome outcome) {
        mOutcomeCode = outcome;
    }

    /**
     * The status for an outcome; outcomes with no status of their own give FAILURE.
     */
    public static ResultType fromOutcome(Outcome outcome) {
        for (ResultType type : ResultType.values()) {
            if (type.mOutcomeCode == outcome) {
                return type;
            }
        }
        return FAILURE;
    }

    public Outcome getOutcome() {
        return mOutcomeCode;
    }
}
