package jp.obnotia.vamp;

import org.json.JSONObject;

/**
 * One ad network of a mediation answer, for example {"adnw": "LINEAds", "seqId": "12",
 * "weight": 50, "extension": "...", "adParams": "app id", "param": {"slotId": "..."}}. adParams
 * is the network's key (app ID, SDK key) and param holds its other settings.
 */
public class MediationEntry {

    private final String adnwName;
    private final String seqId;
    private final int weight;
    private final String extension;
    private final String adParams;
    private final JSONObject param;

    public MediationEntry(JSONObject json) {
        this.adnwName = json.optString("adnw");
        this.seqId = json.optString("seqId");
        this.weight = json.optInt("weight");
        this.extension = json.optString("extension", null);
        this.adParams = json.optString("adParams", null);
        this.param = json.has("param") ? json.optJSONObject("param") : new JSONObject();
    }

    public String getAdnwName() {
        return adnwName;
    }

    public String getSeqId() {
        return seqId;
    }

    public int getWeight() {
        return weight;
    }

    public String getExtension() {
        return extension;
    }

    public String getAdParams() {
        return adParams;
    }

    public JSONObject getParam() {
        return param;
    }
}
