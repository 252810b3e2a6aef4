/*
 * Stand-in for the WebView plugin's JavaScript channel: JavaScript's postMessage(message) reaches
 * the app's CallbackTask (kind 2) on the main thread.
 */
package bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.platform.CallbackTask;

public final class JsChannel {
    public final JsChannelApi api;

    public JsChannel(JsChannelApi api) {
        this.api = api;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new CallbackTask(2, this, message));
    }
}
