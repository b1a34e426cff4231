// Working replacement for the ExpansionPanel library (not served): the panel header under the
// made-up name some callers import; it is expansion.ExpansionHeader.
package d1;

import android.content.Context;

import expansion.ExpansionHeader;

public class a_2 extends ExpansionHeader {

    public a_2(Context context) {
        super(context);
    }
}
