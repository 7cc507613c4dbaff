/*
 * Loads a VAST video ad, plays it in VAMPPlayerActivity and reports each step to a
 * PlayerEventListener. requestAd asks an AdRequester for the ad. On load, a creative and a media
 * file are chosen; then, on the handler's thread, the disk cache is set up, the end card is taken
 * from cache or downloaded, and the video is reported ready if a cached copy can be decoded, or
 * else downloaded. startPlayback launches the player with currentAd, adConfig and redirectUrl,
 * which only a load fills in; player events return through a PlayerBroadcastReceiver and are
 * mostly re-posted to the listener. dispose unregisters that receiver and clears the ad and the
 * listener.
 */
package jp.obnotia.vamp.player.ad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerReport;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdCreative;
import jp.obnotia.vamp.player.model.AdRequester;
import jp.obnotia.vamp.player.model.DownloadRequest;
import jp.obnotia.vamp.player.model.MediaFile;
import jp.obnotia.vamp.player.model.VideoAd;

public class VideoAdController {

    /**
     * selectMediaFile keeps only media files whose type equals one of these exactly, case
     * included, since List.contains uses equals.
     */
    private static final List<String> SUPPORTED_MIME_TYPES =
            Arrays.asList("video/mp4", "video/3gpp");

    /**
     * Set by the constructor and replaced on each startPlayback; used for display metrics, cache
     * setup, showing end cards and the close broadcast.
     */
    private Activity activity = null;

    /**
     * Replaced by each onAdLoaded and released and cleared by dispose; every listener callback and
     * startPlayback read it at the moment they run.
     */
    private VideoAd currentAd = null;

    /**
     * Rebuilt on each requestAd, even one that later fails, and handed to the player by
     * startPlayback.
     */
    private Options adConfig = null;

    private AdRequester adRequester;

    /**
     * A non-empty value is kept unless setRedirectUrl is called with override set.
     */
    private String redirectUrl = null;

    /**
     * Pending fetch of a redirected VAST URL; the next requestAd cancels it.
     */
    private HttpRequestTask fetchTask;

    /**
     * At most one receiver is registered at a time, because startPlayback stops the previous
     * session before it creates a new one.
     */
    private PlayerBroadcastReceiver playbackSession;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so
     * every posted listener callback runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Package-visible so the notifier runnables can read it; dispose sets it to null, and each
     * callback checks for null before using it.
     */
    PlayerEventListener listener;

    /**
     * broadcastId tags the receiver that gets events from the player activity.
     * secondaryBroadcastId tags commands sent to it, such as close.
     */
    private long broadcastId;
    private long secondaryBroadcastId;


    /**
     * Bridges player broadcasts to the listener: each event is re-posted to handler, and the
     * posted code reads currentAd when it runs, not when the broadcast arrived.
     */
    private PlayerBroadcastReceiver.PlayerEventListener playbackListener =
            new PlayerBroadcastReceiver.PlayerEventListener() {

                @Override
                public void onPlay() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPlay(VAMPPlayerResultHelper.newResult(currentAd));
                            }
                        }
                    });
                }

                @Override
                public void onClose(final boolean isSkipped, final boolean isClicked) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClose(VAMPPlayerResultHelper.newResult(currentAd), isSkipped, isClicked);
                            }
                        }
                    });
                    // The receiver is unregistered at once, while the posted onClose still runs
                    // later on the handler's thread.
                    stopPlaybackSession();
                }

                @Override
                public void onComplete() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(VAMPPlayerResultHelper.newResult(currentAd));
                            }
                        }
                    });
                    // Not posted like the other events: the end card is requested and shown on the
                    // receiving thread, so this can run before the posted onComplete.
                    if (listener != null) {
                        EndCard endCard = listener.onShowEndCard(VAMPPlayerResultHelper.newResult(currentAd));
                        if (endCard != null) {
                            endCard.show(activity);
                        }
                    }
                }

                @Override
                public void onFail(final VAMPPlayerError error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFail(VAMPPlayerResultHelper.newResult(currentAd), error);
                            }
                        }
                    });
                }

                @Override
                public void onSendBeacon(final String beaconNames, final Map<String, String> params) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSendBeacon(beaconNames,params);
                            }
                        }
                    });
                }
            };

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public VideoAdController(Activity activity) {
        this.activity = activity;
        this.broadcastId = PlayerBroadcastReceiver.generateIdentifier();
        // Redraws until the two ids differ, so commands sent to the player can never be taken for
        // its events, or the other way round.
        do {
            this.secondaryBroadcastId = PlayerBroadcastReceiver.generateIdentifier();
        } while (this.secondaryBroadcastId == this.broadcastId);
        this.adRequester = new AdRequester();
    }

    /**
     * The receiver is unregistered first, so no player event arrives after the ad and the listener
     * are cleared; runnables already posted then find a null ad or listener and do nothing.
     */
    public void dispose() {
        stopPlaybackSession();
        if (currentAd != null) {
            currentAd.release();
            currentAd = null;
        }
        adConfig = null;
        listener = null;
    }

    public void setRedirectUrl(String redirectUrl, boolean override) {
        // Example: with redirectUrl already set, setRedirectUrl(x, false) keeps the old value and
        // setRedirectUrl(x, true) replaces it; an empty string counts as unset.
        if (override || this.redirectUrl == null || this.redirectUrl.length() <= 0) {
            this.redirectUrl = redirectUrl;
        }
    }

    /**
     * Starts a load: a pending redirect fetch is cancelled, adConfig is rebuilt from the headers,
     * and adRequester is asked for tag, with results arriving through requestListener.
     */
    void requestAd(Map vastResponsefHeaders, String tag) {
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        this.adConfig = new Options();
        // Always null when reached through requestVast. Each header value is a list, and
        // only its first entry is used. A header that fails to parse is logged and leaves that
        // setting at its default.
        if (vastResponsefHeaders != null) {
            if (vastResponsefHeaders.containsKey("X-AdVideo-Soundenabled")) {
                try {
                    // Only a first value of exactly "1" gives true; "true" or "01" give false.
                    this.adConfig.setEnabled(((List<String>) vastResponsefHeaders.get("X-AdVideo-Soundenabled")).get(0).equals("1"));
                } catch (Exception e) {
                    DebugLog.error(VAMPPlayerError.SERVER_ERROR.toString(), e);
                }
            }

            if (vastResponsefHeaders.containsKey("X-AdVideo-Skipoffset")) {
                try {
                    this.adConfig.setTimeout(Integer.valueOf(((List<String>) vastResponsefHeaders.get("X-AdVideo-Skipoffset")).get(0)));
                } catch (Exception e) {
                    DebugLog.error(VAMPPlayerError.SERVER_ERROR.toString(), e);
                }
            }

            if (vastResponsefHeaders.containsKey("X-Errorurl")) {
                try {
                    this.adConfig.setUrl(new URL(((List<String>) vastResponsefHeaders.get("X-Errorurl")).get(0)));
                } catch (Exception e) {
                    DebugLog.error(VAMPPlayerError.SERVER_ERROR.toString(), e);
                }
            }

            if (vastResponsefHeaders.containsKey("X-Refreshtime")) {
                try {
                    // Example: "30" gives 30, while "30s" throws NumberFormatException and
                    // setOffset is skipped.
                    this.adConfig.setOffset(Integer.valueOf(((List<String>) vastResponsefHeaders.get("X-Refreshtime")).get(0)).intValue());
                } catch (Exception e) {
                    DebugLog.error(VAMPPlayerError.SERVER_ERROR.toString(), e);
                }
            }
        }

        // onAdLoaded picks the creative and media file on the requester's calling thread, then
        // posts the cache and download work to handler.
        AdRequester.AdRequestListener requestListener = new AdRequester.AdRequestListener() {
            @Override
            public void onAdLoaded(final AdRequester requester) {
                DebugLog.debug(toString() + ": Ad request is running...");

                currentAd = requester.getVideoAd();

                // Both must run before the posted work: selectBestCreative sets the creative that
                // loadCachedEndCard reads, and selectMediaFile sets the fallback URL that
                // checkVideoCompatible reads.
                selectBestCreative(currentAd);
                selectMediaFile(currentAd);

                checkVideoCompatible(currentAd);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // currentAd is read once here, so a later onAdLoaded or dispose cannot
                        // swap the ad partway through this run.
                        final VideoAd ad = currentAd;
                        // Disposed before this ran.
                        if (ad == null) {
                            return;
                        }

                        // Disk cache could not be initialized.
                        if (!PlayerUtils.initDiskCache(activity)) {
                            if (listener != null) {
                                // The error is recorded only when a listener is present; either
                                // way, the load stops without touching the end card or the video.
                                VAMPPlayerReport.setLastError(new VAMPPlayerReport(
                                                new Throwable(),
                                                VAMPPlayerError.CACHE_SERVICE_ERROR,
                                                "CacheService.initializeDiskCache returned false"));
                                listener.onFail(VAMPPlayerResultHelper.newResult(ad), VAMPPlayerError.CACHE_SERVICE_ERROR);
                            }
                            return;
                        }

                        // The end card download runs in the background and does not hold up the
                        // video decision below; a failure to start it is only logged.
                        if (!loadCachedEndCard(ad)) {
                            AdCreative endcardCreative = ad.getCreative();
                            final String url = (endcardCreative != null) ? endcardCreative.getResolvedUrl() : null;
                            if (url != null && url.length() > 0) {
                                DownloadRequest task = new DownloadRequest(ad.getCacheNamespace(), new EndcardDownloadListener(VideoAdController.this, ad));
                                try {
                                    DebugLog.debug("download of endcard started...");
                                    AsyncTaskExecutor.executeTask(task, new String[]{url});
                                } catch (Exception e) {
                                    DebugLog.debug(VAMPPlayerError.UNSPECIFIED.toString(), e);
                                }
                            }
                        }

                        // A cached copy that can be decoded is reported ready right away;
                        // otherwise the fallback URL is downloaded, with MediaDownloadListener as
                        // the download's listener.
                        if (checkVideoCompatible(ad)) {
                            handler.post(new MediaReadyNotifier(VideoAdController.this, ad));
                        } else {
                            // Video should be downloaded.
                            String url = ad.getFallbackUrl();
                            // TextUtils.isEmpty treats both null and "" as no URL.
                            if (!TextUtils.isEmpty(url)) {
                                DownloadRequest task = new DownloadRequest(
                                        ad.getCacheNamespace(),
                                        new MediaDownloadListener(VideoAdController.this, ad));
                                try {
                                    // The start is announced before the task runs; if starting
                                    // throws, FailureNotifier reports the exception's message
                                    // instead.
                                    handler.post(new DownloadStartNotifier(VideoAdController.this, url));
                                    DebugLog.debug("download of media started...");
                                    AsyncTaskExecutor.executeTask(task, new String[]{url});
                                } catch (Exception e) {
                                    DebugLog.debug(VAMPPlayerError.UNSPECIFIED.toString(), e);
                                    handler.post(new FailureNotifier(VideoAdController.this, e.getMessage(), ad));
                                }

                                // This return means MediaFailNotifier is posted only when there is
                                // no fallback URL to download.
                                return;
                            }

                            // Not cached and nothing to download, so the load ends as
                            // FILE_NOT_FOUND.
                            handler.post(new MediaFailNotifier(VideoAdController.this, ad));
                        }

                        return;
                    }
                });
            }

            @Override
            public void onRedirect(AdRequester requester, final URL url) {
                // Follows the redirect with fetchFromUrl; the listener hears nothing at this step.
                fetchFromUrl(url);
            }

            @Override
            public void onError(AdRequester requester, final VAMPPlayerError error, final String message) {
                // Unlike a load, the failure is reported at once on the requester's calling
                // thread, not posted to handler, using whatever ad the requester holds.
                CommonUtils.logDebug(new StringBuilder().append(error.toString()).append(" ").append(message).toString());
                if (listener != null) {
                    listener.onFail(VAMPPlayerResultHelper.newResult(requester.getVideoAd()), error);
                }
            }
        };

        // The listener is attached before request, so a callback made during request is not lost.
        adRequester.setListener(requestListener);
        adRequester.request(tag);
    }

    /**
     * A companion creative wins at once. Otherwise the lowest cost wins, and only creatives with
     * positive width and height are scored.
     */
    private void selectBestCreative(VideoAd ad) {

        AdCreative bestCreative = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (AdCreative adCreative : ad.getCreatives()) {
            if (adCreative.isCompanion()) {
                bestCreative = adCreative;
                break;
            }

            int width = adCreative.getWidth();
            int height = adCreative.getHeight();
            // Creatives without a positive size are never scored and can win only through the
            // fallback below.
            if (width > 0 && height > 0) {
                Context context = activity;
                Integer screenWidth = null;
                Integer screenHeight = null;
                // Pixel size comes from getRealSize on API 17 and up, from
                // getRawWidth/getRawHeight called by name through MethodInvoker on API 13 to 16,
                // and from DisplayMetrics otherwise or when that call fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Point realSize = new Point();
                        display.getRealSize(realSize);
                        screenWidth = realSize.x;
                        screenHeight = realSize.y;
                    } else {
                        try {
                            screenWidth = (Integer) new MethodInvoker(display, "getRawWidth").invoke();
                            screenHeight = (Integer) new MethodInvoker(display, "getRawHeight").invoke();
                        } catch (Exception e) {
                            DebugLog.debug("Display#getRawWidth/Height failed.");
                        }
                    }
                }
                if (screenWidth == null || screenHeight == null) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    screenWidth = metrics.widthPixels;
                    screenHeight = metrics.heightPixels;
                }

                // Screen size in dp, longer side first
                float density = context.getResources().getDisplayMetrics().density;
                int screenLong = (int) Math.ceil(Math.max(screenWidth, screenHeight) / density);
                int screenShort = (int) Math.ceil(Math.min(screenWidth, screenHeight) / density);
                // Guards the ratio computations below against a zero dimension
                if (screenShort == 0 || height == 0) {
                    throw new ArithmeticException();
                }

                // Example: a 640x360 creative on a 1920x1080 screen at density 3 (640x360 dp)
                // gives areaRatio 1.0 and videoRatio equal to screenRatio, so aspectCost is 0 and
                // cost is 0, a perfect match.
                double areaRatio = (double) (width * height) / (double) (screenLong * screenShort);
                double videoRatio = ((double) width) / ((double) height);
                double screenRatio = ((double) screenLong) / ((double) screenShort);
                double aspectCost = Math.abs(Math.log(videoRatio / screenRatio)) * 30.0;
                // Example: a 320x180 creative on that screen gives areaRatio 0.25, so the cost is
                // about 1.386 × 0.0625 × 70 ≈ 6.06; at areaRatio 4 it is about 1552, so the
                // squared term makes oversized creatives cost far more than undersized ones.
                double cost = Math.abs(Math.log(areaRatio)) * Math.pow(areaRatio, 2.0) * 70.0 + aspectCost;

                // Strict less-than keeps the earlier creative when two costs tie.
                if (cost < bestScore) {
                    bestScore = cost;
                    bestCreative = adCreative;
                }
            }
        }

        // With no companion and nothing scored, the first creative is used, so a non-empty list
        // always yields a creative.
        if (bestCreative == null && ad.getCreatives() != null
                && !ad.getCreatives().isEmpty()) {
            bestCreative = ad.getCreatives().get(0);
        }

        // Set landing url
        if (bestCreative != null) {
            // A click URL goes to redirectUrl without replacing one already set; otherwise
            // AdParameters become the click-through, but only when the creative also has a
            // resolved URL.
            String url = bestCreative.getAdParameters();
            String clkUrl = bestCreative.getClickUrl();
            String resURL = bestCreative.getResolvedUrl();
            if (clkUrl != null && clkUrl.length() > 0) {
                setRedirectUrl(clkUrl, false);
            } else if (resURL != null && resURL.length() > 0 && url != null && url.length() > 0) {
                ad.setClickThroughUrl(url);
            }
        }

        // This can set null when there are no creatives; loadCachedEndCard and onAdLoaded check
        // for a null creative.
        ad.setCreative(bestCreative);
    }

    /**
     * Keeps media files of a supported type with positive size (and, from API 21, a size some
     * decoder accepts), sorts them by bitrate, picks one, and stores its URL as the fallback URL.
     */
    private void selectMediaFile(VideoAd ad) {

        List<MediaFile> candidate = ad.getMediaFiles();
        List<MediaFile> fixedMediaFiles = new ArrayList<MediaFile>();
        for (MediaFile mediaFile : candidate)
        {
            if (mediaFile != null && mediaFile.getUrl() != null) {
                String type = mediaFile.getType();
                if (type != null && SUPPORTED_MIME_TYPES.contains(type)) {
                    int width = mediaFile.getWidth();
                    int height = mediaFile.getHeight();
                    if (width > 0 && height > 0) {
                        // The size check is skipped below API 21, because the MediaCodecList(int)
                        // constructor, getCodecInfos and VideoCapabilities all need API 21.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            fixedMediaFiles.add(mediaFile);
                        }else {
                            boolean sizeSupported = false;
                            // Any codec of any MIME type that accepts the size is enough here;
                            // unlike isCodecSupported, the file's own type is not matched.
                            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                            MediaCodecInfo[] codecs = codecList.getCodecInfos();
                            for (int i = 0; i < codecs.length; i++) {
                                MediaCodecInfo codec = codecs[i];
                                String[] mime = codec.getSupportedTypes();
                                for (String m : mime) {
                                    MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(m);
                                    if (capabilities != null) {
                                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                                        if (videoCapabilities != null && videoCapabilities.isSizeSupported(width, height)) {
                                            sizeSupported = true;
                                            break;
                                        }
                                    }
                                }
                                if(sizeSupported){
                                    break;
                                }
                            }

                            if(sizeSupported) {
                                fixedMediaFiles.add(mediaFile);
                            }else{
                                DebugLog.debug("The format of a video is not supported.:"+mediaFile.getType());
                            }
                        }
                    }else{
                        DebugLog.debug("MediaFile width or height or both are invalid. width:"+width+" height:"+height);
                    }
                }
            }
        }

        MediaFile selectedMediaFile = null;
        // Sorted by ascending bitrate. Example: bitrates 500, 1500 and 3000 pick the 1500 file,
        // the second lowest; a single survivor is picked as is.
        Collections.sort(fixedMediaFiles,new MediaFileComparator());
        if(fixedMediaFiles.size()>1){
            selectedMediaFile = fixedMediaFiles.get(1);
        }else if(fixedMediaFiles.size()>0){
            selectedMediaFile = fixedMediaFiles.get(0);
        }


        // If filtering left nothing, the first raw candidate is used without any checks.
        if (selectedMediaFile==null) {
            if(candidate.size()>0){
                selectedMediaFile = candidate.get(0);
            }
        }
        // When nothing with a URL was found, the fallback URL is left unchanged.
        if (selectedMediaFile != null && selectedMediaFile.getUrl() != null) {
            ad.setFallbackUrl(selectedMediaFile.getUrl().toString());
        }
    }

    /**
     * Orders by ascending bitrate, taking the difference of the two values as the result.
     */
    private class MediaFileComparator implements Comparator<MediaFile> {
        @Override
        public int compare(MediaFile lhs, MediaFile rhs) {
            return lhs.getBitrate()-rhs.getBitrate();
        }
    }


    /**
     * Expands macros in the redirect URL, then runs an HttpRequestTask; fetchTask keeps it so that
     * the next requestAd can cancel it.
     */
    private void fetchFromUrl(final URL url) {
        try {
            URL fixedUrl = PlayerUtils.replaceUrlMacros(activity,url);
            fetchTask = new HttpRequestTask(fixedUrl, new ResultHandler() {

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Exception error) {
                    // Only a failure reaches the listener from this handler, reported as
                    // SERVER_ERROR with currentAd.
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(currentAd), VAMPPlayerError.SERVER_ERROR);
                    }
                }
            });
            AsyncTaskExecutor.executeTask(fetchTask, new String[]{""});
        } catch (MalformedURLException e) {
            // A URL that is malformed after macro replacement is only logged, and the listener
            // hears nothing.
            CommonUtils.logDebug(e.getMessage());
        }
    }


    /**
     * Hands a fetched VAST document to requestAd, with its response headers, on the handler's
     * thread. onComplete follows the hand-over; errors and cancels do nothing here.
     */
    class ResultHandler implements HttpRequestTask.Callback {

        final VideoAdController controller = VideoAdController.this;

        @Override
        public void onSuccess(Map headers, String body) {
            handler.post(new CallbackRunnable(this, headers, body));
            onComplete();
        }

        public void onComplete() {
        }

        @Override
        public void onError(Exception error) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Passes no headers, so adConfig keeps all of its defaults.
     */
    public void requestVast(String url) {

        requestAd(null, url);
    }

    /**
     * Sends currentAd, adConfig and redirectUrl as they are now, so this only makes sense after a
     * load; the receiver is registered before the activity starts so that its first events are not
     * missed.
     */
    public void startPlayback(final Activity activity) {
        this.activity = activity;
            stopPlaybackSession();
            playbackSession =
                    new PlayerBroadcastReceiver(this.broadcastId, this.playbackListener);
            playbackSession.register(activity);
            Intent i = new Intent(activity, VAMPPlayerActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", new AdMediaInfo(currentAd, adConfig, redirectUrl));
            i.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", this.broadcastId);
            i.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier2", this.secondaryBroadcastId);

            // FLAG_ACTIVITY_NO_USER_ACTION stops the launching activity from getting
            // onUserLeaveHint for this switch.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(i);
    }

    public void closePlayback() {
        // Goes to secondaryBroadcastId, the command channel, using the most recent activity.
        PlayerBroadcastReceiver.sendAction(activity, secondaryBroadcastId, "jp.obnotia.vamp.player.action.close");
    }

    /**
     * Does nothing when no session is active; dispose, startPlayback and onClose all call it.
     */
    private void stopPlaybackSession() {
        if (playbackSession != null) {
            playbackSession.unregister();
            playbackSession = null;
        }
    }

    /**
     * True only when the fallback media is cached and, on API 21 and above, every track with
     * positive dimensions has a decoder. On success the video URL is set to the cache path.
     */
    final boolean checkVideoCompatible(VideoAd ad) {
        String mediaPath = ad.getFallbackUrl();
        // When not cached, the video URL is left untouched.
        if (!PlayerUtils.isCached(mediaPath, ad.getCacheNamespace())) {
            return false;
        }
        // Swaps the remote URL for the local cache path, which the extractor reads below and which
        // becomes the video URL on success.
        mediaPath = PlayerUtils.getCachePath(mediaPath, ad.getCacheNamespace());
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ad.setVideoUrl(mediaPath);
            return true;
        }

        MediaExtractor extractor = new MediaExtractor();
        // Treated as playable unless the file can't be read or a track is found that no codec can
        // decode
        boolean compatible = true;
        try {
            extractor.setDataSource(mediaPath);
            int size = extractor.getTrackCount();
            for (int i = 0; i < size; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // A missing key throws and the exception is ignored, so the values read so far
                // stay; an audio track has no height, so both sides stay 0 and the track is
                // skipped below.
                String mime = "";
                int width = 0;
                int height = 0;
                try {
                    mime = format.getString(MediaFormat.KEY_MIME);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                } catch (Exception exp) {
                }

                if (height > 0 && width > 0) {
                    // Example: a 1920x1080 track passes only if some decoder listing its MIME type
                    // accepts 1920x1080; the first track that fails ends the loop.
                    compatible = isCodecSupported(mime, height, width);
                    if (!compatible) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            compatible = false;
        } finally {
            // Released on every path. A file the extractor can't read is not playable.
            extractor.release();
        }

        if (compatible) {
            ad.setVideoUrl(mediaPath);
        }
        return compatible;
    }


    /**
     * Scans all codecs for one that lists type (ignoring case) and whose video capabilities accept
     * the size; false when none does.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isCodecSupported(String type, int height, int width) {

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecs = codecList.getCodecInfos();
        for (int i = 0; i < codecs.length; i++) {
            MediaCodecInfo codec = codecs[i];
            String[] mime = codec.getSupportedTypes();
            for (String m : mime) {
                if (m.equalsIgnoreCase(type)) {
                    MediaCodecInfo.CodecCapabilities capabilities =
                            codec.getCapabilitiesForType(m);

                    if (capabilities != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if (videoCapabilities != null) {
                            // With both sides positive, isSizeSupported decides; otherwise a side
                            // that is not positive is ignored and the other must be in the
                            // supported range, so width 0 with height 720 passes if
                            // getSupportedHeights contains 720.
                            if (width > 0 && height > 0) {
                                if (videoCapabilities.isSizeSupported(width, height)) {
                                    return true;
                                }
                            } else if (
                                    (width <= 0 || videoCapabilities.getSupportedWidths().contains(width)) &&
                                            (height <= 0 || videoCapabilities.getSupportedHeights().contains(height))) {
                                return true;
                            }
                        }


                    }

                }
            }
        }

        // Also reached when type is "", which no codec's type list matches.
        return false;
    }


    /**
     * If the end card is cached, stores its cache path as the image path and returns true. It
     * returns false for a null or empty URL, or when nothing is cached.
     */
    final boolean loadCachedEndCard(VideoAd ad) {
        AdCreative creative = ad.getCreative();
        final String url = (creative != null) ? creative.getResolvedUrl() : null;
        // Called on the handler thread before any end card download; a false result here is what
        // starts that download in onAdLoaded.
        if (url != null) {
            if (url.length() > 0 && PlayerUtils.isCached(url, ad.getCacheNamespace())) {
                ad.setImagePath(PlayerUtils.getCachePath(url, ad.getCacheNamespace()));
                return true;
            }
        }

        return false;
    }
}
