// Stand-in for the GreedyGame ads SDK (not served): the signal sent when a mediated ad loaded.
package com.greedygame.core.signals;

import signals.SignalModel;

public class MediationLoadedSignal extends SignalModel {
}
