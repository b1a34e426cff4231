// Stand-in for the GreedyGame ads SDK (not served): an ad unit's configuration.
package unitconfig;

public interface UnitConfig {
    String getUnitId();
}
