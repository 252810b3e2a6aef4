/*
 * Posts a notification naming the version that was just installed, when the system reports that
 * this app's own package was replaced. The notification's texts come from a JSON string table
 * bundled in the app's assets. The title's "{v}" placeholder is filled with the version name,
 * trimmed of one trailing ".0", and tapping the notification opens the app's launch activity.
 * onReceive discards every exception, so a missing asset, a missing key or an unknown package name
 * means no notification is shown and nothing is reported.
 */
package ru.lorbeno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdated extends BroadcastReceiver {
    // Posts a notification telling the user which version was just installed
    public static void sendUpdateNotification(Context context)
            throws PackageManager.NameNotFoundException, IOException, JSONException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a notification manager there is nothing to post, so return before any asset is
        // read.
        if (manager == null) return;
        String json;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("flutter_assets/content/strings/ui_strings_ru.json"), Charsets.UTF_8), 8192)) {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[8192];
            // read returns -1 at end of stream, so the loop copies chunks of up to 8192 chars
            // until then; a read of 0 chars simply loops again.
            int read = reader.read(buffer);
            while (read >= 0) {
                writer.write(buffer, 0, read);
                read = reader.read(buffer);
            }
            json = writer.toString();
        }
        JSONObject strings = new JSONObject(json);
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the app has no launcher activity; in that
        // case no notification is posted.
        if (launch == null) return;
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating a channel whose id already exists
        // only updates its name and does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = strings.getString("update_notice_channel");
            manager.createNotificationChannel(new NotificationChannel(
                "app_updates",
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ));
            builder = new Notification.Builder(context, "app_updates");
        } else {
            builder = new Notification.Builder(context)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        String rawTitle = strings.getString("update_notice_title");
        // removeSuffix drops only one trailing ".0": "2.5.0" becomes "2.5", and "2.10" stays
        // "2.10". With a title "Updated to {v}", the result is "Updated to 2.5".
        String version = StringsKt.removeSuffix(versionName(context), ".0");
        String title = rawTitle.replace("{v}", version);
        String body = strings.getString("update_notice_text");
        // The fixed id 2001 makes a later update replace the earlier notice rather than stack
        // beside it.
        manager.notify(2001, builder
                .setSmallIcon(R.drawable.ic_stat_lorbeno)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }

    private static String versionName(Context ctx) throws PackageManager.NameNotFoundException {
        String name;
        // From API 33 getPackageInfo takes PackageInfoFlags; the int-flags overload is deprecated
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            name = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
        } else {
            name = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        }
        // versionName can be null, so an empty string is returned to keep removeSuffix and replace
        // working.
        return name != null ? name : "";
    }

    @Override public final void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored; only the replacement of this app's own package
        // triggers the notice.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        try {
            sendUpdateNotification(context);
        } catch (Exception ignored) {
        }
    }
}
