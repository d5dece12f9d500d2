/*
 * Holds one entry of a dialog list: a name, an optional icon, a listener, a maximum line count and
 * a background colour, all read by DialogItemAdapter. Name, icon and listener are fixed at
 * construction; only the background colour can change afterwards.
 */
package com.quanenor.terminal.activity.others;

import android.graphics.drawable.Drawable;

public class DialogItem {
    private String name = "Unknown";
    private ItemListener listener = null;
    private Drawable icon = null;
    /**
     * Two text lines unless the four-argument constructor overrides it.
     */
    private int maxLines = 2;
    /**
     * 0 keeps the row's layout background; DialogItemAdapter applies only non-zero colours.
     */
    private int backgroundColor = 0;

    public DialogItem(String name, Drawable icon, ItemListener listener) {
        this.name = name;
        this.listener = listener;
        this.icon = icon;
    }

    public DialogItem(String name, Drawable icon, ItemListener listener, int maxLines) {
        this.name = name;
        this.listener = listener;
        this.icon = icon;
        this.maxLines = maxLines;
    }

    public ItemListener getListener() {
        return listener;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public String getName() {
        return name;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public interface ItemListener {
        void onSelected();
    }
}
