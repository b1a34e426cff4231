// Stand-in for the GreedyGame ads SDK (not served): a request to cache a native ad's assets.
package cache;

import com.greedygame.network.Request;

import java.util.List;

public class AssetRequest {

    private final List<String> urls;
    private final String directive;
    private final Request.Priority priority;

    public AssetRequest(List<String> urls, String directive, Request.Priority priority) {
        this.urls = urls;
        this.directive = directive;
        this.priority = priority;
    }
}
