/*
 * Hosts the Flutter engine and joins three platform channels to it: system settings, media and
 * sound. handleMethodCall answers the system-settings calls. It reports device, battery and
 * notification state, runs a biometric prompt, and opens Settings screens. Each screen opener
 * tries its most specific intent first and falls back to a broader one, ending at the app details
 * screen. tryStartActivity turns any failure into false, and that false value is what moves each
 * chain to its next step. The vendor set and the auto-start component list are built at
 * construction and are only read after that.
 */
package ru.lorbeno.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PowerManager;

import kotlin.text.StringsKt;

import results.MethodResult;

import app.platform.AppUpdater;
import app.platform.BiometricCallback;
import app.platform.SoundLoadListener;
import bridge.CallHandlerAdapter;
import bridge.ValueHolder;
import engine.EngineConfig;
import app.platform.BiometricResultHandler;
import app.platform.MethodCallHandler;
import app.platform.CancelClickListener;

import channels.MethodInvocation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import channels.PlatformChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import engine.FlutterActivity;

public final class MainActivity extends FlutterActivity {
    /**
     * This name is used for the method channel created in configureFlutterEngine.
     */
    public final String channelName = "ru.lorbeno/system_settings";
    // Manufacturers whose firmware tends to kill background work
    public final LinkedHashSet aggressiveVendors;
    /**
     * findAutoStartIntent tries these package/activity pairs in list order, and the first one that
     * resolves wins. Where one vendor has several screens, such as the two huawei or the two
     * coloros entries, this order decides which screen opens.
     */
    public final List autoStartComponents = CollectionsKt.listOf(new Pair[]{new Pair("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), new Pair("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new Pair("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), new Pair("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), new Pair("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), new Pair("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), new Pair("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), new Pair("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), new Pair("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"), new Pair("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")});
    /**
     * This field and channelHandler stay null until configureFlutterEngine assigns them.
     */
    public PlatformChannel methodChannel;
    public MethodCallHandler channelHandler;

    public MainActivity() {
        // These are lower-case because phoneState compares them case-sensitively against the
        // lower-cased manufacturer. The constants 12 below must match this array's length when a
        // vendor is added or removed.
        String[] vendors = {"xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "meizu",
                "tecno", "infinix"};
        LinkedHashSet vendorSet = new LinkedHashSet<>(MapsKt.mapCapacity(12));
        for (int index = 0; index < 12; index++) {
            vendorSet.add(vendors[index]);
        }
        this.aggressiveVendors = vendorSet;
    }

    // The engine hands itself over once, and every channel is joined here
    @Override
    public void configureFlutterEngine(EngineConfig engine) {
        // The system-settings channel and its handler are kept in fields. The media channel's
        // handler is built the same way with a different second argument and is not stored.
        this.methodChannel = new PlatformChannel(engine.executor.messenger, this.channelName);
        this.channelHandler = new MethodCallHandler(this, 1);
        this.methodChannel.setHandler(this.channelHandler);
        new PlatformChannel(engine.executor.messenger, "ru.lorbeno/media").setHandler(new MethodCallHandler(this, 0));
        new AppUpdater(this, engine);
        // One SoundPool, with its map and set, is shared through the ValueHolder by the load
        // listener and the sound-channel handler. The listener is attached before that channel
        // gets its handler.
        SoundPool soundPool = new SoundPool.Builder().build();
        ValueHolder soundState = new ValueHolder(soundPool, new HashMap<String, Integer>(), new LinkedHashSet<Integer>(), null);
        soundPool.setOnLoadCompleteListener(new SoundLoadListener(soundState));
        new PlatformChannel(engine.executor.messenger, "ru.lorbeno/sound").setHandler(new CallHandlerAdapter(7, soundState));
    }

    private boolean openAutoStartSettings() {
        Intent intent = this.findAutoStartIntent();
        // The app details screen is opened when no vendor screen resolves or when starting the
        // found one fails.
        return intent == null || !this.tryStartActivity(intent) ? this.openAppDetailsSettings() : true;
    }

    public final boolean openNotificationSettings() {
        // This is the app-level notification screen. If it cannot be started, the app details
        // screen is tried next.
        Intent intent = (new Intent("android.settings.APP_NOTIFICATION_SETTINGS")).putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
        return this.tryStartActivity(intent) || this.openAppDetailsSettings();
    }

    // Returns the first vendor auto-start screen that exists on this device
    public final Intent findAutoStartIntent() {
        for (Pair component : (List<Pair>) this.autoStartComponents) {
            Intent intent = (new Intent()).setComponent(new ComponentName((String) component.getFirst(), (String) component.getSecond()));
            // A null result means that activity does not exist on this device, so the loop moves
            // on to the next pair.
            if (this.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    private boolean openBatterySettings() {
        Intent req = (new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")).setData(Uri.parse("package:" + this.getPackageName()));
        // There are three steps here: the per-app exemption dialog, then the general optimisation
        // list, then app details. Each step is tried only if the previous one failed to start.
        return this.tryStartActivity(req) ? true : (this.tryStartActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) ? true : this.openAppDetailsSettings());
    }

    private boolean openExactAlarm() {
        // The exact-alarm permission screen exists only from API 31, so older devices go straight
        // to app details.
        if (Build.VERSION.SDK_INT < 31) {
            return this.openAppDetailsSettings();
        } else {
            Intent intent = (new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")).setData(Uri.parse("package:" + this.getPackageName()));
            return this.tryStartActivity(intent) ? true : this.openAppDetailsSettings();
        }
    }

    private boolean openChannelSettings(String channelId) {
        // Channel screens exist from API 26, and an empty id cannot name a channel. Both cases
        // fall back to the app-level notification screen, which may in turn fall back to app
        // details.
        if (channelId.length() != 0 && Build.VERSION.SDK_INT >= 26) {
            Intent intent = (new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")).putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", channelId);
            return this.tryStartActivity(intent) ? true : this.openNotificationSettings();
        } else {
            return this.openNotificationSettings();
        }
    }

    public final boolean openAppDetailsSettings() {
        Intent intent = (new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")).setData(Uri.parse("package:" + this.getPackageName()));
        return this.tryStartActivity(intent);
    }

    public final boolean tryStartActivity(Intent intent) {
        try {
            // NEW_TASK is added to the caller's intent object itself. Any failure, such as no
            // matching activity or a denied start, is caught and returns false, which the callers
            // use to try their next fallback.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Dispatches calls arriving on the system settings channel
    public static void handleMethodCall(MainActivity activity, MethodInvocation call, MethodResult result) {
        // Switching on hashCode first and then checking equals is how Java compiles a string
        // switch. Distinct names can share a hash, so any name that fails equals falls through to
        // result.notImplemented().
        switch(call.method.hashCode()) {
            case -1835021373:
                if (call.method.equals("phoneState")) {
                    // channelId may be null or empty; both skip the channel lookup below.
                    String channelId = (String) call.argument("channelId");
                    String manufacturer = Build.MANUFACTURER;
                    // Locale.ROOT avoids locale-specific case rules. A null manufacturer is
                    // treated as "" here, and also as "" in the reported value.
                    String manufacturerLower = (manufacturer == null ? "" : manufacturer).toLowerCase(Locale.ROOT);
                    Object powerService = activity.getSystemService("power");
                    PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
                    // If no PowerManager is available, the app is reported as battery-restricted.
                    boolean batteryRestricted = !(powerManager != null
                            && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                    boolean aggressiveVendor = false;
                    for (Object vendor : activity.aggressiveVendors) {
                        // This is a case-sensitive substring test on the lower-cased name, e.g.
                        // "HONOR" → "honor" matches, and "OnePlus" → "oneplus" matches.
                        if (StringsKt.contains(manufacturerLower, (String) vendor, false)) {
                            aggressiveVendor = true;
                            break;
                        }
                    }
                    Pair[] pairs = new Pair[]{new Pair("manufacturer", manufacturer != null ? manufacturer : ""), new Pair("sdkInt", Build.VERSION.SDK_INT), new Pair("batteryRestricted", batteryRestricted), new Pair("aggressiveVendor", aggressiveVendor), new Pair("hasAutoStartScreen", activity.findAutoStartIntent() != null)};
                    // LinkedHashMap keeps the five base keys in insertion order.
                    Map state = new LinkedHashMap<>(MapsKt.mapCapacity(5));
                    for (Pair pair : pairs) {
                        state.put(pair.getFirst(), pair.getSecond());
                    }
                    // channelImportance is -1 when the channel does not exist. It is -2, with
                    // notificationsAllowedSystem set to true, when the check was skipped (no id or
                    // API below 26) or threw.
                    Map channelState;
                    if (channelId != null && channelId.length() != 0 && Build.VERSION.SDK_INT >= 26) {
                        try {
                            NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
                            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                            channelState = MapsKt.mapOf(new Pair[]{new Pair("channelImportance", channel != null ? channel.getImportance() : -1), new Pair("notificationsAllowedSystem", notificationManager.areNotificationsEnabled())});
                        } catch (Exception e) {
                            channelState = MapsKt.mapOf(new Pair[]{new Pair("channelImportance", -2), new Pair("notificationsAllowedSystem", true)});
                        }
                    } else {
                        channelState = MapsKt.mapOf(new Pair[]{new Pair("channelImportance", -2), new Pair("notificationsAllowedSystem", true)});
                    }

                    // This adds the two channel keys, so every reply carries seven entries.
                    state.putAll(channelState);
                    result.success(state);
                } else {
                    result.notImplemented();
                }
                break;
            case -524172672:
                if (call.method.equals("biometricAuth")) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        // A fresh flag is made for each call and handed to the reply handler
                        // together with this call's result.
                        AtomicBoolean finished = new AtomicBoolean(false);

                        BiometricResultHandler reply = new BiometricResultHandler(finished, activity, result);

                        String title = (String) call.argument("title");
                        if (title == null) {
                            title = "";
                        }
                        String negative = (String) call.argument("negative");
                        if (negative == null) {
                            negative = "";
                        }
                        // BiometricPrompt.Builder refuses to build without a title and a negative
                        // button, so a missing value of either is answered with "unavailable"
                        // before any prompt is built.
                        if (title.length() == 0 || negative.length() == 0) {
                            reply.invoke("unavailable");
                            // This break leaves the switch, so result.notImplemented() below is not also
                            // called.
                            break;
                        }
                        try {
                            String subtitle = (String) call.argument("subtitle");
                            if (subtitle == null) {
                                subtitle = "";
                            }
                            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title)
                                    .setNegativeButton(negative, activity.getMainExecutor(), new CancelClickListener(reply));
                            if (subtitle.length() > 0) {
                                builder.setSubtitle(subtitle);
                            }
                            // The CancellationSignal is not kept, so this code cannot cancel the
                            // prompt after it is shown. Authentication outcomes reach the reply
                            // through BiometricCallback.
                            builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricCallback(reply));
                        } catch (Exception e) {
                            reply.invoke("unavailable");
                        }
                    } else {
                        // Before API 29 there is no platform BiometricPrompt, so the answer is
                        // given directly.
                        result.success("unavailable");
                    }
                    break;
                }

                result.notImplemented();
                break;
            case 457367448:
                if (call.method.equals("openNotificationSettings")) {
                    boolean opened = activity.openNotificationSettings();
                    result.success(opened);
                } else {
                    result.notImplemented();
                }
                break;
            case 576773788:
                if (call.method.equals("openChannelSettings")) {
                    String channelId = (String)call.argument("channelId");
                    // A null id goes to the app-level notification screen, and an empty id is
                    // handled inside openChannelSettings.
                    boolean opened = channelId != null ? activity.openChannelSettings(channelId) : activity.openNotificationSettings();
                    result.success(opened);
                } else {
                    result.notImplemented();
                }
                break;
            case 658145870:
                if (call.method.equals("biometricsAvailable")) {
                    boolean ok = false;
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            BiometricManager mgr = activity.getSystemService(BiometricManager.class);
                            if (mgr != null) {
                                if (Build.VERSION.SDK_INT >= 30) {
                                    // 0 is BIOMETRIC_SUCCESS. API 30+ checks the BIOMETRIC_WEAK
                                    // authenticator class, while API 29 only has the no-argument
                                    // check.
                                    if (mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == 0) {
                                        ok = true;
                                    }
                                } else if (mgr.canAuthenticate() == 0) {
                                    ok = true;
                                }
                            }
                        } catch (Exception e) {
                            ok = false;
                        }
                    }

                    // The reply is always a boolean. It is false on API below 29, when there is no
                    // manager, or when the check threw.
                    result.success(ok);
                } else {
                    result.notImplemented();
                }
                break;
            case 773840908:
                if (call.method.equals("openAutoStartSettings")) {
                    boolean opened = activity.openAutoStartSettings();
                    result.success(opened);
                } else {
                    result.notImplemented();
                }
                break;
            case 813852070:
                if (call.method.equals("openBatterySettings")) {
                    boolean opened = activity.openBatterySettings();
                    result.success(opened);
                } else {
                    result.notImplemented();
                }
                break;
            case 1889163455:
                if (call.method.equals("openExactAlarmSettings")) {
                    boolean opened = activity.openExactAlarm();
                    result.success(opened);
                } else {
                    result.notImplemented();
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
