// Working replacement for the ExpansionPanel library (not served): the layout group under the
// made-up name some callers import; it is expansiongroup.ExpansionLayoutCollection (c: add).
package e1;

import d1.b_2;
import expansiongroup.ExpansionLayoutCollection;

public class a_2 extends ExpansionLayoutCollection {

    public a_2 c(b_2 layout) {
        add(layout);
        return this;
    }
}
