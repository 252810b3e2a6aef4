/*
 * Tests the main channel's device queries, settings screens and biometric prompt, plus the media
 * channel, against a MainActivity built anew for each test. Calls go from the Dart side through
 * Console. send returns the answer list at once, so the biometric tests can drive the prompt's
 * outcome through Robolectric first and only then wait with Console.answer. Expected values rest
 * on Robolectric's defaults, such as manufacturer robolectric and SDK 35, which single tests
 * change through the shadows.
 */
package ru.lorbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<Object> send(String method, Object arguments) {
        // activity.channelName names the app's main method channel. The returned list stays empty
        // until the app answers.
        return Console.send(activity.engine, activity.channelName, method, arguments);
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        return Console.answer(send(method, arguments));
    }

    @Test
    public void phoneStateReportsDeviceAndChannel() throws Exception {
        activity.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_LOW));
        Map<?, ?> state = (Map<?, ?>) call("phoneState", Map.of("channelId", "news"));
        // The key order is asserted too, so the answer's map keeps the order in which the app put
        // the keys.
        assertEquals(List.of("manufacturer", "sdkInt", "batteryRestricted", "aggressiveVendor", "hasAutoStartScreen",
                "channelImportance", "notificationsAllowedSystem"), List.copyOf(state.keySet()));
        // Under Robolectric's defaults, the device reports battery restriction as true, is not an
        // aggressive vendor and has no auto-start screen. The news channel reports IMPORTANCE_LOW.
        assertEquals(List.of("robolectric", 35, true, false, false, NotificationManager.IMPORTANCE_LOW, true),
                List.copyOf(state.values()));
    }

    @Test
    public void phoneStateChannelImportanceWithoutChannel() throws Exception {
        // An unknown channel id gives -1, and no channelId at all gives -2.
        assertEquals(-1, ((Map<?, ?>) call("phoneState", Map.of("channelId", "none"))).get("channelImportance"));
        assertEquals(-2, ((Map<?, ?>) call("phoneState", null)).get("channelImportance"));
    }

    @Test
    public void aggressiveVendorAndItsAutoStartScreen() throws Exception {
        // A Xiaomi manufacturer counts as an aggressive vendor. Registering its security center's
        // auto-start activity makes that screen available, so openAutoStartSettings opens it
        // instead of app details.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autoStart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(autoStart);
        Map<?, ?> state = (Map<?, ?>) call("phoneState", null);
        assertEquals(true, state.get("aggressiveVendor"));
        assertEquals(true, state.get("hasAutoStartScreen"));
        assertEquals(true, call("openAutoStartSettings", null));
        assertEquals(autoStart, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void biometricsAvailableFollowsTheManager() throws Exception {
        // The manager's shadow can authenticate by default; turning that off makes the answer
        // false.
        assertEquals(true, call("biometricsAvailable", null));
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(false);
        assertEquals(false, call("biometricsAvailable", null));
    }

    private List<Object> authenticate() {
        // biometricAuth gives no answer until the prompt ends. An empty subtitle is accepted here.
        List<Object> answers = send("biometricAuth", Map.of("title", "Sign in", "subtitle", "", "negative", "No"));
        assertTrue(answers.isEmpty());
        return answers;
    }

    @Test
    public void biometricAuthSucceeds() throws Exception {
        List<Object> answers = authenticate();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A successful authentication answers ok.
        assertEquals("ok", Console.answer(answers));
    }

    @Test
    public void biometricErrorCancels() throws Exception {
        List<Object> answers = authenticate();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout");
        // An authentication error, such as a timeout, answers canceled rather than an error.
        assertEquals("canceled", Console.answer(answers));
    }

    @Test
    public void negativeButtonCancelsAndLaterOutcomesAreDropped() throws Exception {
        List<Object> answers = authenticate();
        // The negative button's listener is read out of the prompt's private fields so the test
        // can press it.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(button, "listener"))
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The negative button answers canceled, and the success that follows is dropped: after
        // idling, the list still holds only one answer.
        assertEquals("canceled", Console.answer(answers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    @Test
    public void biometricAuthWithoutTitleOrNegativeIsUnavailable() throws Exception {
        // A missing title or an empty negative label answers unavailable.
        assertEquals("unavailable", call("biometricAuth", Map.of("negative", "No")));
        assertEquals("unavailable", call("biometricAuth", Map.of("title", "Sign in", "negative", "")));
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        // Each open method answers true and starts its settings action. channelId is passed to
        // every one of them.
        String[][] screens = {
                {"openNotificationSettings", "android.settings.APP_NOTIFICATION_SETTINGS"},
                {"openChannelSettings", "android.settings.CHANNEL_NOTIFICATION_SETTINGS"},
                {"openAutoStartSettings", "android.settings.APPLICATION_DETAILS_SETTINGS"},
                {"openBatterySettings", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"},
                {"openExactAlarmSettings", "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"}};
        for (String[] screen : screens) {
            assertEquals(true, call(screen[0], Map.of("channelId", "news")));
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void settingsScreenThatCannotOpenFallsBackToAppDetails() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws. Only the
        // app details intent for this package is made resolvable, so the battery request fails and
        // the app falls back to app details, still answering true.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:ru.lorbeno.app")), details);
        assertEquals(true, call("openBatterySettings", null));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A method the main channel does not know answers notImplemented.
        assertSame(Console.NOT_IMPLEMENTED, call("vibrate", null));
    }

    @Test
    public void mediaFolderIsCreatedUnderNoBackup() throws Exception {
        // The media channel's folder answer is "media" under the no-backup files directory, and
        // the folder exists once the call has answered. Any other method on that channel answers
        // notImplemented.
        String folder = (String) Console.answer(Console.send(activity.engine, "ru.lorbeno/media", "folder", null));
        assertEquals(new File(activity.getNoBackupFilesDir(), "media").getAbsolutePath(), folder);
        assertTrue(new File(folder).isDirectory());
        assertSame(Console.NOT_IMPLEMENTED,
                Console.answer(Console.send(activity.engine, "ru.lorbeno/media", "other", null)));
    }
}
