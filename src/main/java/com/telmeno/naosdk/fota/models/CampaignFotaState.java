/*
 * Pairs a campaign with its state; both fields are final and set only by the constructor, and are
 * read through getters.
 */
package com.telmeno.naosdk.fota.models;

import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;

public class CampaignFotaState {
    final CampaignFota campaign;
    final CampaignState state;

    public CampaignFotaState(CampaignFota campaign, CampaignState state){
        this.campaign = campaign;
        this.state = state;
    }

    public CampaignFota getCampaign() {
        return campaign;
    }

    public CampaignState getState() {
        return state;
    }

    /**
     * String concatenation renders a null campaign or state as "null" rather than throwing.
     */
    @Override
    public String toString() {
        return "CampaignFotaState{"+
                "campaign="+campaign+","+
                "state="+state+
                "}";
    }
}
