/*
 * Pairs a display name with an integer code.
 */
package com.quanenor.terminal.types;

public class CodeEntry {
    public String name;
    public int code;
}
