// Stand-in for the GreedyGame ads SDK (not served): the answer to an asset cache request.
package cache;

public interface CacheResponse {
}
