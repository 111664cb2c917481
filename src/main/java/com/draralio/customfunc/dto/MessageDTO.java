package com.draralio.customfunc.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draralio.customfunc.entity.OTPMessageStatus;
import lombok.Data;

/**
 * The latest SMS of a phone number; unknown JSON properties are skipped, as in MailBoxMessageDTO.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageDTO {
    private Long phoneNumberId;
    private String message;
    private OTPMessageStatus status;
}
