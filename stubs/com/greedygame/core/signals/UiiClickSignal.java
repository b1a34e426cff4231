// Stand-in for the GreedyGame ads SDK (not served): the click signal of an ad's full-screen unit.
package com.greedygame.core.signals;

import signals.SignalModel;

public class UiiClickSignal extends SignalModel {
}
