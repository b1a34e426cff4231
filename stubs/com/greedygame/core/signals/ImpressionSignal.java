// Stand-in for the GreedyGame ads SDK (not served): the impression signal of an ad.
package com.greedygame.core.signals;

import signals.SignalModel;

public class ImpressionSignal extends SignalModel {
}
