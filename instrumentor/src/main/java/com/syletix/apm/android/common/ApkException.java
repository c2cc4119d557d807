/*
 * Checked exception with a message, thrown when an APK cannot be decoded or rebuilt.
 */
package com.syletix.apm.android.common;

public class ApkException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApkException(String message) {
		super(message);
	}
}
