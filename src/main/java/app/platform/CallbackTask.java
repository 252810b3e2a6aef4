/*
 * Runnable posted to the UI thread whose action depends on kind. Kinds 0 and 1 answer a
 * MethodResult with the string argument. Any other kind treats target as a JsChannel and forwards
 * the argument to the Dart side as a postMessage call.
 */
package app.platform;

import bridge.BridgeError;
import bridge.InstanceRegistry;
import bridge.JsChannel;
import bridge.JsChannelApi;
import bridge.ResultCallback;
import bridge.ValueHolder;

import callbacks.ReplyCallback;

import channels.Codec;
import channels.Messenger;

import kotlin.collections.CollectionsKt;

import messaging.MessageChannel;

import results.MethodResult;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String argument;

    public CallbackTask(final int kind, final Object target, final String argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((MethodResult) this.target).success(this.argument);
                return;
            }
            case 1: {
                final MethodResult result = (MethodResult) this.target;
                result.success(this.argument);
                return;
            }
            default: {
                final JsChannel channel = (JsChannel) target;
                final JsChannelApi instances = channel.api;
                final ResultCallback targetResult = new ResultCallback(0);
                // Throws NullPointerException on a null argument before anything is sent.
                argument.getClass();
                ValueHolder disambiguationCall = instances.registrar;
                // The message is sent only when the instance registry still holds this channel.
                if (!((InstanceRegistry) disambiguationCall.second).contains(channel)) {
                    new BridgeError("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    final Messenger binding = (Messenger) disambiguationCall.first;
                    final Codec codec = disambiguationCall.codec();
                    // Sends the two-element list [channel, argument] over the registrar's
                    // messenger and codec; the reply goes to a ResultCallback.
                    new MessageChannel(
                                    binding, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec)
                            .send(
                                    CollectionsKt.listOf(channel, argument),
                                    new ReplyCallback(27, targetResult));
                }
                return;
            }
        }
    }
}
