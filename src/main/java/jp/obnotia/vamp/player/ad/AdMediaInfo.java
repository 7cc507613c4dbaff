package jp.obnotia.vamp.player.ad;

import java.io.Serializable;

import jp.obnotia.vamp.player.model.VideoAd;

/**
 * {@link Options}
 * {@link VideoAd}
 * ラベル名
 * などを保持するクラスです。
 */
public class AdMediaInfo implements Serializable {

    /**
     * Serializing an instance also serializes Options and VideoAd, so both must be serializable
     * for it to succeed.
     */
    private final Options source;
    private final VideoAd metadata;
    private final String label;

    /**
     * コンストラクタ
     *
     * @param ad     動画広告のメタデータを渡します
     * @param source プレイヤーの設定を渡します
     * @param label  ラベル名を指定します
     */
    public AdMediaInfo(VideoAd ad, Options source, String label) {
        // The constructor takes (ad, source, label), which differs from the field order.
        this.metadata = ad;
        this.source = source;
        this.label = label;
    }

    /**
     * ラベル情報
     *
     * @return ラベル情報
     */
    public String getLabel() {
        return label;
    }

    /**
     * プレイヤーの設定情報
     *
     * @return プレイヤーの設定
     */
    public Options getSource() {
        return source;
    }

    /**
     * 動画広告のメタデータ
     *
     * @return 動画広告のメタデータ
     */
    public VideoAd getMetadata() {
        return metadata;
    }
}
