/*
 * Checked exception that SupportManager throws, usually wrapping the underlying failure as its
 * cause with a message naming the sender or list.
 */
package com.valnevo.license.base.support;

public class SupportManagerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public SupportManagerException() {
		super();
	}
	public SupportManagerException(String message) {
		super(message);
	}
	public SupportManagerException(Throwable cause) {
		super(cause);
	}
	public SupportManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
