package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static MainActivity open(Context app, String route) {
        Intent intent = new Intent(app, MainActivity.class);
        if (route != null) intent.putExtra("route", route);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The text the screen shows, a line per text view. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            text.append(text(((ViewGroup) view).getChildAt(index)));
        return text.toString();
    }

    @Test public void startAndEndRoutesRecordTodaysPeriod() throws Exception {
        String today = LocalDate.now().toString();
        open(app, "start");
        JSONObject period = Store.read(app).getJSONArray("periods").getJSONObject(0);
        assertEquals(today, period.getString("start"));
        MainActivity screen = open(app, "end");
        period = Store.read(app).getJSONArray("periods").getJSONObject(0);
        assertEquals(today, period.getString("end"));
        assertTrue(text(screen.getWindow().getDecorView()).contains(today + " – " + today));
    }

    @Test public void endRouteWithNoOpenPeriodChangesNothing() throws Exception {
        JSONObject data = new JSONObject().put("periods", new JSONArray().put(
                new JSONObject().put("id", "p1").put("start", "2026-01-01").put("end", "2026-01-05")));
        Store.write(app, data);
        String before = Store.read(app).toString();
        open(app, "end");
        assertEquals(before, Store.read(app).toString());
    }

    @Test public void updatesRouteShowsTheServersRelease() throws Exception {
        UpdateCheckJobTest.server(app);
        MainActivity screen = open(app, "updates");
        ReminderTest.finish("QuaneNia-updates");
        String shown = text(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("新版本 1.1\n修复经期预测"));
        assertTrue(shown, shown.contains("/download/app-1.1.apk"));
    }
}
