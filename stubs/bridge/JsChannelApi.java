/* Stand-in for the WebView plugin's JavaScript channel API, which holds the plugin's registrar. */
package bridge;

public final class JsChannelApi {
    public final ValueHolder registrar;

    public JsChannelApi(ValueHolder registrar) {
        this.registrar = registrar;
    }
}
