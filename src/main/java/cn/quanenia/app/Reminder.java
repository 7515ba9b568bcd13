/*
 * Refreshes the app's background state whenever a broadcast arrives or the app asks: it re-arms a
 * midnight alarm and a daily alert alarm, switches the launcher icon alias to match the current
 * cycle, and posts or cancels two notifications. onReceive decides whether a sounding alert is
 * due, then hands off to a worker thread that calls update. update runs each stage in its own try
 * block and records progress and the latest failure in the "background" preferences. Both update
 * overloads are synchronized on the class, so concurrent refreshes run one after another.
 */
package cn.quanenia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;

public final class Reminder extends BroadcastReceiver {
    /**
     * Channel IDs. SOUND is the high-importance channel for alerts and SILENT the low-importance
     * channel for the ongoing countdown. Android fixes a channel's importance once it is created,
     * so new behaviour needs a new ID.
     */
    static final String SOUND = "reminder_v1", SILENT = "countdown_v1";

    /**
     * Creating a channel whose ID already exists does not reset settings the user has changed, so
     * this runs on every refresh before posting.
     */
    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel silent = new NotificationChannel(SILENT, "每日倒计时", NotificationManager.IMPORTANCE_LOW);
        silent.setShowBadge(false); manager.createNotificationChannel(silent);
        NotificationChannel sound = new NotificationChannel(SOUND, "经期声音提醒", NotificationManager.IMPORTANCE_HIGH);
        sound.enableVibration(true); sound.setDescription("经期提前提醒与结束确认"); sound.setShowBadge(false);
        manager.createNotificationChannel(sound);
    }

    /**
     * The request code keeps the PendingIntents apart. With FLAG_UPDATE_CURRENT, reusing a code
     * replaces the earlier route extra, so 10, 11 and 12 each keep their own route.
     */
    public static PendingIntent open(Context context, int request, String route) {
        return PendingIntent.getActivity(context, request, new Intent(context, MainActivity.class)
                .putExtra("route", route).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification notification(Context context, JSONObject data, boolean soundVersion) throws Exception {
        CycleEngine.Result result = Store.result(data);
        String lead = result.active
                ? result.remaining > 0 ? "经期第" + result.day + "天，预计还有" + result.remaining + "天结束"
                : result.remaining == 0 ? "经期第" + result.day + "天，预计今天结束"
                : "经期第" + result.day + "天，请确认是否已结束"
                : result.late > 0 ? "已超过预计日期" + result.late + "天，可更新记录"
                : result.remaining == 0 ? ""
                : "距离预计经期还有" + result.remaining + "天";
        // nextRemaining is read as a signed count: 3 gives "3 days until start", 0 gives "starts
        // today", and -2 gives "2 days past the expected date".
        String next = result.nextRemaining > 0 ? "下次经期：预计还有" + result.nextRemaining + "天开始"
                : result.nextRemaining == 0 ? "下次经期：预计今天开始"
                : "下次经期：已超过预计日期" + (-result.nextRemaining) + "天";
        // While a period is active, a negative remaining value no longer shows a day count and
        // asks the user to confirm the end instead.
        String current = result.active
                ? "本次经期：" + (result.remaining > 0 ? "预计还有" + result.remaining + "天结束"
                : result.remaining == 0 ? "预计今天结束" : "请确认是否结束")
                : "本次经期：已结束";
        // soundVersion sets the channel, ongoing state, alert-once, auto-cancel and timestamp. The
        // silent copy is an ongoing countdown that stays quiet when updated; the sound copy
        // alerts, shows its time and is dismissed on tap. getIdentifier returns 0 if no drawable
        // has that name.
        return new Notification.Builder(context, soundVersion ? SOUND : SILENT)
                .setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
                .setContentTitle("月记 · " + (soundVersion ? "经期提醒" : "双倒计时"))
                .setContentText(result.active ? current + "；" + next : next)
                .setStyle(new Notification.BigTextStyle().bigText(current + "\n" + next + "\n"
                        + "预计下次开始：" + result.next + " · 以实际记录为准"))
                .setContentIntent(open(context, 10, "home")).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(!soundVersion).setOnlyAlertOnce(!soundVersion).setAutoCancel(soundVersion)
                .setShowWhen(soundVersion).addAction(new Notification.Action.Builder(null, "查看日历",
                        open(context, 11, "calendar")).build())
                .addAction(new Notification.Action.Builder(null, result.active ? "记录结束" : "记录开始",
                        open(context, 12, result.active ? "end" : "start")).build()).build();
    }

    /**
     * The "app" source marks a foreground refresh, so lastBackgroundSuccess is left untouched.
     */
    public static synchronized void update(Context context, boolean sound) { update(context, sound, "app"); }

    public static synchronized void update(Context context, boolean sound, String source) {
        SharedPreferences preferences = context.getSharedPreferences("background", Context.MODE_PRIVATE);
        // lastError is cleared at the start, so afterwards it holds only a failure from this pass.
        preferences.edit().putLong("lastAttempt", System.currentTimeMillis()).putString("source", source).remove("lastError").apply();
        JSONObject data = Store.read(context);
        // Alarms are scheduled before the records are parsed, so they are re-armed even if the
        // cycle calculation later fails.
        try { schedule(context, data); } catch (Exception e) { failure(context, "调度", e); }
        try { UpdateCheckJob.ensureScheduled(context); IconRefreshJob.ensureScheduled(context, data); }
        catch (Exception e) { failure(context, "后台补偿", e); }
        CycleEngine.Result result;
        // Without a Result neither the icon nor the notifications can be built, so the pass stops
        // here; the failure is already recorded.
        try { result = Store.result(data); } catch (Exception e) { failure(context, "读取记录", e); return; }
        try {
            updateIcon(context, data, result);
            // lastSuccess and lastDate are written only after the icon update completes without
            // throwing.
            SharedPreferences.Editor editor = preferences.edit().putLong("lastSuccess", System.currentTimeMillis())
                    .putString("lastDate", LocalDate.now().toString());
            if (!"app".equals(source)) editor.putLong("lastBackgroundSuccess", System.currentTimeMillis()).putString("lastBackgroundSource", source);
            editor.apply();
        } catch (Exception e) { failure(context, "桌面图标", e); }
        try {
            channels(context); NotificationManager manager = context.getSystemService(NotificationManager.class);
            // ID 100 is the silent countdown and 101 the sound alert. Both are cancelled when the
            // setting is off, when there are no records, or when the system blocks notifications.
            if (!data.optBoolean("notifications", false) || !result.hasData || !manager.areNotificationsEnabled()) {
                manager.cancel(100); manager.cancel(101);
            } else {
                manager.notify(100, notification(context, data, false));
                // If this pass is not a sounding one, any earlier alert is removed rather than
                // left showing.
                if (sound) manager.notify(101, notification(context, data, true)); else manager.cancel(101);
            }
        } catch (Exception e) { failure(context, "通知", e); }
    }

    /**
     * Only the stage and the exception's class name are stored; the full stack trace goes to the
     * log.
     */
    static void failure(Context context, String stage, Exception error) {
        context.getSharedPreferences("background", Context.MODE_PRIVATE).edit()
                .putString("lastError", stage + "：" + error.getClass().getSimpleName()).apply();
        Log.e("QuaneNia", stage, error);
    }

    /**
     * Below Android 12 no permission is needed for exact alarms; from Android 12 on,
     * canScheduleExactAlarms decides.
     */
    public static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Requests 1 and 2 each map to one PendingIntent, so scheduling again replaces the earlier
     * alarm with that code instead of adding another.
     */
    static void at(Context context, int request, long trigger, String action) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, request, new Intent(context, Reminder.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (exact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        } catch (SecurityException permission) {
            // A SecurityException means exact alarms were refused even after the check, so the
            // alarm falls back to an inexact one that can still fire while idle.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        }
    }

    /**
     * The midnight alarm triggers a refresh when the date changes, and the results depend on
     * today's date.
     */
    static void schedule(Context context, JSONObject data) {
        ZoneId zone = ZoneId.systemDefault(); LocalDate today = LocalDate.now();
        long midnight = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        at(context, 1, midnight, "cn.quanenia.MIDNIGHT");
        context.getSharedPreferences("background", Context.MODE_PRIVATE).edit().putLong("nextMidnight", midnight).apply();
        // A malformed "time" makes LocalTime.parse throw, and update records that as a scheduling
        // failure. For example, with "09:00" at 10:00 today's slot has passed, so the alarm is set
        // for 09:00 tomorrow; a time exactly equal to now also moves to tomorrow.
        ZonedDateTime alert = today.atTime(LocalTime.parse(data.optString("time", "09:00"))).atZone(zone);
        if (!alert.isAfter(ZonedDateTime.now())) alert = alert.plusDays(1);
        at(context, 2, alert.toInstant().toEpochMilli(), "cn.quanenia.ALERT");
    }

    static void updateIcon(Context context, JSONObject data, CycleEngine.Result result) throws Exception {
        String theme = data.optBoolean("dynamicIcon", true) && result.hasData ? data.optString("theme", "purple") : "Default";
        // The day is clamped into 0..90 to stay within the alias set: a remaining value of -3
        // gives 0 and 120 gives 90.
        int day = Math.max(0, Math.min(90, result.remaining));
        String state = result.active ? "e" : "w";
        // An overdue state, meaning late outside a period or a negative remaining value inside
        // one, uses "x" with day 0. For example, not active, remaining 12 and theme gold give
        // "Icon_gold_w_12".
        if (!result.active && result.late > 0 || result.active && result.remaining < 0) { state = "x"; day = 0; }
        String next = result.hasData && data.optBoolean("dynamicIcon", true)
                ? "Icon_" + theme + "_" + state + "_" + day : "Default";
        SharedPreferences prefs = context.getSharedPreferences("icons", Context.MODE_PRIVATE);
        String current = prefs.getString("current", "Default");
        // "current" tracks which alias was last enabled, so an unchanged icon skips the component
        // changes.
        if (current.equals(next)) return;
        PackageManager manager = context.getPackageManager();
        ComponentName enabledComponent = new ComponentName(context, context.getPackageName() + "." + next);
        ComponentName disabledComponent = new ComponentName(context, context.getPackageName() + "." + current);
        // From Android 13 both changes go in one call. Earlier versions enable the new alias
        // before disabling the old one, so a launcher entry stays enabled between the two calls.
        // DONT_KILL_APP keeps the process running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            manager.setComponentEnabledSettings(java.util.Arrays.asList(
                    new PackageManager.ComponentEnabledSetting(enabledComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP),
                    new PackageManager.ComponentEnabledSetting(disabledComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)));
        } else {
            manager.setComponentEnabledSetting(enabledComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            manager.setComponentEnabledSetting(disabledComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        // The new alias is recorded only after both component changes have been made.
        prefs.edit().putString("current", next).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        boolean sound = false;
        try {
            JSONObject data = Store.read(context); CycleEngine.Result result = Store.result(data);
            // Sound is chosen only for the ALERT action with data and notifications on. For
            // example, with ahead 3 it sounds when no period is active and 0–3 days remain, or
            // when a period is active and ends today or later than expected. Any exception leaves
            // it silent.
            if ("cn.quanenia.ALERT".equals(intent.getAction()) && result.hasData && data.optBoolean("notifications", false))
                sound = !result.active && result.remaining >= 0 && result.remaining <= data.optInt("ahead", 3)
                        || result.active && result.remaining <= 0;
        } catch (Exception ignored) { }
        String source = intent.getAction() == null ? "broadcast" : intent.getAction();
        // goAsync keeps the broadcast open while the thread works. finish in the finally block
        // must always run, or the system treats the broadcast as unfinished.
        PendingResult pendingResult = goAsync();
        boolean finalSound = sound;
        new Thread(() -> {
            try { update(context.getApplicationContext(), finalSound, source); } finally { pendingResult.finish(); }
        }, "QuaneNia-refresh").start();
    }
}
