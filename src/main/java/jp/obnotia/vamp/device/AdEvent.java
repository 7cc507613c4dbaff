package jp.obnotia.vamp.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of an ad's life (a request, a load, an opening, an error, ...) as reported to the
 * SDK's log server. Fields that were never set are left out of the JSON.
 */
public class AdEvent {

    public enum Phase {
        Loading, Showing
    }

    private final JSONObject json = new JSONObject();

    public void setPlacementId(String placementId) {
        put("placementId", placementId);
    }

    public void setPhase(Phase phase) {
        put("phase", phase.name());
    }

    public void setAdnwName(String adnwName) {
        put("adnwName", adnwName);
    }

    public void setAdnwVersion(String adnwVersion) {
        put("adnwVersion", adnwVersion);
    }

    public void setSeqId(String seqId) {
        put("seqId", seqId);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setMethod(String method) {
        put("method", method);
    }

    public void setErrorCode(String errorCode) {
        put("errorCode", errorCode);
    }

    public void setErrorMessage(String errorMessage) {
        put("errorMessage", errorMessage);
    }

    public void setAdStock(String adStock) {
        put("adStock", adStock);
    }

    JSONObject toJson() {
        return json;
    }

    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            DebugLog.error(e.getMessage());
        }
    }
}
