package cn.quanenia.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

/**
 * Backs up the alarms: refreshes the launcher icon, the countdown and the alarms every few hours,
 * so a missed alarm leaves nothing stale for long and the alarms are set again after a reboot.
 */
public final class IconRefreshJob extends JobService {
  public static final int ID = 2603;
  /**
   * Six hours, 21,600,000 ms; the system may run the job in the last hour of each period.
   */
  static final long INTERVAL = 6L * 60 * 60 * 1000;
  private volatile boolean stopped;

  public static void ensureScheduled(Context context, JSONObject data) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!data.optBoolean("dynamicIcon", true)) {
      scheduler.cancel(ID);
      return;
    }
    // An already pending job is kept so that its periodic timing is not reset.
    if (scheduler.getPendingJob(ID) != null) return;
    scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, IconRefreshJob.class))
      .setPeriodic(INTERVAL, 60 * 60 * 1000)
      .setPersisted(true)
      .build());
  }

  /**
   * Returns true because the refresh runs on the worker thread, which then calls jobFinished itself.
   */
  @Override public boolean onStartJob(JobParameters params) {
    stopped = false;
    new Thread(() -> {
      try {
        Reminder.update(getApplicationContext(), false, "job");
      } finally {
        // After onStopJob the system already treats the job as ended, so jobFinished is skipped.
        if (!stopped) jobFinished(params, false);
      }
    }, "QuaneNia-icon-refresh").start();
    return true;
  }

  /**
   * Returning true asks the system to reschedule the run.
   */
  @Override public boolean onStopJob(JobParameters params) {
    stopped = true;
    return true;
  }
}
