/*
 * Runs a periodic background check for a newer app version and posts one notification when the
 * policy allows it. ensureScheduled cancels or registers the persisted job according to the
 * backgroundUpdates preference. onStartJob fetches the update description through Account.action
 * on a worker thread and passes it, with the stored deferral and last-notice values, to
 * UpdateNoticePolicy. After posting, the job records the version and time, so a repeat is held
 * back for a day. onStopJob sets the shared volatile stopped flag, and the worker then skips
 * jobFinished.
 */
package cn.quanenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class UpdateCheckJob extends JobService {
  public static final int NOTICE = 2602;
  /**
   * The same value serves as the job id, the notification id and the PendingIntent request code.
   */
  public static final int ID = 2602;
  /**
   * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
   */
  static final long INTERVAL = 6L * 60 * 60 * 1000;
  private volatile boolean stopped;
  private Thread worker;

  public static void ensureScheduled(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    boolean backgroundUpdates = Account.prefs(context)
      .getBoolean("backgroundUpdates", true);
    if (!backgroundUpdates) {
      scheduler.cancel(ID);
      return;
    }
    // An already pending job is kept, because scheduling the same id again would replace it and
    // restart its period.
    if (scheduler.getPendingJob(ID) != null) return;
    // A one-hour flex lets the run fall anywhere in the last hour of each six-hour period.
    scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UpdateCheckJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(INTERVAL, 60 * 60 * 1000)
      .setPersisted(true)
      .build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    stopped = false;
    worker = new Thread(() -> {
      try {
        Context app = getApplicationContext();
        JSONObject update = Account.action(app, "update", new JSONObject());
        SharedPreferences preferences = Account.prefs(app);
        long now = System.currentTimeMillis();
        int version = update.optInt("versionCode");
        // The preference is read again after the network call, so a switch-off made meanwhile
        // still suppresses the notice.
        if (stopped || !preferences.getBoolean("backgroundUpdates", true)
          || !UpdateNoticePolicy.shouldNotify(update.optBoolean("available"),
            version, now, preferences.getInt("deferredVersion", 0),
            preferences.getLong("deferredUntil", 0),
            preferences.getInt("notifiedUpdate", 0),
            preferences.getLong("notifiedUpdateAt", 0))) {
          // Once stopped, the scheduler has already ended the job, so jobFinished is not called.
          if (!stopped) jobFinished(params, false);
          return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) {
          if (!stopped) jobFinished(params, false);
          return;
        }
        // The channel id must match the one given to Notification.Builder below.
        NotificationChannel channel = new NotificationChannel("app_updates_v1",
          "应用版本更新", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
        PendingIntent intent = PendingIntent.getActivity(app, ID,
          new Intent(app, MainActivity.class).putExtra("route", "updates"),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(ID, new Notification.Builder(app, "app_updates_v1")
          .setSmallIcon(app.getResources().getIdentifier("ic_notification",
            "drawable", app.getPackageName()))
          .setContentTitle("月记有新版本 " + update.optString("versionName"))
          .setContentText("点击查看更新说明，自行选择下载和安装")
          .setContentIntent(intent).setAutoCancel(true).build());
        preferences.edit().putInt("notifiedUpdate", version)
          .putLong("notifiedUpdateAt", now).apply();
      } catch (Exception ignored) {
        if (!stopped) jobFinished(params, false);
        return;
      } catch (Throwable e) {
        if (!stopped) jobFinished(params, false);
        throw e;
      }
      if (!stopped) jobFinished(params, false);
    }, "QuaneNia-update-check");
    worker.start();
    // True keeps the job active until the worker calls jobFinished.
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    stopped = true;
    if (worker != null) worker.interrupt();
    // True asks the scheduler to run the job again later.
    return true;
  }
}
