/*
 * Runtime exception that carries an Outcome code whose name begins the message; optional details
 * are appended in parentheses and a cause may be chained.
 */
package com.dorrotro.android.client.asm.api;

import com.dorrotro.android.client.utils.Outcome;

/**
 * General UAF exception that may transfer callback status code
 */
public class AsmException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final Outcome outcome;
    private String details;

    public AsmException(final Outcome outcome) 
    {
        super(outcome.name());
        this.outcome = outcome;
    }

    public AsmException(final Outcome outcome, final String details)
    {
        // A null details gives just the outcome name, so the message never shows "(null)".
        super(outcome.name() + (details!=null ? " (" + details + ")":""));
        this.outcome = outcome;
    }

    public Outcome error()
    {
        return outcome;
    }

    /**
     * Returns only what setDetails stored; the constructors put details into the message text but
     * leave this field null.
     */
    public String getDetails() {
        return details;
    }

    /**
     * Returns this so it can be chained onto a constructor inside a throw statement.
     */
    public AsmException setDetails(String details) {
        this.details = details;
        return this;
    }

    public AsmException(final Outcome outcome, final String details, final Throwable cause)
    {
        super(outcome.name() + (details!=null ? " (" + details + ")":""),cause);
        this.outcome = outcome;
    }

    public AsmException(final Outcome outcome, final Throwable cause)
    {
        super(outcome.name(),cause);
        this.outcome = outcome;
    }

}
