// Stand-in for the GreedyGame ads SDK (not served): the registry of ad unit ids in use. The
// stand-in registers no units, so removing one does nothing.
package ad.process;

public final class UnitRegistry {

    public static final UnitRegistry INSTANCE = new UnitRegistry();

    private UnitRegistry() {
    }

    public void remove(String unitId) {
    }
}
