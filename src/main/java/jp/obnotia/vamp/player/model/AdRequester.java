package jp.obnotia.vamp.player.model;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.request.VastParser;

import static jp.obnotia.vamp.request.VastParser.children;
import static jp.obnotia.vamp.request.VastParser.firstChild;
import static jp.obnotia.vamp.request.VastParser.intAttribute;
import static jp.obnotia.vamp.request.VastParser.text;
import static jp.obnotia.vamp.request.VastParser.url;
import static jp.obnotia.vamp.request.VastParser.urls;

/**
 * Turns a VAST tag into a VideoAd. A tag that is a URL, and a Wrapper's VASTAdTagURI, go back to
 * the listener as a redirect; the caller fetches it and passes the body to request again. The
 * trackers of every Wrapper on the way are gathered into the same VideoAd as its InLine ad.
 */
public class AdRequester {

    /**
     * Receives the result of a request.
     */
    public interface AdRequestListener {
        void onAdLoaded(AdRequester requester);

        void onRedirect(AdRequester requester, URL url);

        void onError(AdRequester requester, VAMPPlayerError error, String message);
    }

    private AdRequestListener listener;

    private VideoAd videoAd;

    public void setListener(AdRequestListener listener) {
        this.listener = listener;
    }

    /**
     * @return The ad read so far, null before the first VAST document
     */
    public VideoAd getVideoAd() {
        return videoAd;
    }

    /**
     * A URL starts a new ad and is handed on as a redirect. VAST XML is read into the ad; a
     * Wrapper then redirects and an InLine ad, or a VAST without ads, is loaded. XML that can't be
     * read is a SERVER_ERROR.
     *
     * @param tag A VAST URL or a VAST document
     */
    public void request(String tag) {
        URL tagUrl = null;
        try {
            tagUrl = new URL(tag.trim());
        } catch (Exception e) {
            // Not a URL, so it is read as VAST.
        }
        if (tagUrl != null) {
            videoAd = null;
            if (listener != null) {
                listener.onRedirect(this, tagUrl);
            }
            return;
        }

        Element vast;
        try {
            vast = VastParser.parseDocument(tag).getDocumentElement();
        } catch (VastParser.VastParseException e) {
            if (listener != null) {
                listener.onError(this, VAMPPlayerError.SERVER_ERROR, e.getMessage());
            }
            return;
        }
        if (videoAd == null) {
            videoAd = new VideoAd();
        }

        Element ad = firstChild(vast, "Ad");
        Element inline = firstChild(ad, "InLine");
        Element wrapper = firstChild(ad, "Wrapper");
        if (inline != null) {
            readAd(inline);
        } else if (wrapper != null) {
            readAd(wrapper);
            URL next = url(firstChild(wrapper, "VASTAdTagURI"));
            if (next != null) {
                if (listener != null) {
                    listener.onRedirect(this, next);
                }
                return;
            }
        }

        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    /**
     * Reads an InLine or Wrapper element into the ad. Description is kept as the clickable text.
     */
    private void readAd(Element body) {
        VideoAd ad = videoAd;
        // A Wrapper's values are replaced by its InLine ad's, where the InLine ad has them.
        String adSystem = text(firstChild(body, "AdSystem"));
        if (adSystem != null) {
            ad.setAdSystem(adSystem);
        }
        String adTitle = text(firstChild(body, "AdTitle"));
        if (adTitle != null) {
            ad.setAdTitle(adTitle);
        }
        String description = text(firstChild(body, "Description"));
        if (description != null) {
            ad.setClickableText(description);
        }
        ad.getImpressionUrls().addAll(urls(children(body, "Impression")));
        ad.getErrorUrls().addAll(urls(children(body, "Error")));
        readVerifications(firstChild(body, "AdVerifications"));

        for (Element creative : children(firstChild(body, "Creatives"), "Creative")) {
            Element linear = firstChild(creative, "Linear");
            if (linear != null) {
                readLinear(linear);
            }
            for (Element companion : children(firstChild(creative, "CompanionAds"), "Companion")) {
                Element staticResource = firstChild(companion, "StaticResource");
                ad.getCreatives().add(AdCreative.create(
                        intAttribute(companion, "width"),
                        intAttribute(companion, "height"),
                        staticResource != null ? staticResource.getAttribute("creativeType") : null,
                        text(staticResource),
                        text(firstChild(companion, "IFrameResource")),
                        text(firstChild(companion, "CompanionClickThrough")),
                        companion.getAttribute("adSlotID")));
                ad.getClickTrackingUrls().addAll(urls(children(companion, "CompanionClickTracking")));
            }
        }

        for (Element extension : children(firstChild(body, "Extensions"), "Extension")) {
            String type = extension.getAttribute("type");
            if ("apv".equals(type)) {
                ad.getCreatives().add(AdCreative.createApvExtension(text(extension)));
            } else if ("apc".equals(type)) {
                Element code = firstChild(extension, "Code");
                ad.getCreatives().add(AdCreative.createApcExtension(text(code),
                        code != null ? code.getAttribute("creativeType") : null,
                        extension.getAttribute("adnw")));
            } else if ("option".equals(type)) {
                ad.setOption(new AdOption("1".equals(extension.getAttribute("skippable")),
                        text(firstChild(extension, "Label")),
                        text(firstChild(extension, "Description")),
                        intAttribute(extension, "level")));
            } else if ("AdVerifications".equals(type)) {
                readVerifications(firstChild(extension, "AdVerifications"));
            }
        }
    }

    private void readLinear(Element linear) {
        VideoAd ad = videoAd;
        String duration = text(firstChild(linear, "Duration"));
        if (duration != null) {
            ad.setDuration(duration);
        }

        for (Element tracking : children(firstChild(linear, "TrackingEvents"), "Tracking")) {
            URL url = url(tracking);
            String event = tracking.getAttribute("event");
            if (url == null) {
                continue;
            }
            if ("progress".equals(event)) {
                ad.getProgressEvents().add(new VideoAd.ProgressEvent(tracking.getAttribute("offset"), url));
            } else {
                ArrayList<URL> urls = ad.getTrackingEvents().get(event);
                if (urls == null) {
                    urls = new ArrayList<>();
                    ad.getTrackingEvents().put(event, urls);
                }
                urls.add(url);
            }
        }

        Element videoClicks = firstChild(linear, "VideoClicks");
        String clickThrough = text(firstChild(videoClicks, "ClickThrough"));
        if (clickThrough != null) {
            ad.setClickThroughUrl(clickThrough);
        }
        ad.getClickTrackingUrls().addAll(urls(children(videoClicks, "ClickTracking")));

        for (Element element : children(firstChild(linear, "MediaFiles"), "MediaFile")) {
            URL url = url(element);
            if (url != null) {
                MediaFile mediaFile = new MediaFile();
                mediaFile.setUrl(url);
                mediaFile.setType(element.getAttribute("type"));
                mediaFile.setBitrate(intAttribute(element, "bitrate"));
                mediaFile.setWidth(intAttribute(element, "width"));
                mediaFile.setHeight(intAttribute(element, "height"));
                ad.getMediaFiles().add(mediaFile);
            }
        }
    }

    /**
     * Each Verification becomes a ResourceInfo: the vendor as name, the script URL, the
     * VerificationParameters as description and its tracking URLs by event.
     */
    private void readVerifications(Element verifications) {
        for (Element verification : children(verifications, "Verification")) {
            ResourceInfo info = new ResourceInfo();
            info.setName(verification.getAttribute("vendor"));
            info.setUrl(url(firstChild(verification, "JavaScriptResource")));
            info.setDescription(text(firstChild(verification, "VerificationParameters")));
            HashMap<String, URL> trackers = new HashMap<>();
            for (Element tracking : children(firstChild(verification, "TrackingEvents"), "Tracking")) {
                URL url = url(tracking);
                if (url != null) {
                    trackers.put(tracking.getAttribute("event"), url);
                }
            }
            info.setUrls(trackers);
            videoAd.getViewabilityTrackers().add(info);
        }
    }
}
