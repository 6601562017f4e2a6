/*
 * Carries the verdict SupportManager returns for one message, MESSAGE_ALLOWED (0) or
 * MESSAGE_BLOCKED (1), with a reason that SupportManager leaves null when allowing.
 */
package com.valnevo.license.base.support;

public class ProcessingResult {
	public static final int MESSAGE_ALLOWED = 0;
	public static final int MESSAGE_BLOCKED = 1;
	
	private int fResult;
	private String fDescription;

	public ProcessingResult(int result) {
		this(result, null);
	}
	
	public ProcessingResult(int result, String description) {
		fResult = result;
		fDescription = description;
	}
	
	public int getResult() {
		return fResult;
	}
	
	public String getDescription() {
		return fDescription;
	}
}
