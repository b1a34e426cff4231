// Working replacement for the ExpansionPanel library (not served): the expandable part under the
// made-up name some callers import; it is expansion.ExpansionLayout with the callers' short member
// names (g: add a listener, q: expand, m: is expanded).
package d1;

import android.content.Context;

import expansion.ExpansionLayout;

public class b_2 extends ExpansionLayout {

    public b_2(Context context) {
        super(context);
    }

    /**
     * Adds a listener told of each expand and collapse.
     */
    public void g(g_2 listener) {
        addOnExpansionChangedListener((layout, expanded) -> listener.onExpansionChanged(this, expanded));
    }

    /**
     * Expands (shows) the content; the argument asks for animation, which is not done here.
     */
    public void q(boolean animated) {
        setExpanded(true);
    }

    /**
     * Whether the content is shown.
     */
    public boolean m() {
        return isExpanded();
    }

    public interface g_2 {
        void onExpansionChanged(b_2 expansionLayout, boolean expanded);
    }
}
