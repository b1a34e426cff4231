// Stand-in for the GreedyGame ads SDK (not served): an ad unit's configuration, as the init code
// reads it.
package config;

public interface UnitConfig extends unitconfig.UnitConfig {
    String unitId();
}
