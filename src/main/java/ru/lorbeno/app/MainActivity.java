package ru.lorbeno.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PowerManager;

import f2.h_2;

import h1.l;

import app.platform.BiometricCallback;
import handlers.BiometricReply;
import handlers.ChannelHandler;
import handlers.NegativeButtonListener;

import i1.n_2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import o1.l0_2;

import r1.p_2;

import x0.d_2;

public final class MainActivity extends d_2 {
    public static final int DEFAULT_CODE = 0;
    public final String channelName = "ru.lorbeno/system_settings";
    // Manufacturers whose firmware tends to kill background work
    public final LinkedHashSet aggressiveVendors;
    /**
     * Order matters: findAutoStartIntent returns the first entry that resolves. Some packages
     * appear twice with different activities.
     */
    public final List autoStartComponents = r1.f_2.t(new q1.b_2[]{new q1.b_2("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), new q1.b_2("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new q1.b_2("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), new q1.b_2("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), new q1.b_2("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), new q1.b_2("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), new q1.b_2("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), new q1.b_2("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), new q1.b_2("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"), new q1.b_2("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")});
    public l0_2 methodChannel;
    public ChannelHandler channelHandler;

    public MainActivity() {
        String[] vendors = {"xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "meizu",
                "tecno", "infinix"};
        LinkedHashSet vendorSet = new LinkedHashSet<>(p_2.u(12));
        // The bound 12 must equal the length of vendors; any extra name past it is never added.
        for (int index = 0; index < 12; index++) {
            vendorSet.add(vendors[index]);
        }
        this.aggressiveVendors = vendorSet;
    }

    private boolean openAutoStartSettings() {
        Intent intent = this.findAutoStartIntent();
        // Fallback chain: the vendor auto-start screen first, then the app details screen.
        return intent == null || !this.tryStartActivity(intent) ? this.openAppDetailsSettings() : true;
    }

    public final boolean openNotificationSettings() {
        Intent intent = (new Intent("android.settings.APP_NOTIFICATION_SETTINGS")).putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
        return this.tryStartActivity(intent) || this.openAppDetailsSettings();
    }

    // Returns the first vendor auto-start screen that exists on this device
    public final Intent findAutoStartIntent() {
        for (q1.b_2 component : (List<q1.b_2>) this.autoStartComponents) {
            Intent intent = (new Intent()).setComponent(new ComponentName((String) component.b, (String) component.c));
            if (this.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    private boolean openBatterySettings() {
        Intent req = (new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")).setData(Uri.parse("package:" + this.getPackageName()));
        // First the per-app exemption prompt, then the general exemption list, then app details.
        return this.tryStartActivity(req) ? true : (this.tryStartActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) ? true : this.openAppDetailsSettings());
    }

    private boolean openExactAlarm() {
        // The exact-alarm settings action exists only from API 31 (Android 12).
        if (Build.VERSION.SDK_INT < 31) {
            return this.openAppDetailsSettings();
        } else {
            Intent intent = (new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")).setData(Uri.parse("package:" + this.getPackageName()));
            return this.tryStartActivity(intent) ? true : this.openAppDetailsSettings();
        }
    }

    private boolean openChannelSettings(String channelId) {
        // Channel settings need API 26 and a non-empty id; otherwise app-level notification
        // settings open.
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

    /**
     * NEW_TASK is added to the caller's intent itself. Every exception, such as no matching
     * activity or a SecurityException, becomes false so callers can fall back.
     */
    public final boolean tryStartActivity(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Dispatches calls arriving on the system settings channel
    public static void handleMethodCall(MainActivity activity, n_2 call, l result) {
        // Switching on hashCode first and then checking equals is how Java compiles a string
        // switch. Distinct names can share a hash, so any name that fails equals falls through to
        // result.a().
        switch(call.a.hashCode()) {
            case -1835021373:
                if (call.a.equals("phoneState")) {
                    String channelId = (String) call.a("channelId");
                    String manufacturer = Build.MANUFACTURER;
                    // Locale.ROOT keeps vendor matching independent of the device language, for
                    // example the Turkish dotless i.
                    String manufacturerLower = (manufacturer == null ? "" : manufacturer).toLowerCase(Locale.ROOT);
                    Object powerService = activity.getSystemService("power");
                    PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
                    // A missing PowerManager counts as restricted, so the flag errs toward true.
                    boolean batteryRestricted = !(powerManager != null
                            && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                    boolean aggressiveVendor = false;
                    for (Object vendor : activity.aggressiveVendors) {
                        if (h_2.u(manufacturerLower, (String) vendor)) {
                            aggressiveVendor = true;
                            break;
                        }
                    }
                    q1.b_2[] pairs = new q1.b_2[]{new q1.b_2("manufacturer", manufacturer != null ? manufacturer : ""), new q1.b_2("sdkInt", Build.VERSION.SDK_INT), new q1.b_2("batteryRestricted", batteryRestricted), new q1.b_2("aggressiveVendor", aggressiveVendor), new q1.b_2("hasAutoStartScreen", activity.findAutoStartIntent() != null)};
                    // LinkedHashMap keeps insertion order: the five device keys first, then the
                    // channel keys added below.
                    Map state = new LinkedHashMap<>(p_2.u(5));
                    for (q1.b_2 pair : pairs) {
                        state.put(pair.b, pair.c);
                    }
                    Map channelState;
                    if (channelId != null && channelId.length() != 0 && Build.VERSION.SDK_INT >= 26) {
                        try {
                            NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
                            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                            // Importance -1 reports that no channel has this id. Importance -2
                            // below reports that the channel was not checked or the lookup threw.
                            // In that case notificationsAllowedSystem is reported as true without
                            // being checked.
                            channelState = p_2.v(new q1.b_2[]{new q1.b_2("channelImportance", channel != null ? channel.getImportance() : -1), new q1.b_2("notificationsAllowedSystem", notificationManager.areNotificationsEnabled())});
                        } catch (Exception e) {
                            channelState = p_2.v(new q1.b_2[]{new q1.b_2("channelImportance", -2), new q1.b_2("notificationsAllowedSystem", true)});
                        }
                    } else {
                        channelState = p_2.v(new q1.b_2[]{new q1.b_2("channelImportance", -2), new q1.b_2("notificationsAllowedSystem", true)});
                    }

                    state.putAll(channelState);
                    result.c(state);
                } else {
                    result.a();
                }
                break;
            case -524172672:
                if (call.a.equals("biometricAuth")) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        AtomicBoolean finished = new AtomicBoolean(false);

                        // The same reply is later handed to the negative-button listener and the
                        // authentication callback.
                        BiometricReply reply = new BiometricReply(finished, activity, result);

                        String title = (String) call.a("title");
                        if (title == null) {
                            title = "";
                        }
                        String negative = (String) call.a("negative");
                        if (negative == null) {
                            negative = "";
                        }
                        // BiometricPrompt.Builder.build throws without a title and negative button
                        // text. Empty values are therefore answered as "unavailable" before any
                        // prompt is built.
                        if (title.length() == 0 || negative.length() == 0) {
                            reply.complete("unavailable");
                            // This break leaves the switch, so result.a() below is not also
                            // called.
                            break;
                        }
                        try {
                            String subtitle = (String) call.a("subtitle");
                            if (subtitle == null) {
                                subtitle = "";
                            }
                            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title)
                                    .setNegativeButton(negative, activity.getMainExecutor(), new NegativeButtonListener(reply));
                            if (subtitle.length() > 0) {
                                builder.setSubtitle(subtitle);
                            }
                            builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricCallback(reply));
                        } catch (Exception e) {
                            reply.complete("unavailable");
                        }
                    } else {
                        // Before API 29 the answer goes straight to result, bypassing the reply
                        // object.
                        result.c("unavailable");
                    }
                    break;
                }

                result.a();
                break;
            case 457367448:
                if (call.a.equals("openNotificationSettings")) {
                    boolean opened = activity.openNotificationSettings();
                    result.c(opened);
                } else {
                    result.a();
                }
                break;
            case 576773788:
                if (call.a.equals("openChannelSettings")) {
                    String channelId = (String)call.a("channelId");
                    // A null channelId falls back to app-level notification settings, the same as
                    // an empty one.
                    boolean opened = channelId != null ? activity.openChannelSettings(channelId) : activity.openNotificationSettings();
                    result.c(opened);
                } else {
                    result.a();
                }
                break;
            case 658145870:
                if (call.a.equals("biometricsAvailable")) {
                    boolean ok = false;
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            BiometricManager mgr = activity.getSystemService(BiometricManager.class);
                            if (mgr != null) {
                                if (Build.VERSION.SDK_INT >= 30) {
                                    // A return of 0 is BIOMETRIC_SUCCESS. From API 30 the check is
                                    // limited to BIOMETRIC_WEAK. Older releases only offer the
                                    // no-argument check.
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

                    result.c(ok);
                } else {
                    result.a();
                }
                break;
            case 773840908:
                if (call.a.equals("openAutoStartSettings")) {
                    boolean opened = activity.openAutoStartSettings();
                    result.c(opened);
                } else {
                    result.a();
                }
                break;
            case 813852070:
                if (call.a.equals("openBatterySettings")) {
                    boolean opened = activity.openBatterySettings();
                    result.c(opened);
                } else {
                    result.a();
                }
                break;
            case 1889163455:
                if (call.a.equals("openExactAlarmSettings")) {
                    boolean opened = activity.openExactAlarm();
                    result.c(opened);
                } else {
                    result.a();
                }
                break;
            default:
                result.a();
        }
    }
}
