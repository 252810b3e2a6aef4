/* Stand-in for the Flutter engine's message codec: what a message becomes on its way to the other side. */
package channels;

public interface Codec {
    Object encode(Object message);
}
