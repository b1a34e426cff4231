// Stand-in for the GreedyGame ads SDK (not served): the init result listener handed to
// GreedyGameAds.t.
package adinit;

import com.greedygame.core.models.general.InitErrors;

public interface InitListener {
    void onInitSuccess();

    void onInitFailed(InitErrors initErrors);
}
