/*
 * Checked exception with an optional message and no extra state.
 */
package com.draralio.customfunc.common;

public class MessageTimeOutException extends Exception {

	public MessageTimeOutException(String message) {
		super(message);
	}

	public MessageTimeOutException() {
		super();
	}
}
