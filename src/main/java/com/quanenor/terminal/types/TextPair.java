package com.quanenor.terminal.types;

/**
 * Two strings, both starting empty rather than null.
 */
public class TextPair {
    public String first = "";
    public String second = "";
    public TextPair()  {

    }

}
