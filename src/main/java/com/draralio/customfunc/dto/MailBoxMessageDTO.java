/*
 * Carries one mailbox message, with its addressing, bodies, spam data, attachment details and
 * status, and the entity it is linked to, as a plain data object for JSON.
 */
package com.draralio.customfunc.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draralio.customfunc.entity.MailBoxAttachmentInfo;
import com.draralio.customfunc.entity.MessageEntityType;
import com.draralio.customfunc.entity.OTPMessageStatus;
import lombok.Data;

import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and unknown JSON properties
 * are skipped during deserialization instead of causing an error.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailBoxMessageDTO {
    private Long id;
    private Long mailBoxId;
    private String headers;
    private String domainKeys;
    private String contentIds;
    private String sentTo;
    private String textMessage;
    private String htmlMessage;
    private String receivedFrom;
    private String senderIp;
    private String spamReport;
    private String envelope;
    private Integer attachments;
    private String subject;
    private String spamScore;
    private Map<String, MailBoxAttachmentInfo> attachmentInfo;
    private String charsets;
    private String senderPolicyVerification;
    private OTPMessageStatus status;
    private MessageEntityType messageEntityType;
    private Long entityId;
    /**
     * Creation and update times are held as epoch numbers rather than date objects.
     */
    private Long createdAtEpoch;
    private Long updatedAtEpoch;
    private Map<String, String> attachmentUrls;
}
