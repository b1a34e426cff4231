// Stand-in for the GreedyGame ads SDK (not served): the ad settings of the SDK configuration.
package adconfig;

public interface AdConfig {
}
