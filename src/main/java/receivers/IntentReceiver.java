/*
 * Forwards every broadcast it receives, whatever its action, to AppUpdater.onUpdateStatus along
 * with the updater it was built with. Which broadcasts arrive depends only on how the receiver is
 * registered.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.platform.AppUpdater;

/**
 * Kind 1 receives the installer's status broadcast for the updater.
 */
public final class IntentReceiver extends BroadcastReceiver {
    public final int kind;
    public final AppUpdater updater;

    public IntentReceiver(final int kind, final AppUpdater updater) {
        this.kind = kind;
        this.updater = updater;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        AppUpdater.onUpdateStatus(updater, intent);
    }
}
