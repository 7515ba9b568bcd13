package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconRefreshJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    @Test public void refreshIsScheduledWithDynamicIconAndCancelledWithout() throws Exception {
        Reminder.update(app, false);
        assertNotNull(scheduler.getPendingJob(IconRefreshJob.ID));
        assertTrue(scheduler.getPendingJob(IconRefreshJob.ID).isPersisted());
        Store.write(app, Store.read(app).put("dynamicIcon", false));
        Reminder.update(app, false);
        assertNull(scheduler.getPendingJob(IconRefreshJob.ID));
    }

    @Test public void runRefreshesTheIcon() throws Exception {
        ReminderTest.record(app, 10);
        assertFalse(ReminderTest.enabled(app, "Icon_purple_w_18"));
        Robolectric.buildService(IconRefreshJob.class).create().get().onStartJob(null);
        ReminderTest.finish("QuaneNia-icon-refresh");
        assertTrue(ReminderTest.enabled(app, "Icon_purple_w_18"));
        assertEquals("job", app.getSharedPreferences("background", 0).getString("lastBackgroundSource", ""));
    }
}
