/*
 * Bundles an AppUpdater, an APK file and the MethodResult to answer into one Runnable, so the
 * install can be handed to a worker thread. Every task, whatever its kind, runs the same
 * AppUpdater.installApk call with those three fields.
 */
package bridge;

import app.platform.AppUpdater;

import java.io.File;

import results.MethodResult;

/**
 * Kind 2 is the update install, run on a worker thread; installApk answers on the UI thread.
 */
public final class BackgroundTask implements Runnable {
    public final AppUpdater updater;
    public final File file;
    public final MethodResult result;
    public final int kind;

    public BackgroundTask(final AppUpdater updater, final File file, final MethodResult result, final int kind) {
        this.updater = updater;
        this.file = file;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AppUpdater.installApk(updater, file, result);
    }
}
