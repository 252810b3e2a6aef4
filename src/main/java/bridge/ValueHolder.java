/*
 * Holds four untyped, mutable values that callers cast on each read. codec() is the only typed
 * view: it casts third, so it fits the registrar layout but throws ClassCastException for the
 * sound state, whose third is a set.
 */
package bridge;

import channels.Codec;

/**
 * Four values kept together. The sound state is (SoundPool, path to sound id, LinkedHashSet of
 * loaded ids, pending id); the WebView registrar is (Messenger, InstanceRegistry, Codec, null).
 */
public final class ValueHolder {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public ValueHolder(final Object first, final Object second, final Object third, final Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public final Codec codec() {
        return (Codec) third;
    }
}
