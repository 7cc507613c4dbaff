/*
 * Fetches the advertising ID and the limit-ad-tracking flag on a background thread and caches them
 * in volatile static fields that any thread can read. fetchAdvertisingId sets finished on every
 * exit path, including the early returns, so callers can poll isFinished. notifyFinish posts an
 * AdIdWaiter to the static handler, which waits briefly for finished before it calls the listener.
 * Until a fetch stores values, the getters return an empty ID and a tracking limit of true.
 */
package jp.obnotia.vamp.player.ad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

/**
 * 広告IDを取得、保持するクラスです。
 */
public class AdIdHelper {

    static volatile boolean finished = false;
    private static volatile String advertisingId = "";
    private static volatile boolean limitAdTracking = true;

    /**
     * The handler is created during class initialization, so posted waiters run on the Looper of
     * the thread that first used this class.
     */
    private static Handler handler = new Handler();

    public static void fetchAdvertisingId(final Context context) {
        // 広告IDクライアントが使えない場合は取得せずに終了
        try {
            // Looking up the class by name lets the helper run when the Play Services ads library
            // is absent. Each early return marks the fetch finished so that waiters do not stall.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException ex) {
            AdIdHelper.finished = true;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AdIdHelper.finished = true;
            return;
        }

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            AdIdHelper.finished = true;
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // An empty ID leaves the cached value unchanged, but the tracking flag is
                    // always taken from the result.
                    if (idInfo.getId().length() > 0) {
                        AdIdHelper.advertisingId = idInfo.getId();
                    }

                    AdIdHelper.limitAdTracking = idInfo.isLimitAdTrackingEnabled();

                } catch (NoClassDefFoundError | IOException | GooglePlayServicesRepairableException
                        | GooglePlayServicesNotAvailableException | SecurityException
                        | NullPointerException e) {
                    logError(e);
                } finally {
                    // Setting finished in finally makes it true whether the lookup succeeds or
                    // throws one of the caught errors.
                    AdIdHelper.finished = true;
                }
            }
        }).start();
    }

    public static void logError(Throwable e) {
        Log.d("AdIDUtils", Log.getStackTraceString(e));
    }

    public static void notifyFinish(AdIdFinishListener listener) {
        if (listener != null) {
            handler.post(new AdIdWaiter(listener));
        }
    }


    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public static boolean isFinished() {
        return finished;
    }


    public interface AdIdFinishListener extends EventListener {
        void finishProcess();
    }
}
