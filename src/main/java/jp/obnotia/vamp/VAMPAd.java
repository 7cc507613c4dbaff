package jp.obnotia.vamp;

/**
 * The ad that a listener event is about: its placement, the ad network that serves it and the
 * sequence number of the mediation entry.
 */
public class VAMPAd {

    private String placementId;
    private String adnwName;
    private String seqId;

    public String getPlacementId() {
        return placementId;
    }

    void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getAdnwName() {
        return adnwName;
    }

    void setAdnwName(String adnwName) {
        this.adnwName = adnwName;
    }

    public String getSeqId() {
        return seqId;
    }

    void setSeqId(String seqId) {
        this.seqId = seqId;
    }
}
