package jp.obnotia.vamp;

import jp.obnotia.vamp.device.RequestParams;

/**
 * What an ad network answered. The action is a set of bits: 128 loaded, 16 failed while loading,
 * 256 failed at any other time, 64 shown, 4 completed, 8 closed, 512 clicked; 12 is completed and
 * closed, 24 a failure and closed.
 */
public class AdResult {

    private final int action;
    private final String adnwName;
    private final VAMPError error;
    private final RequestParams params;

    public AdResult(int action, String adnwName) {
        this(action, adnwName, null);
    }

    public AdResult(int action, String adnwName, VAMPError error) {
        this(action, adnwName, error, new RequestParams());
    }

    public AdResult(int action, String adnwName, VAMPError error, RequestParams params) {
        this.action = action;
        this.adnwName = adnwName;
        this.error = error;
        this.params = params;
    }

    public int getAction() {
        return action;
    }

    public String getAdnwName() {
        return adnwName;
    }

    public VAMPError getError() {
        return error;
    }

    public RequestParams getParams() {
        return params;
    }
}
