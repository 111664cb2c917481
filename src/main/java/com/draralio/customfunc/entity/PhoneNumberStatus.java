/*
 * Marks a phone number as either available or already assigned.
 */
package com.draralio.customfunc.entity;

public enum PhoneNumberStatus {
  AVAILABLE,
  ASSIGNED
}
