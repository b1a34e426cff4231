// Stand-in for the GreedyGame ads SDK (not served): the view a native ad template is rendered into.
// The stand-in renders nothing, so it has no native ad view and no dominant colour.
package mystique;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MystiqueView extends FrameLayout {

    public MystiqueView(Context context) {
        super(context);
    }

    public MystiqueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroup getNativeAdView() {
        return null;
    }

    public int getDominantColor() {
        return Color.TRANSPARENT;
    }
}
