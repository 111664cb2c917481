package com.draralio.common.exception;

/**
 * A checked exception for a received email that lacks the part a check reads (content, subject or
 * sender).
 */
public class MailBoxVerificationFailedException extends Exception {

    public MailBoxVerificationFailedException(String message) {
        super(message);
    }
}
