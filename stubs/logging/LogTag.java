// Stand-in for the GreedyGame ads SDK (not served): the log tag of an object: its class's simple
// name.
package logging;

public final class LogTag {

    private LogTag() {
    }

    public static String tagFor(Object object) {
        return object.getClass().getSimpleName();
    }
}
