// Stand-in for the GreedyGame ads SDK (not served): the SDK's network request type; the same type
// as request.SignalSource, under the name the init code uses.
package requests

typealias Request<T, R> = request.SignalSource<T, R>
