/*
 * Tracks an OTP message from waiting, through received or not received, to processed.
 */
package com.draralio.customfunc.entity;

public enum OTPMessageStatus {
    WAITING_FOR_MESSAGE,
    RECEIVED,
    NOT_RECEIVED,
    PROCESSED
}
