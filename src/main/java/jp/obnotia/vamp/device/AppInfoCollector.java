package jp.obnotia.vamp.device;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.util.CommonUtils;

/**
 * Sends the SDK's events to its log server, each with the app and device it comes from.
 */
public class AppInfoCollector {

    private static final String LOG_URL = "https://log.example/events";

    private static AppInfoCollector instance;

    public static synchronized AppInfoCollector getInstance() {
        if (instance == null) {
            instance = new AppInfoCollector();
        }
        return instance;
    }

    /**
     * Posts the event as JSON, for example {"event": {"name": "Open", ...}, "app": "com.example",
     * "sdkVersion": "1.0.0", "os": "android", "osVersion": "15", "device": "Pixel"}. The answer
     * is not read.
     */
    public void send(Context context, AdEvent event) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event.toJson());
            body.put("app", context != null ? context.getPackageName() : "");
            body.put("sdkVersion", VAMP.SDKVersion());
            body.put("os", "android");
            body.put("osVersion", Build.VERSION.RELEASE);
            body.put("device", Build.MODEL);
        } catch (JSONException e) {
            DebugLog.error(e.getMessage());
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        CommonUtils.executeTask(new HttpTask(LOG_URL, "POST", null, headers), body.toString());
    }
}
