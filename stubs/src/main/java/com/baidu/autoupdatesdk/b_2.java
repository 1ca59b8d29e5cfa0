// Stand-in for the Baidu auto-update SDK's update check. It asks the address in System property
// "nanbai.update.url" (GET, answer {"versionCode":int,"versionName":str,"size":long,"changeLog":str,"url":str})
// on a background thread and calls back on the main thread with the info when its versionCode is greater than
// the app's own, else with null (also when the property is unset or anything fails).
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class b_2 {

    // The third argument (the SDK's silent/UI switch) is not used.
    public static void a(Context context, final c_2 listener, boolean unused) {
        final Context app = context.getApplicationContext();
        final String address = System.getProperty("nanbai.update.url");
        if (address == null || address.isEmpty()) {
            answer(listener, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUpdateInfo info = null;
                try {
                    info = check(app, address);
                } catch (Exception e) {
                    android.util.Log.e("AutoUpdate", "update check failed", e);
                }
                answer(listener, info);
            }
        }).start();
    }

    private static AppUpdateInfo check(Context context, String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = JSON.parseObject(out.toString("UTF-8"));
            int ownVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int versionCode = json.getIntValue("versionCode");
            if (versionCode <= ownVersion) return null;
            return new AppUpdateInfo(json.getString("versionName"), json.getLongValue("size"),
                    json.getString("changeLog"), json.getString("url"));
        } finally {
            connection.disconnect();
        }
    }

    private static void answer(final c_2 listener, final AppUpdateInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(info, info == null ? null : new a_2());
            }
        });
    }
}
