/* Stand-in for the Flutter engine's message channel: a message encoded by its codec and sent over a Messenger. */
package messaging;

import channels.Codec;
import channels.Messenger;

public final class MessageChannel {
    private final Messenger messenger;
    private final String name;
    private final Codec codec;

    public MessageChannel(Messenger messenger, String name, Codec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, Messenger.Reply reply) {
        messenger.send(name, codec.encode(message), reply);
    }
}
