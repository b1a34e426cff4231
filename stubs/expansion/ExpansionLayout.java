// Working replacement for the ExpansionPanel library (not served): the expandable part of a panel.
// It starts collapsed (hidden); expanding shows it, collapsing hides it, and listeners hear each change.
package expansion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayout extends FrameLayout {

    private final List<OnExpansionChangedListener> listeners = new ArrayList<>();
    private boolean expanded = false;

    public ExpansionLayout(Context context) {
        this(context, null);
    }

    public ExpansionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void addOnExpansionChangedListener(OnExpansionChangedListener listener) {
        listeners.add(listener);
    }

    void removeOnExpansionChangedListener(OnExpansionChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows (true) or hides (false) the content; listeners are told only of a real change.
     */
    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
        for (OnExpansionChangedListener listener : new ArrayList<>(listeners)) {
            listener.onExpansionChanged(this, expanded);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public interface OnExpansionChangedListener {
        void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded);
    }
}
