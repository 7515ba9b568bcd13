package cn.quanenia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The account scope, its preferences and the calls to the app's server. */
public final class Account {
    private Account() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The Store key of the current account: "state" for the guest, "state_" + id when signed in. */
    public static String scope(Context context) {
        String user = prefs(context).getString("user", "");
        return user.isEmpty() ? "state" : "state_" + user;
    }

    /**
     * POSTs the payload, with the installed versionCode added, to the server setting + name and
     * returns the JSON answer. A status other than 2xx or an answer that is not JSON throws.
     */
    public static JSONObject action(Context context, String name, JSONObject payload) throws Exception {
        String server = context.getString(context.getResources().getIdentifier("server", "string", context.getPackageName()));
        payload.put("versionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
        HttpURLConnection connection = (HttpURLConnection) new URL(server + name).openConnection();
        try {
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("服务器返回 " + status);
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
