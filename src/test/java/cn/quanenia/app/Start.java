package cn.quanenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the Android host here:
 * mvn -q test -Dtest=Start [-Droute=home|calendar|start|end|updates] [-Dstate=record.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String state = System.getProperty("state");
        if (state != null) try {
            Store.write(app, new JSONObject(new String(Files.readAllBytes(Paths.get(state)), StandardCharsets.UTF_8)));
        } catch (Exception refused) { System.out.println("记录未保存：" + refused.getMessage()); }
        MainActivity screen = MainActivityTest.open(app, System.getProperty("route"));
        ReminderTest.finish("QuaneNia-updates");
        View window = screen.getWindow().getDecorView();
        System.out.println("== 屏幕\n" + MainActivityTest.text(window));
        System.out.println("== 通知");
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println(posted.extras.getString(Notification.EXTRA_TITLE) + "：" + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
            System.out.println("== 桌面图标\n" + launcher.activityInfo.name);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
