package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.net.BindException;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Starts stubs/UpdateServer on the port of the app's server setting, once. */
    static void server(Context app) throws Exception {
        String server = app.getString(app.getResources().getIdentifier("server", "string", app.getPackageName()));
        try { UpdateServer.start(URI.create(server).getPort(), "stubs/release.properties"); } catch (BindException running) { }
    }

    @Before public void start() throws Exception { server(app); }

    private void run() throws InterruptedException {
        Robolectric.buildService(UpdateCheckJob.class).create().get().onStartJob(null);
        ReminderTest.finish("QuaneNia-update-check");
    }

    @Test public void newerReleasePostsNoticeOncePerDay() throws Exception {
        run();
        Notification notice = shadowOf(notifications).getNotification(UpdateCheckJob.NOTICE);
        assertEquals("月记有新版本 1.1", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, Account.prefs(app).getInt("notifiedUpdate", 0));
        notifications.cancelAll();
        run();
        assertNull(shadowOf(notifications).getNotification(UpdateCheckJob.NOTICE));
    }

    @Test public void noNewerReleasePostsNothing() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        run();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void policyHoldsBackDeferredAndRecentlyNotifiedVersions() {
        long now = 1_000_000_000L, day = 24L * 60 * 60 * 1000;
        assertTrue(UpdateNoticePolicy.shouldNotify(true, 2, now, 0, 0, 0, 0));
        assertFalse(UpdateNoticePolicy.shouldNotify(false, 2, now, 0, 0, 0, 0));
        assertFalse(UpdateNoticePolicy.shouldNotify(true, 0, now, 0, 0, 0, 0));
        assertFalse(UpdateNoticePolicy.shouldNotify(true, 2, now, 2, now + 1, 0, 0));
        assertTrue(UpdateNoticePolicy.shouldNotify(true, 2, now, 2, now, 0, 0));
        assertTrue(UpdateNoticePolicy.shouldNotify(true, 3, now, 2, now + 1, 0, 0));
        assertFalse(UpdateNoticePolicy.shouldNotify(true, 2, now, 0, 0, 2, now - day + 1));
        assertTrue(UpdateNoticePolicy.shouldNotify(true, 2, now, 0, 0, 2, now - day));
        assertTrue(UpdateNoticePolicy.shouldNotify(true, 3, now, 0, 0, 2, now));
    }
}
