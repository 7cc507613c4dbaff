/*
 * Carries a result code and message between components through LocalBroadcastManager, addressed by
 * a numeric identifier. send broadcasts an intent with the identifier, code and message; each
 * registered receiver hears every such intent but calls its listener only when the identifier
 * matches its own. A receiver must be registered before a matching send to get the result.
 */
package jp.obnotia.vamp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;

public class ARBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION = "jp.obnotia.vamp.ar.action";
    private static final String EXTRA_ID = "jp.obnotia.vamp.ar.ARBroadcastIdentifier";
    private static final String EXTRA_CODE = "jp.obnotia.vamp.ar.code";
    private static final String EXTRA_MESSAGE = "jp.obnotia.vamp.ar.message";

    /**
     * Shared by all instances and created on first construction; every receiver listens for the
     * same single action.
     */
    private static IntentFilter intentFilter;

    public interface ARListener {
        void onResult(int code, String message);
    }

    private final long identifier;
    private ARListener listener;

    private Context context;

    public ARBroadcastReceiver(long identifier, ARListener listener) {
        this.identifier = identifier;
        this.listener = listener;

        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION);
        }
        ARBroadcastReceiver.intentFilter = intentFilter;
    }

    public void register(Context context) {
        // The application context is kept so the registration holds no Activity and unregister
        // uses the same context.
        this.context = context.getApplicationContext();
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, intentFilter);
        } catch (Exception e) {
            DebugLog.debug(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    /**
     * Returns true when at least one registered receiver matched the action, whatever its
     * identifier.
     */
    public static boolean send(Context context, long identifier, int code, String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_ID, identifier);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_MESSAGE, message);
        Context appContext = context.getApplicationContext();
        return LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public void unregister() {
        if (context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } catch (Exception e) {
                //do nothing
            }
            // Clearing context makes repeated unregister calls do nothing.
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing identifier reads as -1, so only a receiver created with -1 accepts such an
        // intent.
        long receivedId = intent.getLongExtra(EXTRA_ID, -1);
        if (identifier != receivedId) {
            return;
        }
        String action = intent.getAction();
        if (ACTION.equals(action)) {
            if (listener != null) {
                // putExtra with an int stores an Integer in the extras, so this cast unboxes it.
                int code = (Integer) intent.getSerializableExtra(EXTRA_CODE);
                String message = (String) intent.getSerializableExtra(EXTRA_MESSAGE);

                listener.onResult(code, message);
            }
        }
    }
}
