// Working replacement for the ExpansionPanel library (not served): a group of expandable layouts
// of which at most one is open; expanding one collapses the others.
package expansiongroup;

import java.util.ArrayList;
import java.util.List;

import expansion.ExpansionLayout;

public class ExpansionLayoutCollection {

    private final List<ExpansionLayout> layouts = new ArrayList<>();

    public ExpansionLayoutCollection add(ExpansionLayout layout) {
        layouts.add(layout);
        layout.addOnExpansionChangedListener((changed, expanded) -> {
            if (expanded) {
                for (ExpansionLayout other : layouts) {
                    if (other != changed) {
                        other.setExpanded(false);
                    }
                }
            }
        });
        return this;
    }
}
