// Stand-in for the GreedyGame ads SDK (not served): the rewarded ad (GGRewardedAd) listener.
package rewarded;

import com.greedygame.core.models.general.AdErrors;

public interface RewardedAdListener {
    void onAdLoaded();

    void onAdOpened();

    void onReward();

    void onAdLoadFailed(AdErrors errorCode);

    void onAdShowFailed();

    void onAdClosed();
}
