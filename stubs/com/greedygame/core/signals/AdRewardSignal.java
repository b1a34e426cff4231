// Stand-in for the GreedyGame ads SDK (not served): the reward signal of a rewarded ad.
package com.greedygame.core.signals;

import signals.SignalModel;

public class AdRewardSignal extends SignalModel {
}
