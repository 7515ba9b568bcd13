package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void recordIsReadBackUnderItsAccountScope() throws Exception {
        Store.write(app, new JSONObject().put("cycle", 30));
        Account.prefs(app).edit().putString("user", "u7").commit();
        Store.write(app, new JSONObject().put("cycle", 40));
        assertEquals(40, Store.read(app).getInt("cycle"));
        assertEquals(30, Store.readGuest(app).getInt("cycle"));
        Account.prefs(app).edit().remove("user").commit();
        assertEquals(30, Store.read(app).getInt("cycle"));
    }

    @Test public void validateRefusesEachKindOfWrongField() throws Exception {
        String future = LocalDate.now().plusDays(1).toString();
        String[][] cases = {
                {"{\"cycle\":28.5}", "天数设置必须是整数"},
                {"{\"cycle\":\"28\"}", "天数设置必须是整数"},
                {"{\"theme\":\"red\"}", "无效主题"},
                {"{\"time\":\"24:00\"}", "提醒时间格式不正确"},
                {"{\"periods\":[{\"id\":\"p1\",\"start\":\"2026-01-01\",\"end\":\"2026-01-05\"},"
                        + "{\"id\":\"p1\",\"start\":\"2026-02-01\",\"end\":\"2026-02-05\"}]}", "记录编号无效或重复"},
                {"{\"daily\":{\"" + future + "\":{}}}", "日常记录日期应在1900年至今天之间"},
                {"{\"daily\":{\"2026-01-02\":{\"symptoms\":[\"发烧\"]}}}", "感受记录无效"}};
        for (String[] wrong : cases) {
            try {
                Store.write(app, new JSONObject(wrong[0]));
                fail(wrong[0]);
            } catch (IllegalArgumentException expected) { assertEquals(wrong[0], wrong[1], expected.getMessage()); }
        }
        assertEquals("{}", app.getSharedPreferences("quanenia", 0).getString("state", "{}"));
    }

    @Test public void recordBelowSettingsVersion2GetsDynamicIconAndIsWrittenBack() throws Exception {
        app.getSharedPreferences("quanenia", 0).edit().putString("state", "{\"dynamicIcon\":false,\"cycle\":30}").commit();
        JSONObject data = Store.read(app);
        assertTrue(data.getBoolean("dynamicIcon"));
        JSONObject stored = new JSONObject(app.getSharedPreferences("quanenia", 0).getString("state", ""));
        assertEquals(2, stored.getInt("settingsVersion"));
        assertTrue(stored.getBoolean("dynamicIcon"));
        assertEquals(30, stored.getInt("cycle"));
    }
}
