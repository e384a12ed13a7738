package com.melvevio.supercat.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Конструктори от API 26+, изнесени в отделен клас.
 */
public final class NotificationApi {

    /** new Notification.Builder(ctx, channelId) — само за API 26+. */
    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        // Callers must check SDK_INT >= O first, as Reminder does.
        return new Notification.Builder(ctx, channelId);
    }

    /** new NotificationChannel(id, name, importance) — само за API 26+. */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Only static helpers are provided, so the class has no instances.
     */
    private NotificationApi() {}
}
