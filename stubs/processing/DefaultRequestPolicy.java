// Stand-in for the GreedyGame ads SDK (not served): a network request policy (timeout ms, backoff,
// retries).
package processing;

public class DefaultRequestPolicy {

    public static class Builder {
        private int timeout;
        private int backoff;
        private int retryCount;

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setBackoff(int backoff) {
            this.backoff = backoff;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }
    }
}
