// Stand-in for the GreedyGame ads SDK (not served): loads one tracking signal of the given class.
package ad.process

import signals.SignalModel

class SignalLoader<T>(val adAvailableSignal: SignalModel, val classType: Class<out SignalModel>)
