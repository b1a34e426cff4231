// Stand-in for the GreedyGame ads SDK (not served): the native asset of an ad response. The
// stand-in receives no ad responses, so nothing implements it.
package com.greedygame.core.models.core;

import java.util.List;
import java.util.Map;

public interface NativeMediatedAsset {
    String getMarkup();

    String getMediaUrl();

    List<String> getAssetUrls();

    void applyExtras(Map<String, Object> extras);

    boolean isValid();
}
