package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.utils.Outcome;

/**
 *	An exception class carrying an {@link Outcome} error.
 */
public class UafException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	private final Outcome outcome;
	
	/**
	 * Constructs the UafException
	 * 
	 * @param outcome the outcome value in which the runtime exception is caused
	 */
	public UafException(Outcome outcome) {
		// outcome must be non-null, and its name becomes the message.
		super(outcome.name());
		this.outcome = outcome;
	}

	/**
	 * Constructs the UafException
	 *
	 * @param outcome the outcome value in which the runtime exception is caused
	 * @param additionalErrorMessage additional error message to describe the cause
	 */
	public UafException(Outcome outcome, String additionalErrorMessage) {
		// Null extra text is left out, leaving just the outcome name. Otherwise the text follows
		// in parentheses.
		super(outcome.name() + (additionalErrorMessage != null ? " (" + additionalErrorMessage + ")" : ""));
		this.outcome = outcome;
	}

	/**
	 * @return The {@link Outcome} code of this exception.
	 */
	public Outcome error() {
		return outcome;
	}
}
