package com.draralio.customfunc.request;

import com.draralio.customfunc.entity.PhoneNumberStatus;
import lombok.Data;

/**
 * The JSON body of the PUT that sets a phone number's status.
 */
@Data
public class PhoneNumberRequest {
  private Long id;
  private PhoneNumberStatus status;
}
