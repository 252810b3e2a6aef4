/*
 * Answers method calls from the Dart side by kind. Kind 6 passes the call and its result to
 * AppUpdater.handleCall. Any other kind treats target as the sound ValueHolder and serves only
 * play. A play call reads and updates that holder: second maps paths to sound ids, third holds the
 * ids already loaded, and fourth names the one id waiting to play.
 */
package bridge;

import android.media.SoundPool;

import app.platform.AppUpdater;

import channels.CallHandler;
import channels.CallResult;
import channels.MethodInvocation;

import java.util.Map;
import java.util.Set;

import results.MethodResult;

/**
 * Kind 6 hands the app-update channel's calls to AppUpdater; kind 7 plays one-shot sounds from the
 * sound state.
 */
public final class CallHandlerAdapter implements CallHandler {
    public final int kind;
    public final Object target;

    public CallHandlerAdapter(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(final MethodInvocation call, final CallResult result) {
        // Only 6 is matched, so every other kind, not just 7, falls to the sound branch.
        switch (this.kind) {
            case 6:
                AppUpdater.handleCall((AppUpdater) target, call, (MethodResult) result);
                return;
            default: {
                // Any method but play answers notImplemented and leaves the sound state as it was.
                if (!call.method.equals("play")) {
                    ((MethodResult) result).notImplemented();
                    return;
                }
                final ValueHolder sound = (ValueHolder) target;
                final SoundPool soundPool = (SoundPool) sound.first;
                final String path = (String) call.argument("path");
                Integer soundId = ((Map<String, Integer>) sound.second).get(path);
                // A loaded sound plays at once; any other is loaded once and left to
                // SoundLoadListener, which plays the pending id when its load completes.
                if (soundId != null && ((Set<Integer>) sound.third).contains(soundId)) {
                    // Plays at full volume on both channels, with priority 1, no repeat (loop 0)
                    // and normal rate.
                    soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                } else {
                    if (soundId == null) {
                        soundId = soundPool.load(path, 1);
                        ((Map<String, Integer>) sound.second).put(path, soundId);
                    }
                    // Only one id waits at a time. If a second unloaded sound is asked for before
                    // the first finishes loading, it replaces the first as the pending id.
                    sound.fourth = soundId;
                }
                ((MethodResult) result).success(null);
                return;
            }
        }
    }
}
