// Working replacement for the ExpansionPanel library (not served): the expandable part under the
// name some callers import; it is the ExpansionLayout.
package expansion;

import android.content.Context;
import android.util.AttributeSet;

public class ExpansionLayoutView extends ExpansionLayout {

    public ExpansionLayoutView(Context context) {
        super(context);
    }

    public ExpansionLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
