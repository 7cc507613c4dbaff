package jp.obnotia.vamp.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * The device's advertising ID from Google Play services. Until a fetch succeeds the ID is empty and
 * ad tracking counts as limited.
 */
public class AdvertisingId {

    private static String id = "";
    private static boolean adTrackingLimited = true;

    /**
     * True when the app carries the Play services SDK that gives the ID.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetches the ID on a background thread, as Play services requires, and answers on the main
     * thread; the answer is null when the ID can't be had.
     */
    public static void fetch(final Context context, final AdvertisingIdListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    id = info.getId() != null ? info.getId() : "";
                    adTrackingLimited = info.isLimitAdTrackingEnabled();
                } catch (IOException | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException | IllegalStateException e) {
                    DebugLog.debug("Advertising ID is not available.", e);
                }
                final AdvertisingIdClient.Info result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(result);
                    }
                });
            }
        }).start();
    }

    public static String getId() {
        return id;
    }

    public static boolean isAdTrackingLimited() {
        return adTrackingLimited;
    }

    public interface AdvertisingIdListener {
        void onLoaded(@Nullable AdvertisingIdClient.Info info);
    }
}
