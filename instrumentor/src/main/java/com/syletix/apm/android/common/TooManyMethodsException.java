package com.syletix.apm.android.common;

/**
 * Checked exception for a DEX file whose method references exceed what instrumentation can add to
 * it. AdkInstrumentor's main catches it to run the multidex preprocessor.
 */
public class TooManyMethodsException extends Exception {
	private static final long serialVersionUID = 1L;

	public TooManyMethodsException(String message) {
		super(message);
	}
}
