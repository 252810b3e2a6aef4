/* Stand-in for the WebView plugin's error: a code, a message and details. */
package bridge;

public final class BridgeError extends RuntimeException {
    public BridgeError(String code, String message, Object details) {
        super(code + ": " + message);
    }
}
