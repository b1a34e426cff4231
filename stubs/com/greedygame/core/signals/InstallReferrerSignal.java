// Stand-in for the GreedyGame ads SDK (not served): the install referrer signal.
package com.greedygame.core.signals;

import signals.SignalModel;

public class InstallReferrerSignal extends SignalModel {
}
