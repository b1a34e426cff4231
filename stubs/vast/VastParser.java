// Stand-in for the GreedyGame ads SDK (not served): the VAST video ad parser. The stand-in plays no
// video ads: execute() reports VAST error 900 (undefined error) to the listener.
package vast;

import android.content.Context;

import net.pubnative.player.model.VASTModel;

public class VastParser {

    private static final int ERROR_UNDEFINED = 900;

    private Listener listener;

    public VastParser(Context context) {
    }

    public VastParser setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void execute(String markup) {
        if (listener != null) {
            listener.onError(ERROR_UNDEFINED);
        }
    }

    public interface Listener {
        void onError(int errorCode);

        void onSuccess(VASTModel model);
    }
}
