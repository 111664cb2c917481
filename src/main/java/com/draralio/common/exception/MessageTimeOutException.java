/*
 * Checked exception that carries an error code, a message, a display message and details, and logs
 * its inputs through Log4j in every constructor except the no-argument one. getMessage and
 * getLocalizedMessage both return the stored message field, not the text handed to Exception, so
 * setMessage changes what callers and log frameworks see. Which fields are filled depends on the
 * constructor: the single-string form copies one string into code, message and display message,
 * while the cause-only form leaves the error code null.
 */
package com.draralio.common.exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageTimeOutException extends Exception {
    private static final long serialVersionUID = 7078834846841544586L;
    /**
     * A logger instance is created for each exception object rather than shared statically.
     */
    private final Logger logger = LogManager.getLogger(MessageTimeOutException.class);
    private String errorCode;
    private String message;
    private String details;
    private String dispMessage;

    public MessageTimeOutException() {
        super();
    }

    public MessageTimeOutException(String message) {
        super(message);
        this.errorCode = message;
        this.message = message;
        this.dispMessage = message;
        logger.error(message);
    }

    public MessageTimeOutException(String errorCode, Exception ex) {
        super(errorCode, ex);
        logger.error(ex, ex);
        this.errorCode = errorCode;
        this.message = errorCode;
        this.dispMessage = errorCode;
    }

    /**
     * The message comes from the cause's getMessage and the display message from its
     * getLocalizedMessage, so the two can differ when the cause localizes.
     */
    public MessageTimeOutException(Exception ex) {
        super(ex);
        this.message = ex.getMessage();
        this.dispMessage = ex.getLocalizedMessage();
        logger.error(ex, ex);
    }

    public MessageTimeOutException(String errorCode, String message) {
        super(message);
        logger.error("Error Code : " + errorCode);
        logger.error("Message : " + message);
        this.errorCode = errorCode;
        this.message = message;
        this.dispMessage = message;
    }


    /**
     * No super constructor with a message is called here, so Exception's own message is null, but
     * the overridden getMessage still returns the stored field.
     */
    public MessageTimeOutException(String errorCode, String message, String details) {
        logger.error("Error Code : " + errorCode);
        logger.error("Message : " + message);
        logger.error("Details : " + details);
        this.errorCode = errorCode;
        this.message = message;
        this.dispMessage = message;
        this.details = details;
    }


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDisplayMessage() {
        return dispMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.dispMessage = displayMessage;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Returns the raw message rather than dispMessage, so a separate display message set through
     * setDisplayMessage is only visible via getDisplayMessage.
     */
    @Override
    public String getLocalizedMessage() {
        return this.message;
    }
}
