/*
 * Records each successfully loaded SoundPool id and plays it once if it is the id waiting to play.
 */
package app.platform;

import android.media.SoundPool;

import bridge.ValueHolder;

import java.util.LinkedHashSet;

/**
 * Auto-plays queued one-shots once the corresponding id finishes loading.
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final ValueHolder soundState;

    public SoundLoadListener(final ValueHolder soundState) {
        this.soundState = soundState;
    }

    @Override
    public final void onLoadComplete(
            final SoundPool soundPool,
            final int soundId,
            final int status) {
        // A non-zero status means the load failed; the id is neither recorded nor played.
        if (status != 0) return;
        final ValueHolder s = soundState;
        ((LinkedHashSet) s.third).add(soundId);
        final Integer pending = (Integer) s.fourth;
        // E.g. pending 5 and id 5 loads: it plays at full volume, priority 1, no loop, normal
        // rate, and pending is cleared.
        if (pending != null && pending.intValue() == soundId) {
            ((SoundPool) s.first).play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
            s.fourth = null;
        }
    }
}
