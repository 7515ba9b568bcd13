package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** A record with notifications on and one ended period that started daysAgo days ago (cycle 28). */
    static void record(Context app, int daysAgo) throws Exception {
        LocalDate start = LocalDate.now().minusDays(daysAgo);
        Store.write(app, new JSONObject("{\"notifications\":true,\"periods\":[{\"id\":\"p1\",\"start\":\""
                + start + "\",\"end\":\"" + start.plusDays(2) + "\"}]}"));
    }

    /** Waits for the named worker thread, then runs what it posted to the main thread. */
    static void finish(String thread) throws InterruptedException {
        for (Thread running : Thread.getAllStackTraces().keySet())
            if (running.getName().equals(thread)) running.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean enabled(Context app, String alias) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "cn.quanenia.app." + alias))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Test public void updatePostsCountdownSwitchesIconAndSetsAlarms() throws Exception {
        record(app, 10);
        Reminder.update(app, false);
        Notification countdown = shadowOf(notifications).getNotification(100);
        assertEquals("下次经期：预计还有18天开始", countdown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, countdown.actions.length);
        assertEquals("记录开始", countdown.actions[1].title);
        assertNull(shadowOf(notifications).getNotification(101));
        assertTrue(enabled(app, "Icon_purple_w_18"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "cn.quanenia.app.Default")));
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(alarms.stream().anyMatch(alarm -> alarm.getTriggerAtMs() == midnight));
    }

    /** Fires the scheduled ALERT alarm, which the receiver takes. */
    private void alert() throws Exception {
        Reminder.update(app, false);
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if ("cn.quanenia.ALERT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        finish("QuaneNia-refresh");
    }

    @Test public void alertSoundsOnlyWithinAheadDays() throws Exception {
        record(app, 10);
        alert();
        assertNull(shadowOf(notifications).getNotification(101));
        record(app, 25);
        alert();
        Notification sound = shadowOf(notifications).getNotification(101);
        assertNotNull(sound);
        assertEquals(Reminder.SOUND, sound.getChannelId());
    }

    @Test public void notificationsOffCancelsBoth() throws Exception {
        record(app, 25);
        Reminder.update(app, true);
        assertEquals(2, shadowOf(notifications).size());
        Store.write(app, Store.read(app).put("notifications", false));
        Reminder.update(app, true);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void failingStageIsRecordedAndLaterStagesStillRun() throws Exception {
        app.getSharedPreferences("quanenia", 0).edit().putString("state", "{\"settingsVersion\":2,\"time\":\"9\"}").commit();
        Reminder.update(app, false);
        assertEquals("调度：DateTimeParseException", app.getSharedPreferences("background", 0).getString("lastError", ""));
        assertTrue(app.getSharedPreferences("background", 0).contains("lastSuccess"));
    }
}
