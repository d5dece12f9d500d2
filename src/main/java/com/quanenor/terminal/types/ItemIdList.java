/*
 * Pairs a public count with a mutable list of integer ids, filled by callers.
 */
package com.quanenor.terminal.types;

import java.util.ArrayList;
import java.util.List;

public class ItemIdList {
    public int count;
    public final List<Integer> ids = new ArrayList<Integer>();

    public ItemIdList()
    {
    }
}
