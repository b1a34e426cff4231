// Stand-in for the GreedyGame ads SDK (not served): a collection helper: R copies a collection into
// a new mutable list.
package ea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class r_2 {

    private r_2() {
    }

    public static <T> List<T> R(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
