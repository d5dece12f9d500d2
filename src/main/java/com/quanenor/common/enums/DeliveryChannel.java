/*
 * Lists the paper, email and SMS delivery channels and their combinations.
 */
package com.quanenor.common.enums;

public enum DeliveryChannel {
    PAPER,
    EMAIL,
    SMS,
    EMAIL_OR_SMS,
    EMAIL_AND_SMS,
    PAPER_AND_EMAIL,
    PAPER_AND_SMS,
    PAPER_AND_EMAIL_OR_SMS,
    PAPER_AND_EMAIL_AND_SMS
}
