/*
 * Stand-in for the Flutter engine's method result: success(value) answers a one-element list
 * holding the value, notImplemented answers null, as a side with no handler does.
 */
package results;

import channels.CallResult;
import channels.Messenger;

import java.util.Collections;

public class MethodResult implements CallResult {
    public final Messenger.Reply reply;

    public MethodResult(Messenger.Reply reply) {
        this.reply = reply;
    }

    public void success(Object value) {
        reply.reply(Collections.singletonList(value));
    }

    public void notImplemented() {
        reply.reply(null);
    }
}
