package jp.obnotia.vamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad server's mediation answer: {"mediation": [entry, ...]}, the entries in the order the ad
 * networks are to be tried. An empty list means the placement has no ad.
 */
class MediationResponse {

    private final JSONArray mediation;

    MediationResponse(JSONObject json) {
        this.mediation = json.optJSONArray("mediation");
    }

    boolean isMediation() {
        return mediation != null;
    }

    boolean isNoAd() {
        return mediation.length() == 0;
    }

    ArrayList<MediationEntry> getEntries() {
        ArrayList<MediationEntry> entries = new ArrayList<>();
        for (int i = 0; i < mediation.length(); i++) {
            entries.add(new MediationEntry(mediation.optJSONObject(i)));
        }
        return entries;
    }
}
