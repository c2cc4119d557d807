/*
 * An ApkException subtype that carries only a detail message string.
 */
package com.syletix.apm.android.common;

public class ApkDetailException extends ApkException {
	private static final long serialVersionUID = 2347319615019833872L;

	public ApkDetailException(String detail) {
		super(detail);
	}
}
