package jp.obnotia.vamp.device;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.obnotia.vamp.player.ad.AdIdHelper;

/**
 * The device's advertising ID from Google Play services, as VAMPManager asks for it. AdIdHelper
 * fetches and holds the ID.
 */
public class AdvertisingId {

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
     * Starts AdIdHelper's fetch and answers once it has finished; the info handed on is null, as
     * AdIdHelper holds the ID.
     */
    public static void fetch(final Context context, final AdvertisingIdListener listener) {
        AdIdHelper.fetchAdvertisingId(context);
        AdIdHelper.notifyFinish(new AdIdHelper.AdIdFinishListener() {
            @Override
            public void finishProcess() {
                listener.onLoaded(null);
            }
        });
    }

    public interface AdvertisingIdListener {
        void onLoaded(@Nullable AdvertisingIdClient.Info info);
    }
}
