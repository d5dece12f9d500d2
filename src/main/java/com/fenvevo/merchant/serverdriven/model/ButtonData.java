/*
 * Serializable model of a server-defined button, extending RefEntity. It holds a label name, the
 * Directive run when pressed and an optional cancel Directive, and a Confirmation to show first.
 * It also carries accessories, a size, skip and history settings, and flags for disabled, primary,
 * prominent, allowed and validation. Getters read the fields directly, and protected setters cover
 * some of them.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class ButtonData extends RefEntity implements Serializable {
    private String name;
    private Confirmation confirmation;
    private boolean disabled;
    private boolean primary;
    private Directive directive;
    private String action;
    private String attachTo;
    private List<Accessory> accessories;
    private String keepHistory;
    private Skip skip;
    /**
     * Starts as MEDIUM, so getSize returns MEDIUM until setSize assigns another value.
     */
    private Size size = Size.MEDIUM;
    private Directive cancelDirective;
    private boolean prominent;
    private boolean allowed;
    private boolean applyValidation;

    public List<Accessory> getAccessories() {
        return accessories;
    }

    public String getAction() {
        return action;
    }

    public String getAttachTo() {
        return attachTo;
    }

    public Directive getCancelDirective() {
        return cancelDirective;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public Directive getDirective() {
        return directive;
    }

    public String getKeepHistory() {
        return keepHistory;
    }

    public String getName() {
        return name;
    }

    public boolean getProminent() {
        return prominent;
    }

    public Size getSize() {
        return size;
    }

    public Skip getSkip() {
        return skip;
    }

    /**
     * True only when the list is non-null and holds at least one accessory.
     */
    public boolean hasAccesories() {
        return accessories != null && !accessories.isEmpty();
    }

    /**
     * Performs the same test as hasAccesories.
     */
    public boolean hasAccessories() {
        return accessories != null && !accessories.isEmpty();
    }

    public boolean hasCancelDirective() {
        return cancelDirective != null;
    }

    /**
     * Dereferences confirmation without a null check, so it is only usable when getConfirmation is
     * non-null. It returns true only when that confirmation has a notification and its show flag
     * is set.
     */
    public boolean hasValidConfirmation() {
        return confirmation.getNotification() != null && confirmation.isShow();
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isApplyValidation() {
        return applyValidation;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isPrimary() {
        return primary;
    }

    protected void setAccessories(List<Accessory> accessories) {
        this.accessories = accessories;
    }

    protected void setAction(String action) {
        this.action = action;
    }

    protected void setAttachTo(String attachTo) {
        this.attachTo = attachTo;
    }

    protected void setConfirmation(Confirmation confirmation) {
        this.confirmation = confirmation;
    }

    protected void setDirective(Directive directive) {
        this.directive = directive;
    }

    protected void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    protected void setKeepHistory(String keepHistory) {
        this.keepHistory = keepHistory;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setPrimary(boolean primary) {
        this.primary = primary;
    }

    protected void setSize(Size size) {
        this.size = size;
    }

    protected void setSkip(Skip skip) {
        this.skip = skip;
    }

    /**
     * Omits size, cancelDirective, prominent, allowed, applyValidation and anything inherited from
     * RefEntity.
     */
    @Override
    public String toString() {
        return new StringBuffer("Button{")
                .append("name='").append(name).append('\'')
                .append(", confirmation=").append(confirmation)
                .append(", disabled=").append(disabled)
                .append(", primary=").append(primary)
                .append(", directive=").append(directive)
                .append(", action='").append(action).append('\'')
                .append(", attachTo='").append(attachTo).append('\'')
                .append(", accessories=").append(accessories)
                .append(", keepHistory='").append(keepHistory).append('\'')
                .append(", skip=").append(skip)
                .append('}')
                .toString();
    }

    public enum Size {
        LARGE, MEDIUM, SMALL
    }
}
