// Working replacement for the ExpansionPanel library (not served): the panel header under the name
// some callers import; it is the ExpansionHeader.
package expansion;

import android.content.Context;
import android.util.AttributeSet;

public class ExpansionHeaderView extends ExpansionHeader {

    public ExpansionHeaderView(Context context) {
        super(context);
    }

    public ExpansionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
