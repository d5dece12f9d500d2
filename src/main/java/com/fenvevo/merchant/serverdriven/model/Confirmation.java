/*
 * Mutable, serializable description of a confirmation prompt: its notification, whether to show
 * it, and the OK and cancel button texts. ButtonData.hasValidConfirmation reads the notification
 * and the show flag.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Confirmation implements Serializable {

    private Notification notification;
    private boolean show;
    private String okText;
    private String cancelText;

    /**
     * Leaves every field unset: null texts and notification, and show false.
     */
    public Confirmation() {
    }

    public String getCancelText() {
        return cancelText;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getOkText() {
        return okText;
    }

    public boolean isShow() {
        return show;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public String toString() {
        return new StringBuffer("Confirmation{")
                .append("notification=").append(notification)
                .append(", show=").append(show)
                .append(", okText='").append(okText).append('\'')
                .append(", cancelText='").append(cancelText).append('\'')
                .append('}')
                .toString();
    }
}
