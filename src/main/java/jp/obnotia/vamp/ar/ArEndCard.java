/*
 * Presents an AR end card by launching ARActivity and passing its results on to a listener. Each
 * instance picks a positive random broadcast id when constructed. show registers an
 * ARBroadcastReceiver for that id and sends the id, the configuration and the ArObject as intent
 * extras. Results from the receiver are reposted to the Handler and then mapped to onClose,
 * onOpenLink or onError.
 */
package jp.obnotia.vamp.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Random;

import jp.obnotia.vamp.util.ARBroadcastReceiver;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.EndCard;

public class ArEndCard implements EndCard {

    private ArEndCardListener listener;
    private ArObject arObject;
    private ArConfiguration configuration;
    private Context context;
    private long broadcastId;
    private ARBroadcastReceiver receiver;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this end
     * card, so that thread must have one, and listener callbacks run on it.
     */
    private Handler handler = new Handler();

    public ArEndCard(Context context, ArObject arObject) {
        this.context = context;
        // positive random identifier for this end card's broadcasts
        Random random = new Random();
        long id = 0;
        // nextLong is negative about half the time and can be zero, so the loop draws again until
        // the id is positive; on average it takes two draws.
        do {
            id = random.nextLong();
        } while (id <= 0);
        broadcastId = id;

        this.arObject = arObject;
    }

    @Override
    public void show(Activity activity) {

        // A new receiver is registered on every show; it is unregistered when a CLOSE result
        // arrives, or here when a later show replaces it.
        if (receiver != null) {
            receiver.unregister();
        }
        receiver = new ARBroadcastReceiver(broadcastId, broadcastListener);
        receiver.register(context);

        // If setConfiguration was never called, a default ArConfiguration is sent.
        if (configuration == null) {
            configuration = new ArConfiguration();
        }

        Intent intent = new Intent(activity, ARActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces any flags already on the intent. NO_USER_ACTION stops the calling
        // activity from getting onUserLeaveHint for this launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("jp.obnotia.vamp.ar.ARConfigurationKey", configuration);
        intent.putExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", broadcastId);

        if (arObject != null) {
            intent.putExtra("jp.obnotia.vamp.ar.ARObjectKey", arObject);
        } else {
            DebugLog.w("arObject is null.");
        }

        activity.startActivity(intent);
    }

    @Override
    public void hide(Activity activity) {

    }

    public void setConfiguration(ArConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setListener(ArEndCardListener listener) {
        this.listener = listener;
    }

    public void setArObject(ArObject arObject) {
        this.arObject = arObject;
    }


    public interface ArEndCardListener {
        void onOpenLink();
        void onError(ArResult error);
        void onClose();
    }

    private ARBroadcastReceiver.ARListener broadcastListener = new ARBroadcastReceiver.ARListener() {
        @Override
        public void onResult(final int code, final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArResult result = new ArResult(code, message);

                    // The receiver stays registered after OPEN_LINK and error results. It is
                    // dropped only here on CLOSE, or by the next call to show.
                    if (result.getCode() == ArResult.ArResultCode.CLOSE) {
                        if (listener != null) {
                            listener.onClose();
                        }
                        if (receiver != null) {
                            receiver.unregister();
                            receiver = null;
                        }
                    } else if (result.getCode() == ArResult.ArResultCode.OPEN_LINK) {
                        if (listener != null) {
                            listener.onOpenLink();
                        }
                    } else if (result.getCode() != ArResult.ArResultCode.NO_ERROR) {
                        // error
                        if (listener != null) {
                            listener.onError(result);
                        }
                    }

                }
            });

        }
    };
}
