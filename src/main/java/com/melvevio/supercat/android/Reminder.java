/*
 * Schedules a one-shot AlarmManager alarm whose broadcast comes back to this receiver, which then
 * posts a notification that opens AndroidLauncher. schedule() and cancel() both build their
 * PendingIntent through pending() with the same request code and target. Intent matching ignores
 * extras, so cancel() removes the alarm that schedule() set. Scheduling again replaces the earlier
 * alarm, and FLAG_UPDATE_CURRENT also updates its title and text. scheduleTest() uses its own
 * request code, so the daily alarm neither replaces nor cancels the test alarm.
 */
package com.melvevio.supercat.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * "Върни се за дневния подарък" — напомняне чрез AlarmManager, което при
 * получаване показва известие, отварящо играта.
 */
public class Reminder extends BroadcastReceiver {

    private static final int NOTIFICATION_REQUEST = 4711;
    private static final int TEST_REQUEST = 4712;
    private static final String CHANNEL_ID = "wildhop_daily";
    /**
     * 20 * 60 * 60 * 1000 = 72,000,000 ms, i.e. 20 hours.
     */
    private static final long AFTER_MS = 20L * 60 * 60 * 1000; // ~20 ч

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        // Missing extras fall back to fixed texts, which covers an intent sent without title or
        // text.
        if (title == null) title = "WildHop";
        if (text == null) text = "Your daily gift is waiting!";

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created on every receive; creating a channel that already exists is
        // allowed and keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationApi.createChannel(CHANNEL_ID,
                    "Daily gift", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Reminds you when the daily gift is ready");
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(ctx, AndroidLauncher.class);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP brings an existing
        // launcher instance forward.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = NotificationApi.createBuilder(ctx, CHANNEL_ID)
                    .setContentTitle(title).setContentText(text)
                    .setSmallIcon(ctx.getApplicationInfo().icon)
                    .setAutoCancel(true).setContentIntent(pi).build();
        } else {
            n = new Notification.Builder(ctx)
                    .setContentTitle(title).setContentText(text)
                    .setSmallIcon(ctx.getApplicationInfo().icon)
                    .setAutoCancel(true).setContentIntent(pi).build();
        }
        // The fixed id means a newer reminder replaces one still showing; a SecurityException from
        // notify is ignored so the receiver still returns normally.
        try { nm.notify(NOTIFICATION_REQUEST, n); } catch (SecurityException ignored) {}
    }

    public static void schedule(Context ctx, String title, String text) { schedule(ctx, title, text, AFTER_MS); }

    public static void schedule(Context ctx, String title, String text, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // RTC does not wake the device, so the alarm is delivered once the device is awake;
            // set() may also fire later than the exact time.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pending(ctx, title, text));
        } catch (Exception ignored) {}
    }

    /** Тестово напомняне след 30 секунди. */
    public static void scheduleTest(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, Reminder.class);
            i.putExtra("title", "WildHop");
            i.putExtra("text", "Test notification - it works!");
            PendingIntent pi = PendingIntent.getBroadcast(ctx, TEST_REQUEST, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Unlike schedule(), RTC_WAKEUP wakes the device; 30_000 ms is 30 seconds.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30_000L, pi);
        } catch (Exception ignored) {}
    }

    public static void cancel(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Extras do not take part in PendingIntent matching, so a null title and text still
            // match the scheduled alarm.
            if (am != null) am.cancel(pending(ctx, null, null));
        } catch (Exception ignored) {}
    }

    private static PendingIntent pending(Context ctx, String title, String text) {
        Intent i = new Intent(ctx, Reminder.class);
        if (title != null) i.putExtra("title", title);
        if (text != null) i.putExtra("text", text);
        // Same request code and target on every call, which is what makes schedule() replace and
        // cancel() find the alarm.
        return PendingIntent.getBroadcast(ctx, NOTIFICATION_REQUEST, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
