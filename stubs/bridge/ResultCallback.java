/* Stand-in for the WebView plugin's result callback; kind 0, a JavaScript message's, waits on no outcome. */
package bridge;

public final class ResultCallback {
    public ResultCallback(int kind) {
    }

    public void invoke(Object reply) {
    }
}
