/*
 * Checks the daily reminder's cycle: no alarm while the game runs, and one alarm once the activity
 * pauses. Firing that alarm posts a notification with the daily-gift text and the launcher icon.
 * Resuming clears the alarm, and SuperCat.testNotify schedules one again.
 */
package com.melvevio.supercat.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.melvevio.supercat.R;
import com.melvevio.supercat.SuperCat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void schedulesTheDailyReminderWhichShowsANotification() {
        ActivityController<Launch.Launcher> c = Launch.start();
        AndroidLauncher app = c.get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Pausing the activity is what must schedule the reminder alarm.
        c.pause();
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the main looper's pending work, so the alarm's delivery has posted its notification
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Your daily gift is waiting!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());

        // Back in the game: no reminder; Settings' test notification asks for one in 30 s.
        c.resume();
        // A resumed game must leave no alarm pending until the test notification asks for one.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        SuperCat.testNotify.run();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
