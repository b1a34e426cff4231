// Stand-in for the GreedyGame ads SDK (not served): the result of a network request: status code
// and body.
package result;

public class CallResult<R> {

    private final int code;
    private final R body;

    public CallResult(int code, R body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public R body() {
        return body;
    }
}
