// Stand-in for the GreedyGame ads SDK (not served): the SDK's network response type; the same type
// as result.CallResult, under the name the init code uses.
package responses

typealias NetworkResponse<R> = result.CallResult<R>
