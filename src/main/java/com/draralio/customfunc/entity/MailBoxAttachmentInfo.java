package com.draralio.customfunc.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * One entry of MailBoxMessageDTO.attachmentInfo. No member is read, so every JSON property is
 * skipped.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailBoxAttachmentInfo {
}
