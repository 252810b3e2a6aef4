/*
 * Stand-in for the Flutter engine's method channel: method calls over a Messenger, answered through
 * a MethodResult.
 */
package channels;

import results.MethodResult;

public final class PlatformChannel {
    private final Messenger messenger;
    private final String name;

    public PlatformChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        messenger.setHandler(name, (message, reply) ->
                handler.onMethodCall((MethodInvocation) message, new MethodResult(reply)));
    }

    /** The other side's answer reaches result's reply as MethodResult writes it; null means notImplemented. */
    public void invoke(String method, Object arguments, MethodResult result) {
        // The MethodInvocation goes over unencoded, unlike MethodChannel, which encodes calls with
        // its MethodCodec.
        messenger.send(name, new MethodInvocation(method, arguments), result != null ? result.reply : null);
    }
}
