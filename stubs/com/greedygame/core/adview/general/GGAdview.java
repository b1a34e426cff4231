// Stand-in for the GreedyGame ads SDK (not served): a plain, empty banner view that shows no ads.
// Its unit id comes from the layout attribute app:unitId (text or string resource); a load reports
// NO_FILL on the main looper. Only test code sets `fill`: then a load reports the ad loaded.
package com.greedygame.core.adview.general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.greedygame.core.models.general.AdErrors;

import banner.GGAdLoadListener;

public class GGAdview extends FrameLayout {

    /** Test knob (set by tests only): loads are filled. */
    public static volatile boolean fill;

    private String unitId = "";

    public GGAdview(Context context) {
        super(context);
    }

    public GGAdview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GGAdview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int n = 0; n < attrs.getAttributeCount(); n++) {
                if ("unitId".equals(attrs.getAttributeName(n))) {
                    int resId = attrs.getAttributeResourceValue(n, 0);
                    unitId = resId != 0 ? context.getString(resId) : String.valueOf(attrs.getAttributeValue(n));
                }
            }
        }
    }

    public String getUnitId() {
        return unitId;
    }

    /** Loads an ad; none is served (unless a test fills it), so the listener hears a failure. */
    public void s(final GGAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && fill && !unitId.isEmpty()) {
                listener.onAdLoaded();
            } else if (listener != null) {
                listener.onAdLoadFailed(unitId.isEmpty() ? AdErrors.EMPTY_UNIT_ID : AdErrors.NO_FILL);
            }
        });
    }
}
