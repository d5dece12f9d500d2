/*
 * Defines four order states: new, in progress, completed and failed.
 */
package com.quanenor.common.enums;

public enum OrderStatus {
    NEW,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
