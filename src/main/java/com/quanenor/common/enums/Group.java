/*
 * Defines an All value plus seven single-letter group constants.
 */
package com.quanenor.common.enums;

public enum Group {
    All, A, B, C, D, E, F, G
}
