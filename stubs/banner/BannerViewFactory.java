// Stand-in for the GreedyGame ads SDK (not served): builds the view of a server-to-server banner.
// The stand-in renders none: it reports an error to the listener and returns no view.
package banner;

import android.view.View;

import com.greedygame.core.network.model.responses.Ad;

import java.util.Collections;
import java.util.List;

public final class BannerViewFactory {

    private BannerViewFactory() {
    }

    public static View create(Ad ad, Listener listener) {
        listener.onError(Collections.singletonList("Banners are not rendered by the ad SDK stand-in"));
        return null;
    }

    public interface Listener {
        void onLoaded();

        void onError(List<String> errors);
    }
}
