/*
 * A campaign value tagged as either a fixed amount or a percentage.
 */
package com.fenvevo.merchant.Models;

public class CampaignData {

    protected Type type;

    protected double value;

    public Type getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public enum Type {
        AMOUNT,
        PERCENTAGE,
    }
}
