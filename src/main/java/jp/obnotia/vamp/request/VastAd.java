/*
 * Holds one parsed VAST ad with its tracking URLs and progress triggers, and sends tracking
 * requests. load parses the given XML and, when the parse yields a vastUri, fetches it through
 * AdTagResponseHandler, which parses the reply into wrappedAd. Each track method starts one
 * asynchronous GET per URL through CommonUtils.executeTask and reports each outcome to a
 * TrackingListener, where a null error means the request returned 200. The lists are held by
 * reference, so getters and setters expose and replace the same objects the track methods read.
 */
package jp.obnotia.vamp.request;

import jp.obnotia.vamp.http.HttpResponse;
import jp.obnotia.vamp.http.HttpTask;
import jp.obnotia.vamp.util.CommonUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Error codes passed to VastError differ per failure point: 0 for the first parse, then three per
 * tracking method (bad status, transport error, cancellation), 5 to 7 progress, 8 to 10 clicks, 11
 * to 13 impressions, 14 to 16 events.
 */
public class VastAd {

    /**
     * Receives the result of load: the ad is null only when the first parse fails; wrapper fetch
     * failures still deliver the outer ad together with the error.
     */
    public interface VastAdListener {
        void onAdLoaded(VastAd vastAd, VastError vastError);
    }

    /**
     * Called once per sent tracking request for every outcome; a null vastError means the server
     * answered HTTP 200.
     */
    public interface TrackingListener {
        void onTrackingFailed(URL url, VastError vastError);
    }

    /**
     * Only a VastParseException from the first parse is caught here; it is reported with a null ad
     * and code 0.
     */
    public static void load(String vast, final VastAdListener listener) {
        try {
            final VastAd vastAd = new VastParser().parse(new VastAd(vast));
            // Wraps the listener so it is handed the outer vastAd no matter which ad
            // AdTagResponseHandler passes in; the inner ad stays reachable through getWrappedAd.
            final VastAdListener handler = new VastAdListener() {
                @Override
                public void onAdLoaded(VastAd wrappedAd, VastError error) {
                    if (listener != null) {
                        listener.onAdLoaded(vastAd, error);
                    }
                }
            };
            // With no wrapper URI there is nothing to fetch, so the listener gets the parsed ad
            // and no error right away, on the calling thread.
            if (vastAd.vastUri == null) {
                handler.onAdLoaded(null, null);
                return;
            }

            // The request runs asynchronously, so on this path load returns before the listener is
            // called.
            HttpTask task = new HttpTask(vastAd.vastUri, "GET",
                    new AdTagResponseHandler(vastAd, handler));
            CommonUtils.executeTask(task);
        } catch (VastParser.VastParseException e) {
            if (listener != null) {
                listener.onAdLoaded(null, new VastError(VastError.ErrorType.XML_PARSE_ERROR, e.getMessage(), 0));
            }
        }
    }

    /**
     * The VAST text this ad was built from, kept as given.
     */
    private String xml;
    private String title;
    private String description;
    /**
     * Package-private so AdTagResponseHandler can store the inner ad.
     */
    URL vastUri;
    /**
     * Set by AdTagResponseHandler to the ad parsed from the vastUri response; stays null when
     * there is no vastUri or that fetch fails.
     */
    VastAd wrappedAd;
    private ArrayList<URL> impressionUrls;
    private ArrayList<URL> clickUrls;
    private ArrayList<URL> errorUrls;
    private ArrayList<MediaFile> mediaFiles;
    private ArrayList<MediaResource> resources;
    /**
     * Checked on each trackProgress call against playback time and rate; each trigger fires at
     * most once.
     */
    private ArrayList<ProgressTrigger> progressTrackers;
    /**
     * This and the following event lists are chosen by trackEvent, which sends their triggers
     * without cancelling them.
     */
    private ArrayList<ProgressTrigger> startTrackers;
    private ArrayList<ProgressTrigger> midpointTrackers;
    private ArrayList<ProgressTrigger> firstQuartileTrackers;
    private ArrayList<ProgressTrigger> thirdQuartileTrackers;
    private ArrayList<ProgressTrigger> completeTrackers;

    /**
     * Every list starts empty rather than null, so the track methods can loop over a fresh ad
     * without sending anything.
     */
    public VastAd(String originalVast) {
        xml = originalVast;
        impressionUrls = new ArrayList<>();
        clickUrls = new ArrayList<>();
        errorUrls = new ArrayList<>();
        mediaFiles = new ArrayList<>();
        resources = new ArrayList<>();
        progressTrackers = new ArrayList<>();
        startTrackers = new ArrayList<>();
        midpointTrackers = new ArrayList<>();
        firstQuartileTrackers = new ArrayList<>();
        thirdQuartileTrackers = new ArrayList<>();
        completeTrackers = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public void setAdSystem(String system) {

    }

    public void setVastUri(URL uri) {
        this.vastUri = uri;
    }

    /**
     * Setters store the given list itself, not a copy, so later changes by the caller are seen by
     * the track methods.
     */
    public void setCompleteTrackers(ArrayList<ProgressTrigger> completeTrackers) {
        this.completeTrackers = completeTrackers;
    }

    /**
     * Sends one GET per click URL with the given headers; the requests may run concurrently, so
     * results can arrive in any order.
     */
    public void trackClicks(Map headers, final TrackingListener listener) {
        for (final URL url : clickUrls) {
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onCancelled() {
                    if (listener != null) {
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 10));
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        // A null exception is reported with an empty message.
                        String message = e != null ? e.getMessage() : "";
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, message, 9));
                    }
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingFailed(url, null);
                        }
                    } else {
                        if (listener != null) {
                            String message = response.getResponseMessage();
                            listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, message, 8));
                        }
                    }
                }
            });
            task.setHeaders(headers);
            CommonUtils.executeTask(task);
        }
    }

    /**
     * Can be called on every playback tick: played and progressRate go unchanged to each trigger's
     * shouldTrigger, and triggers that already fired are skipped.
     */
    public void trackProgress(Map headers, final TrackingListener listener, long played, float progressRate) {
        for (ProgressTrigger trigger : progressTrackers) {
            if (trigger.isCancelled()) {
                continue;
            }

            if (trigger.shouldTrigger(played, progressRate)) {
                // Cancelling before the request is sent marks the trigger as fired, so a later
                // call with a larger played value does not send it again, even if this request
                // fails.
                trigger.cancel();

                final URL url = trigger.getUrl();
                final HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                    @Override
                    public void onCancelled() {
                        if (listener != null) {
                            listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 7));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (listener != null) {
                            String message = e != null ? e.getMessage() : "";
                            listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, message, 6));
                        }
                    }

                    @Override
                    public void onSuccess(HttpResponse response) {
                        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            if (listener != null) {
                                listener.onTrackingFailed(url, null);
                            }
                        } else {
                            if (listener != null) {
                                String message = response.getResponseMessage();
                                listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, message, 5));
                            }
                        }
                    }
                });

                task.setHeaders(headers);
                CommonUtils.executeTask(task);
            }
        }
    }

    public void trackEvent(final VastEventType event, Map headers, final TrackingListener listener) {
        ArrayList<ProgressTrigger> triggers = null;
        // Trackers are chosen by the event's position in VastEventType
        switch (event.ordinal()) {
            case 1:
                triggers = startTrackers;
                break;
            case 2:
                triggers = midpointTrackers;
                break;
            case 3:
                triggers = firstQuartileTrackers;
                break;
            case 4:
                triggers = thirdQuartileTrackers;
                break;
            case 5:
                triggers = completeTrackers;
                break;
        }

        // Ordinal 0 and any ordinal above 5 match no case, leave triggers null and send nothing.
        if (triggers == null) {
            return;
        }

        // Cancelled triggers are skipped, but sending does not cancel one, so calling trackEvent
        // twice for the same event sends each request twice.
        for (ProgressTrigger trigger : triggers) {
            if (trigger.isCancelled()) {
                continue;
            }

            final URL url = trigger.getUrl();
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onCancelled() {
                    if (listener != null) {
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, "Cancelled", 16));
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 15));
                    }
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingFailed(url, null);
                        }
                    } else if (listener != null) {
                        // Unlike trackClicks and trackProgress, the message here appends the
                        // status code, for example "Not Found statusCode:404".
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, response.getResponseMessage() + " statusCode:" + response.getResponseCode(), 14));
                    }
                }
            });
            task.setHeaders(headers);
            CommonUtils.executeTask(task);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setMidpointTrackers(ArrayList<ProgressTrigger> midpointTrackers) {
        this.midpointTrackers = midpointTrackers;
    }

    /**
     * Sends one GET per impression URL; nothing is cleared or marked, so each call resends every
     * impression.
     */
    public void trackImpressions(Map headers, final TrackingListener listener) {
        for (final URL url : impressionUrls) {
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onCancelled() {
                    if (listener != null) {
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, "Cancelled", 13));
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 12));
                    }
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingFailed(url, null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onTrackingFailed(url, new VastError(VastError.ErrorType.NETWORK_ERROR, response.getResponseMessage() + " statusCode:" + response.getResponseCode(), 11));
                        }
                    }
                }
            });
            task.setHeaders(headers);
            CommonUtils.executeTask(task);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live list, not a copy; adding to it changes what trackClicks sends.
     */
    public ArrayList<URL> getClickUrls() {
        return clickUrls;
    }

    public void setImpressionUrls(ArrayList<URL> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public void setCreativeId(String id) {

    }

    /**
     * Returns the live list, not a copy, so callers can fill it in place.
     */
    public ArrayList<MediaResource> getResources() {
        return resources;
    }

    public void setFirstQuartileTrackers(ArrayList<ProgressTrigger> firstQuartileTrackers) {
        this.firstQuartileTrackers = firstQuartileTrackers;
    }

    public void setAdParameters(String adParameters) {

    }

    public ArrayList<ProgressTrigger> getCompleteTrackers() {
        return completeTrackers;
    }

    public void setProgressTrackers(ArrayList<ProgressTrigger> progressTrackers) {
        this.progressTrackers = progressTrackers;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    public void setStartTrackers(ArrayList<ProgressTrigger> startTrackers) {
        this.startTrackers = startTrackers;
    }

    public void setVastVersion(String vastVersion) {

    }

    public ArrayList<ProgressTrigger> getMidpointTrackers() {
        return midpointTrackers;
    }

    public void setThirdQuartileTrackers(ArrayList<ProgressTrigger> thirdQuartileTrackers) {
        this.thirdQuartileTrackers = thirdQuartileTrackers;
    }

    public void setAdVerification(String adVerification) {

    }

    public ArrayList<URL> getImpressionUrls() {
        return impressionUrls;
    }

    public void setSurvey(String survey) {

    }

    /**
     * Returns the live list, not a copy, so callers can fill it in place.
     */
    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setExtensions(String extensions) {

    }

    public ArrayList<ProgressTrigger> getFirstQuartileTrackers() {
        return firstQuartileTrackers;
    }

    public String getXml() {
        return xml;
    }

    public ArrayList<ProgressTrigger> getProgressTrackers() {
        return progressTrackers;
    }

    public ArrayList<ProgressTrigger> getStartTrackers() {
        return startTrackers;
    }

    public ArrayList<ProgressTrigger> getThirdQuartileTrackers() {
        return thirdQuartileTrackers;
    }

    /**
     * Null until a wrapper fetch has been parsed successfully.
     */
    public VastAd getWrappedAd() {
        return wrappedAd;
    }
}
