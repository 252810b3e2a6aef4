/*
 * Lets the app update itself by answering calls on the "ru.lorbeno/app_update" channel and
 * installing a local APK through PackageInstaller. The constructor registers updateReceiver for
 * the status broadcast, then attaches the call handler, so the receiver is in place before any
 * install can be started. handleCall answers network, folder, permission and install-time queries
 * directly; "install" hands the file and reply to a BackgroundTask on a new thread. installApk
 * copies the APK into a session, commits it with a broadcast PendingIntent and replies "started"
 * or "failed" on the UI thread. onUpdateStatus turns each later installer broadcast into a
 * "status" call sent back over the same channel.
 */
package app.platform;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import bridge.BackgroundTask;
import bridge.CallHandlerAdapter;

import channels.MethodInvocation;
import channels.PlatformChannel;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

import engine.EngineConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import receivers.IntentReceiver;

import results.MethodResult;

import ru.lorbeno.app.MainActivity;

import kotlin.Pair;

/**
 * Self-update support: answers the app-update method channel (network,
 * install permission and install-time queries) and installs a local APK
 * through PackageInstaller. Status broadcasts from the install session
 * are reported back over the channel.
 */
public final class AppUpdater {
    public final Activity activity;
    public final PlatformChannel channel;
    /**
     * Listens for the "ru.lorbeno.app.UPDATE_STATUS" action that installApk attaches to each
     * install session's PendingIntent.
     */
    public final IntentReceiver updateReceiver;

    public AppUpdater(final MainActivity activity, final EngineConfig engine) {
        this.activity = activity;
        channel = new PlatformChannel(engine.executor.messenger, "ru.lorbeno/app_update");
        updateReceiver = new IntentReceiver(1, this);
        String[] actions = new String[] { "ru.lorbeno.app.UPDATE_STATUS" };
        // From API 33 the receiver is registered as not exported, so only broadcasts aimed at this
        // package reach it; the install intent is package-targeted, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED
            activity.registerReceiver(this.updateReceiver, new IntentFilter(actions[0]), 4);
        } else {
            activity.registerReceiver(this.updateReceiver, new IntentFilter(actions[0]));
        }
        // Clears notification 2001 if the service exists; a null manager simply skips the cancel.
        final NotificationManager systemService = activity.getSystemService(NotificationManager.class);
        if (systemService != null) {
            systemService.cancel(2001);
        }
        channel.setHandler(new CallHandlerAdapter(6, this));
    }

    @SuppressWarnings("deprecation")
    public static void handleCall(final AppUpdater updater, final MethodInvocation call, final MethodResult result) {
        final Activity activity = updater.activity;
        switch (call.method) {
            case "unmetered": {
                // Stays false when there is no ConnectivityManager, no active network or no
                // capabilities, so "unknown" is reported as metered.
                boolean unmetered = false;
                final Object systemService = activity.getSystemService("connectivity");
                if (systemService instanceof ConnectivityManager) {
                    final ConnectivityManager manager = (ConnectivityManager) systemService;
                    final Network activeNetwork = manager.getActiveNetwork();
                    if (activeNetwork != null) {
                        final NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                        if (capabilities != null) {
                            // NET_CAPABILITY_NOT_METERED
                            unmetered = capabilities.hasCapability(11);
                        }
                    }
                }
                result.success(unmetered);
                return;
            }
            case "folder": {
                // The result of mkdirs is ignored, so the path is returned even if the directory
                // could not be created.
                final File folder = new File(activity.getCacheDir(), "updates");
                folder.mkdirs();
                result.success(folder.getAbsolutePath());
                return;
            }
            case "openInstallPermission": {
                // Replies false below API 26, where the per-app unknown-sources screen does not
                // exist, and when starting the settings activity throws.
                boolean opened = true;
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (final Exception e) {
                        opened = false;
                    }
                } else {
                    opened = false;
                }
                result.success(opened);
                return;
            }
            case "canInstall":
                // canRequestPackageInstalls exists only from API 26, so older versions always
                // report true here.
                result.success(Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls());
                return;
            case "install": {
                // A missing argument or a path that is not a regular file replies "no_file" at
                // once; otherwise the reply is left to the background task.
                final String path = (String) call.argument("path");
                final File file = path != null ? new File(path) : null;
                if (file != null && file.isFile()) {
                    new Thread(new BackgroundTask(updater, file, result, 2)).start();
                    return;
                }
                result.success("no_file");
                return;
            }
            case "installTimes": {
                // Replies with {first, last} install and update times in epoch milliseconds, or
                // null if the package lookup throws.
                Object times = null;
                try {
                    final PackageInfo packageInfo;
                    if (Build.VERSION.SDK_INT >= 33) {
                        packageInfo = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
                    } else {
                        packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    }
                    final Pair[] array = {
                            new Pair("first", packageInfo.firstInstallTime),
                            new Pair("last", packageInfo.lastUpdateTime) };
                    times = MapsKt.mapOf(array);
                } catch (final Exception e) {
                    // times stays null
                }
                result.success(times);
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    @SuppressWarnings("deprecation")
    public static void installApk(final AppUpdater updater, final File file, final MethodResult result) {
        final Activity activity = updater.activity;
        String status;
        try {
            final PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
            // A full-install session for this app's own package name.
            final PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
            sessionParams.setAppPackageName(activity.getPackageName());
            // On API 31+ asks to skip user confirmation; if the system still needs it, that shows
            // up as status -1 in onUpdateStatus.
            if (Build.VERSION.SDK_INT >= 31) {
                // USER_ACTION_NOT_REQUIRED
                sessionParams.setRequireUserAction(2);
            }
            final int createSession = packageInstaller.createSession(sessionParams);
            final PackageInstaller.Session openSession = packageInstaller.openSession(createSession);
            try {
                final FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    // The declared length lets the installer size the write up front.
                    final OutputStream outputStream = openSession.openWrite("example-app.apk", 0L, file.length());
                    try {
                        final byte[] array = new byte[8192];
                        // read returns -1 at end of file; e.g. a 20000-byte APK is written as
                        // 8192, 8192 and 3616 bytes.
                        for (int i = fileInputStream.read(array); i >= 0; i = fileInputStream.read(array)) {
                            outputStream.write(array, 0, i);
                        }
                        // fsync flushes the session data to storage before the stream is closed
                        // and the session committed.
                        openSession.fsync(outputStream);
                    } catch (final Throwable t) {
                        // closeFinally closes the stream while keeping the original throwable,
                        // which is then rethrown so the outer blocks close their resources too.
                        kotlin.io.CloseableKt.closeFinally(outputStream, t);
                        throw t;
                    }
                    outputStream.close();
                } catch (final Throwable t) {
                    kotlin.io.CloseableKt.closeFinally(fileInputStream, t);
                    throw t;
                }
                fileInputStream.close();
                // setPackage makes the broadcast explicit to this app, matching the not-exported
                // receiver.
                final Intent setPackage = new Intent("ru.lorbeno.app.UPDATE_STATUS")
                        .setPackage(activity.getPackageName());
                // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE from API 31 so the installer can add its status extras
                final PendingIntent broadcast = PendingIntent.getBroadcast(
                        activity, createSession, setPackage, 0x8000000 | (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0));
                // commit returns at once; the installer reports the result later through the
                // broadcast to onUpdateStatus.
                openSession.commit(broadcast.getIntentSender());
            } catch (final Throwable t) {
                kotlin.io.CloseableKt.closeFinally(openSession, t);
                throw t;
            }
            openSession.close();
            // "started" only means the session was committed; the real outcome arrives later as a
            // "status" call.
            status = "started";
        } catch (final Exception e) {
            status = "failed";
        }
        activity.runOnUiThread(new CallbackTask(0, result, status));
    }

    /**
     * Ignores other actions, then maps the installer's status code to a text sent with sendStatus.
     */
    public static final void onUpdateStatus(final AppUpdater updater, final Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "ru.lorbeno.app.UPDATE_STATUS")) {
            return;
        }
        // A missing status extra defaults to 1, PackageInstaller's generic failure, so it is
        // reported as "failed".
        final int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        // -1 is STATUS_PENDING_USER_ACTION: the installer supplies a confirmation intent that must
        // be started; the reply is "confirm" if it launched, "failed" if it is absent or throws.
        if (intExtra == -1) {

            Intent intent2;
            if (Build.VERSION.SDK_INT >= 33) {
                intent2 = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
            } else {
                intent2 = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            String result = "failed";
            if (intent2 != null) {
                try {
                    updater.activity.startActivity(intent2);
                    result = "confirm";
                } catch (final Exception ex) {
                }
            }
            updater.sendStatus(intExtra, result, "");
            return;
        }

        String sendStatus;
        // 0 (success) gives "success", 3 (aborted) gives "canceled", and every other code gives
        // "failed" with the installer's message or an empty string.
        if (intExtra != 0) {
            if (intExtra != 3) {
                String[] array = new String[] { "failed" };
                final String stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                if (stringExtra == null) {
                    sendStatus = "";
                } else {
                    sendStatus = stringExtra;
                }
                updater.sendStatus(intExtra, array[0], sendStatus);
                return;
            } else {
                updater.sendStatus(intExtra, "canceled", "");
                return;
            }
        }
        sendStatus = "success";
        updater.sendStatus(intExtra, sendStatus, "");
    }

    public final void sendStatus(int status, String text, String text2) {
        // The channel receives a map with keys status, code and message; the null callback means
        // any reply from the other side is dropped.
        final Pair[] array = { new Pair("status", text), new Pair("code", status), new Pair("message", text2) };
        final Map map = MapsKt.mapOf(array);
        channel.invoke("status", map, null);
    }
}
