/*
 * Stand-in for one side of the Flutter engine's messenger: a message sent on a channel goes to the
 * handler that the other side set for that name; where it set none, the answer is null.
 */
package channels;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    public interface Reply {
        void reply(Object answer);
    }

    public interface Handler {
        void onMessage(Object message, Reply reply);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private Messenger peer;

    public Messenger(Messenger peer) {
        this.peer = peer;
        if (peer != null) {
            peer.peer = this;
        }
    }

    public void setHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers the object itself, synchronously, unlike Flutter's BinaryMessenger, which sends an
     * encoded ByteBuffer and replies asynchronously.
     */
    public void send(String channel, Object message, Reply reply) {
        Reply answer = reply != null ? reply : ignored -> { };
        Handler handler = peer.handlers.get(channel);
        if (handler == null) {
            answer.reply(null);
        } else {
            handler.onMessage(message, answer);
        }
    }
}
