/*
 * Pairs an offer and a reward, each a typed campaign value.
 */
package com.fenvevo.merchant.Models;

public class Campaign {

    protected CampaignData offer;

    protected CampaignData reward;

    public CampaignData getOffer() {
        return offer;
    }

    public CampaignData getReward() {
        return reward;
    }
}
