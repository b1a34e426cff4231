// Stand-in for the GreedyGame ads SDK (not served): one ad of an ad server response. The stand-in
// receives no responses, so nothing implements it.
package com.greedygame.core.network.model.responses;

import com.greedygame.core.models.core.NativeMediatedAsset;

import java.util.Map;

public interface Ad {
    String getId();

    String id();

    String getSessionId();

    String getCampaignId();

    String campaignId();

    Partner getPartner();

    Partner partner();

    /** The partner that mediates the ad. */
    Partner getMediationInfo();

    NativeMediatedAsset getNativeMediatedAsset();

    NativeMediatedAsset getNativeAsset();

    Map<String, Object> getExtras();

    TemplateMeta getTemplateMeta();

    void setTemplateMeta(TemplateMeta templateMeta);

    boolean isValid();
}
