/*
 * Delivers one biometric outcome string to a channel result, at most once across all callers.
 */
package app.platform;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorbeno.app.MainActivity;

import kotlin.Unit;

public final class BiometricResultHandler implements Function1 {
    public final AtomicBoolean started;
    public final MainActivity activity;
    public final results.MethodResult callback;

    public BiometricResultHandler(final AtomicBoolean started, final MainActivity activity,
                                  final results.MethodResult callback) {
        this.started = started;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke(final Object value) {
        String status = (String) value;
        // Throws NullPointerException if the value is null, before any reply is attempted.
        status.getClass();
        // Only the first caller flips the flag, so a later cancel after success, or vice versa, is
        // ignored and the result is never answered twice.
        if (started.compareAndSet(false, true)) {
            CallbackTask cb = new CallbackTask(1, callback, status);
            activity.runOnUiThread(cb);
        }
        return Unit.INSTANCE;
    }
}
