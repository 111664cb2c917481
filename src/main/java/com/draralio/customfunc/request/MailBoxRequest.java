package com.draralio.customfunc.request;

import com.draralio.customfunc.entity.MailBoxStatus;
import lombok.Data;

/**
 * The JSON body of the PUT that sets a mailbox's status.
 */
@Data
public class MailBoxRequest {
  private Long id;
  private MailBoxStatus status;
}
