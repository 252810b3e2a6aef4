/*
 * Stand-in for the WebView plugin's instance manager: holds instances under ids, and as the
 * registrar's Codec writes each instance that it holds as its id.
 */
package bridge;

import channels.Codec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class InstanceRegistry implements Codec {
    private final Map<Object, Long> ids = new IdentityHashMap<>();

    public long add(Object instance) {
        // Ids count up from 0, unlike the plugin's instance manager, whose host-created ids start
        // at 65536.
        ids.putIfAbsent(instance, (long) ids.size());
        return ids.get(instance);
    }

    public boolean contains(Object instance) {
        return ids.containsKey(instance);
    }

    @Override
    public Object encode(Object message) {
        if (message instanceof List) {
            List<Object> encoded = new ArrayList<>();
            for (Object item : (List<?>) message) {
                encoded.add(encode(item));
            }
            return encoded;
        }
        Long id = ids.get(message);
        return id != null ? id : message;
    }
}
