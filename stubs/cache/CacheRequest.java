// Stand-in for the GreedyGame ads SDK (not served): a request to cache an ad's assets in a
// directory.
package cache;

import com.greedygame.network.Request;

import java.util.List;

public class CacheRequest {

    private final List<String> urls;
    private final String directory;
    private final Request.Priority priority;

    public CacheRequest(List<String> urls, String directory, Request.Priority priority) {
        this.urls = urls;
        this.directory = directory;
        this.priority = priority;
    }
}
