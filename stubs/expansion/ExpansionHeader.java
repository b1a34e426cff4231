// Working replacement for the ExpansionPanel library (not served): the header of a panel. A tap on
// it toggles its ExpansionLayout; its indicator view points down when collapsed and up when expanded.
package expansion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpansionHeader extends FrameLayout {

    private View indicator;
    private ExpansionLayout expansionLayout;
    private final ExpansionLayout.OnExpansionChangedListener indicatorListener =
            (layout, expanded) -> turnIndicator(expanded);

    public ExpansionHeader(Context context) {
        this(context, null);
    }

    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (expansionLayout != null) {
                expansionLayout.setExpanded(!expansionLayout.isExpanded());
            }
        });
    }

    public void setExpansionHeaderIndicator(View indicator) {
        this.indicator = indicator;
        turnIndicator(expansionLayout != null && expansionLayout.isExpanded());
    }

    /**
     * The layout this header opens and closes.
     */
    public void setExpansionLayout(ExpansionLayout expansionLayout) {
        if (this.expansionLayout != null) {
            this.expansionLayout.removeOnExpansionChangedListener(indicatorListener);
        }
        this.expansionLayout = expansionLayout;
        if (expansionLayout != null) {
            expansionLayout.addOnExpansionChangedListener(indicatorListener);
        }
        turnIndicator(expansionLayout != null && expansionLayout.isExpanded());
    }

    private void turnIndicator(boolean expanded) {
        if (indicator != null) {
            indicator.setRotation(expanded ? 180f : 0f);
        }
    }
}
