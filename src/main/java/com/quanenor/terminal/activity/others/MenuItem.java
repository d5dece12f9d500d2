/*
 * Holds a menu entry's title, icon, tap action and optional background color; MenuItemAdapter
 * reads them to draw a cell and MenuGroupView runs the action on a tap.
 */
package com.quanenor.terminal.activity.others;

import android.graphics.drawable.Drawable;

public class MenuItem {
    private String title = "Unknown";
    private Action action = null;
    private Drawable icon = null;
    /**
     * Zero means no color was set, and MenuItemAdapter then keeps the layout's own background.
     */
    private int color = 0;

    public MenuItem(String title, Drawable icon, Action action) {
        this.title = title;
        this.action = action;
        this.icon = icon;
    }

    public Action getAction() {
        return action;
    }

    public int getColor() {
        return color;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setColor(int newColor) {
        color = newColor;
    }

    /**
     * Callback run when the item is tapped.
     */
    public interface Action {
        public void run();
    }
}
