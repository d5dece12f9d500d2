/*
 * A string label with an integer count, starting as an empty string and zero.
 */
package com.quanenor.terminal.types;

import java.util.Date;

public class LabelCount {
    public String label = "";
    public int count = 0;

    public LabelCount() {
        new Date();
    }
}
