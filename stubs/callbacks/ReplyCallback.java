/* Stand-in for the WebView plugin's reply handler: hands the Dart side's reply on to its ResultCallback. */
package callbacks;

import bridge.ResultCallback;

import channels.Messenger;

public final class ReplyCallback implements Messenger.Reply {
    private final ResultCallback callback;

    /** kind is the plugin's own numbering of its handlers; this stand-in has the one. */
    public ReplyCallback(int kind, ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void reply(Object answer) {
        callback.invoke(answer);
    }
}
