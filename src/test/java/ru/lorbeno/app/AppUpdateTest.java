/*
 * Tests the app-update channel of a MainActivity that Robolectric builds anew before each test.
 * Queries and install calls go from the Dart side through Console.send and Console.answer.
 * Installer status broadcasts are sent straight to the activity, the looper is idled, and whatever
 * the app reports back on the same channel is read from statuses. Robolectric shadows set the
 * network, package and notification state that each answer depends on.
 */
package ru.lorbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import channels.PlatformChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import results.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String CHANNEL = "ru.lorbeno/app_update";
    private MainActivity activity;
    /**
     * Holds each call the app sends on the channel, as "method arguments", in arrival order. The
     * list starts empty in every test, because JUnit makes a new instance for each test method.
     */
    private final List<Object> statuses = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered on the Dart side of the engine, so the app's status calls are recorded and
        // answered with success.
        new PlatformChannel(activity.engine.dart, CHANNEL).setHandler((call, result) -> {
            statuses.add(call.method + " " + call.arguments);
            ((MethodResult) result).success(null);
        });
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        return Console.answer(Console.send(activity.engine, CHANNEL, method, arguments));
    }

    @Test
    public void queriesAnswer() throws Exception {
        // With no capabilities set, the active network does not count as unmetered. The answer
        // stays false until NOT_METERED is added.
        assertEquals(false, call("unmetered", null));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals(true, call("unmetered", null));
        // canInstall follows the package manager's install permission flag, which is false by
        // default here.
        assertEquals(false, call("canInstall", null));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstall", null));
        // openInstallPermission answers true and launches the unknown-sources settings screen.
        assertEquals(true, call("openInstallPermission", null));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        String folder = (String) call("folder", null);
        assertEquals(new File(activity.getCacheDir(), "updates").getAbsolutePath(), folder);
        assertTrue(new File(folder).isDirectory());
        // The times are set after the activity has started and still come back, as a map of Long
        // values, so installTimes reads them when it is called.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        assertEquals(Map.of("first", 1000L, "last", 2000L), call("installTimes", null));
        // download is not handled on this channel, so it answers notImplemented.
        assertSame(Console.NOT_IMPLEMENTED, call("download", null));
    }

    @Test
    public void installWritesTheApkIntoASession() throws Exception {
        // Three bytes are enough, because the test checks only that a session was opened for the
        // app's package, not what the session holds.
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertEquals("started", call("install", Map.of("path", apk.getPath())));
        PackageInstaller.SessionInfo session = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("ru.lorbeno.app", session.getAppPackageName());
    }

    @Test
    public void installWithoutAFileAnswersNoFile() throws Exception {
        // A missing path argument, a path that does not exist and a directory all answer no_file.
        assertEquals("no_file", call("install", Map.of()));
        assertEquals("no_file", call("install", Map.of("path", "/nonexistent")));
        assertEquals("no_file", call("install", Map.of("path", activity.getCacheDir().getPath())));
    }

    private void status(int code, Intent confirm, String message) {
        // Sent to the app's own package with the UPDATE_STATUS action, carrying the installer's
        // status, its message and the confirm intent. Idling the main looper delivers it before
        // the test checks statuses.
        activity.sendBroadcast(new Intent("ru.lorbeno.app.UPDATE_STATUS").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBroadcastReachesDart() {
        status(PackageInstaller.STATUS_SUCCESS, null, null);
        // Success reports code 0, and a missing message arrives as an empty string.
        assertEquals(List.of("status {status=success, code=0, message=}"), statuses);
    }

    @Test
    public void installerStatusesMap() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action with a confirm intent starts that intent and reports confirm with
        // code -1. The same status without a confirm intent reports failed.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        // Aborted (3) maps to canceled. Storage failure (6) and plain failure (1) map to failed,
        // and any given message is passed on.
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        status(PackageInstaller.STATUS_FAILURE_STORAGE, null, "no space");
        status(PackageInstaller.STATUS_FAILURE, null, null);
        assertEquals(List.of("status {status=confirm, code=-1, message=}", "status {status=failed, code=-1, message=}",
                "status {status=canceled, code=3, message=}", "status {status=failed, code=6, message=no space}",
                "status {status=failed, code=1, message=}"), statuses);
    }

    @Test
    public void packageReplacedPostsTheNoticeUntilTheNextStart() {
        // Replacing the package posts notice 2001 on the app_updates channel. Its title names
        // version 1.0, and tapping it opens the app's launch activity.
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(2001);
        assertEquals("app_updates", notice.getChannelId());
        assertEquals("Приложение обновлено до версии 1.0", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Нажмите, чтобы открыть", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent());
        // Starting a new MainActivity removes the notice, so it stays only until the next start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(manager).getNotification(2001));
    }
}
