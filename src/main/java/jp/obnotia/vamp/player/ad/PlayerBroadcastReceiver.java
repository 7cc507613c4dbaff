/*
 * Carries ad player events between the player and the code that started it, using
 * LocalBroadcastManager. Each broadcast carries a positive identifier from generateIdentifier, and
 * a receiver built with that identifier forwards only matching events to its listener. The static
 * send methods build the intents. register must be called before playback and unregister
 * afterwards, because the receiver holds the application context only between those two calls.
 */
package jp.obnotia.vamp.player.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * アドプレイヤーが送信を行う、固有のブロードキャストを受信する{@link BroadcastReceiver}
 * <p>
 * このクラスでは、アドプレイヤーから投げられるイベント(再生、完了、クローズ、キャンセル、失敗、ビーコン送信)が通知されます。
 * </p>
 *
 */
public class PlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Compared with each incoming intent's identifier extra so that intents for other ads are
     * dropped.
     */
    private final long adIdentifier;
    private PlayerEventListener listener;
    private Context context;
    /**
     * Shared by every instance and built once, by the first constructor call. It lists all seven
     * player actions, including resume, which onReceive accepts but ignores.
     */
    private static IntentFilter actionFilter;

    public interface PlayerEventListener {
        void onPlay();

        void onComplete();

        void onClose(boolean isCancel, boolean isClicked);

        void onFail(VAMPPlayerError error);

        void onSendBeacon(String type, Map<String, String> beaconInfo);
    }

    /**
     * コンストラクタ
     *
     * @param adIdentifier 広告IDを渡すことで，自分の広告と関係のあるactivityを特定する
     * @param listener     プレイヤーのフェーズ毎に通知を受け取るリスナー
     */
    public PlayerBroadcastReceiver(long adIdentifier, PlayerEventListener listener) {
        this.adIdentifier = adIdentifier;
        this.listener = listener;

        if (actionFilter == null) {
            actionFilter = new IntentFilter();
            actionFilter.addAction("jp.obnotia.vamp.player.action.play");
            actionFilter.addAction("jp.obnotia.vamp.player.action.completed");
            actionFilter.addAction("jp.obnotia.vamp.player.action.close");
            actionFilter.addAction("jp.obnotia.vamp.player.action.cancel");
            actionFilter.addAction("jp.obnotia.vamp.player.action.failed");
            actionFilter.addAction("jp.obnotia.vamp.player.action.resume");
            actionFilter.addAction("jp.obnotia.vamp.player.action.send_beacon");
        }
    }

    /**
     * 登録メソッド
     * <p>
     * 再生をはじめる直前に{@link LocalBroadcastManager}に登録してください。
     * このブロードキャストレシーバを破棄する場合は、{@link #unregister()}を使ってブロードキャストから解放してください。
     * </p>
     *
     * @param context 登録をするコンテキストオブジェクト
     */
    public void register(Context context) {
        // The context is stored so that unregister reaches the same LocalBroadcastManager. A
        // failed registration is only logged, and the receiver then gets no events.
        this.context = context.getApplicationContext();
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, actionFilter);
        } catch (Exception e) {
            DebugLog.error(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    /**
     * アドプレイヤーにActionEventを送信します。
     *
     * @param context         コンテキスト
     * @param adIdentifier    広告IDを渡すことで，自分の広告と関係のあるactivityを特定する
     * @param playerActionStr アクション
     * @return 送信が成功されればtrue
     */
    public static boolean sendAction(Context context, long adIdentifier, String playerActionStr) {
        // The action string is used as given, so it must be one of the filter's actions for a
        // receiver to see it. The return value is sendBroadcast's result, which is true only when
        // some registered receiver matched.
        Intent intent = new Intent(playerActionStr);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * アドプレイヤーにビーコン送信イベントを送ります。
     *
     * @param context      コンテキスト
     * @param adIdentifier 広告IDを渡すことで，自分の広告と関係のあるactivityを特定する
     * @param type         ビーコンの種類
     * @param beaconInfo   ビーコン情報
     * @return 送信が成功されればtrue
     */
    public static boolean sendBeacon(Context context, long adIdentifier, String type, HashMap<String, String> beaconInfo) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.send_beacon");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        intent.putExtra("jp.obnotia.vamp.player.beacon_type", type);
        // The HashMap is put in as a Serializable extra, and onReceive reads it back by casting it
        // to Map.
        intent.putExtra("jp.obnotia.vamp.player.beacon_info", beaconInfo);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * アドプレイヤーに失敗イベントを {@link LocalBroadcastManager} を使って配信します。
     *
     * @param context      コンテキスト
     * @param adIdentifier 広告IDを渡すことで，自分の広告と関係のあるactivityを特定する
     * @param err          発生したエラー
     * @return 送信が成功された場合はtrue
     */
    public static boolean sendFailure(Context context, long adIdentifier, VAMPPlayerError err) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.failed");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        // The error is stored as a Serializable extra and cast back to VAMPPlayerError when it is
        // received.
        intent.putExtra("jp.obnotia.vamp.player.err", err);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static boolean sendClose(Context context, long adIdentifier, boolean isClicked) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.close");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        // onReceive reads this flag with a default of false and passes it to onClose with isCancel
        // set to false.
        intent.putExtra("jp.obnotia.vamp.player.broadcast.click", isClicked);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 登録用に広告再生IDを生成します。
     *
     * @return ブロードキャストに指定する再生広告ID
     */
    public static long generateIdentifier() {
        // 広告IDを用意
        Random random = new Random();

        // 0 以下ならやり直し
        long id;
        // Rejecting zero and negative values keeps every ID distinct from the -1 default that
        // onReceive uses when the extra is missing. About half of all nextLong values are
        // rejected, so the loop averages two draws.
        do {
            id = random.nextLong();
        } while (id <= 0);

        // 使えるIDを返す
        return id;
    }

    /**
     * このメソッドを呼び出すことでブロードキャストから登録を解除できます。{@link BroadcastReceiver#onReceive(Context, Intent)}の処理が終わったあと、必ずこのメソッドを呼び出してください。
     */
    public void unregister() {
        // Clearing context makes a second call a no-op, and a call made without a prior register
        // does nothing.
        if (context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } catch (Exception e) {
                // 解除の失敗は無視する
            }
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing identifier reads as -1, so the intent is ignored by any receiver built with a
        // generated ID.
        long identifier = intent.getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1);
        if (adIdentifier != identifier) {
            return;
        }

        // 再生合図
        String action = intent.getAction();
        if ("jp.obnotia.vamp.player.action.play".equals(action)) {
            if (listener != null) {
                listener.onPlay();
            }
            // 再生完了の合図
        } else if ("jp.obnotia.vamp.player.action.completed".equals(action)) {
            if (listener != null) {
                listener.onComplete();
            }
            // 引数付きの閉じる合図の場合
        } else if ("jp.obnotia.vamp.player.action.close".equals(action)) {
            if (listener != null) {
                boolean isClicked = intent.getBooleanExtra("jp.obnotia.vamp.player.broadcast.click", false);
                // An explicit close reports isCancel as false together with the click flag, while
                // cancel below reports true with no click.
                listener.onClose(false, isClicked);
            }
            // キャンセルの合図
        } else if ("jp.obnotia.vamp.player.action.cancel".equals(action)) {
            if (listener != null) {
                listener.onClose(true, false);
            }
        } else if ("jp.obnotia.vamp.player.action.failed".equals(action)) {
            // The error is read before the listener check, and if the extra is absent, onFail
            // receives null.
            VAMPPlayerError err = (VAMPPlayerError) intent.getSerializableExtra("jp.obnotia.vamp.player.err");
            if (listener != null) {
                listener.onFail(err);
            }
            // プレイヤーからのビーコン送信をリスナーに通知します
        } else if ("jp.obnotia.vamp.player.action.send_beacon".equals(action)) {
            String type = intent.getStringExtra("jp.obnotia.vamp.player.beacon_type");
            // This cast is unchecked, and the map is whatever the sender put under beacon_info,
            // normally the HashMap from sendBeacon.
            Map<String, String> beaconInfo = (Map<String, String>) intent.getSerializableExtra("jp.obnotia.vamp.player.beacon_info");
            if (listener != null) {
                listener.onSendBeacon(type, beaconInfo);
            }
        } else if ("jp.obnotia.vamp.player.action.resume".equals(action)) {
            // 再開の合図はハンドルしない
        }
    }
}
