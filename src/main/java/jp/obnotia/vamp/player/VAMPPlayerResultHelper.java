/*
 * Builds a flat string map that describes a video ad for result reporting. The keys adnw and type
 * are always present and default to empty strings; other keys are added only when the ad supplies
 * a value. The last recorded player error, if there is one, is appended as a single formatted
 * string.
 */
package jp.obnotia.vamp.player;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.player.model.AdCreative;
import jp.obnotia.vamp.player.model.VideoAd;

/**
 * VAMPPlayerの結果のMap生成するHelperクラス。
 */
public final class VAMPPlayerResultHelper {

    private VAMPPlayerResultHelper() {
    }

    /**
     * 結果を格納するHashMapを構築します。
     *
     * @param ad リザルトとして保持したいVideoAdドキュメント
     * @return VAMPで定義するVideoAdリザルトをもとにしたHashMap
     */
    public static Map<String, String> newResult(@Nullable VideoAd ad) {
        // Because adnw and type are seeded before the null check, a null ad still yields a
        // two-entry map rather than an empty one.
        Map<String, String> result = new HashMap<>();
        result.put("adnw", "");
        result.put("type", "");
        if (ad == null) {
            return result;
        }

        AdCreative creative = ad.getCreative();
        // Only a companion creative overrides the two defaults: adnw becomes the creative's extra
        // and type becomes apc.
        if (creative != null && creative.isCompanion()) {
            result.put("adnw", creative.getExtra());
            result.put("type", "apc");
        }

        if (ad.getAdSystem() != null) {
            result.put("adsystem", ad.getAdSystem());
        }
        if (ad.getFallbackUrl() != null) {
            result.put("mediafile", ad.getFallbackUrl());
        }
        if (ad.getAdTitle() != null) {
            result.put("adtitle", ad.getAdTitle());
        }
        if (ad.getDuration() != null) {
            result.put("duration", ad.getDuration());
        }

        // 失敗時に値が格納されます
        VAMPPlayerReport lastReport = VAMPPlayerReport.getLastError();
        if (lastReport != null) {
            result.put("lasterror", String.format("class:%s line:%s msg:%s code:%s", lastReport.getClassName(), lastReport.getLine(), lastReport.getMessage(), lastReport.getErrorCode()));
        }

        return result;
    }
}
