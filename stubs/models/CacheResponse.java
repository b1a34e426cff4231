// Stand-in for the GreedyGame ads SDK (not served): the answer to a template asset download.
package models;

public interface CacheResponse {
}
