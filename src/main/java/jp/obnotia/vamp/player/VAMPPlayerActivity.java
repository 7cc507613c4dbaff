/*
 * Runs a full-screen video ad in its own activity. onCreate builds the player and end-card views
 * from an ad configuration, taken from saved state or the launching intent. The player view then
 * calls back into this activity on progress, pause, mute, completion, buffering and control
 * clicks, and each callback reports tracking through the media object, broadcast beacons and an
 * optional viewability event tracker. Outgoing broadcasts use broadcastId, while incoming events
 * arrive on a receiver registered with secondaryBroadcastId. Position, end-card state and dialog
 * flags are kept in fields and in the instance-state bundle. finishPlayer and onDestroy both lead
 * into release, and closeNotified keeps the close broadcast from being sent twice.
 */
package jp.obnotia.vamp.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.common.util.CollectionUtils;
import com.iab.omid.library.supershipjp1.adsession.AdSession;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.ad.EventTracker;
import jp.obnotia.vamp.ad.OverlayElement;
import jp.obnotia.vamp.ad.TrackingEvent;
import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.ad.AdMediaInfo;
import jp.obnotia.vamp.player.ad.Options;
import jp.obnotia.vamp.player.ad.PlayerBroadcastReceiver;
import jp.obnotia.vamp.player.ad.PlayerUtils;
import jp.obnotia.vamp.player.model.AdProgressState;
import jp.obnotia.vamp.player.model.VideoAd;
import jp.obnotia.vamp.player.view.EndCardView;
import jp.obnotia.vamp.player.view.VideoPlayerView;
import jp.obnotia.vamp.player.view.PlayerView;

public class VAMPPlayerActivity extends Activity implements PlayerView.PlayerListener {

    /**
     * The extra keys below double as bundle keys: onCreate and onRestoreInstanceState read the
     * same names that onSaveInstanceState writes, so renaming one breaks restoration of that
     * value.
     */
    static final String CANCELABLE_EXTRA = "jp.obnotia.vamp.player.PlayerCancelableKey";

    static final String AD_CONFIGURATION_EXTRA = "jp.obnotia.vamp.player.AdConfigurationKey";

    static final String BROADCAST_ID_EXTRA = "jp.obnotia.vamp.player.AdBroadcastIdentifier";

    static final String SECONDARY_BROADCAST_ID_EXTRA = "jp.obnotia.vamp.player.AdBroadcastIdentifier2";

    private static final String END_CREDITS_EXTRA = "jp.obnotia.vamp.player.EndCredits";

    private static final String CANCEL_DIALOG_EXTRA = "jp.obnotia.vamp.player.CancelDialogKey";

    private static final String LANDING_PAGE_FINISH_EXTRA = "jp.obnotia.vamp.player.LpFinishKey";

    private static final String AUTO_INSTALL_EXTRA = "jp.obnotia.vamp.player.AutoInstallKey";

    private static final String STATE_CLOSE_NOTIFICATION = "jp.obnotia.vamp.player.CloseNotificationKey";

    private AdMediaInfo adConfiguration;

    /**
     * Identifier given to every outgoing PlayerBroadcastReceiver call (sendAction, sendClose,
     * sendFailure, sendBeacon); it is -1 when the launching intent lacks it.
     */
    private long broadcastId;

    /**
     * Identifier the incoming PlayerBroadcastReceiver is built with in onCreate, so events sent on
     * it reach adEventListener; it defaults to -1 like broadcastId.
     */
    private long secondaryBroadcastId;

    /**
     * True once removeSoundButtonObstruction enters the end state. From then on resumePlayback
     * does not restart the video, the clickable area counts as a click-through, and onPaused
     * stores the full duration as the position.
     */
    private boolean endCreditsShown;

    private PlayerView videoPlayer;

    /**
     * Kept apart from cancelDialog so it survives recreation: after a restore the flag can be true
     * with no dialog object, and onPlayUpdate then rebuilds the dialog. While it is true,
     * resumePlayback seeks but sends no resume or play event.
     */
    private boolean cancelDialogShown;

    private AlertDialog cancelDialog;

    private EndCardView endCardView;

    private boolean playerCancelable;

    /**
     * Guards the show_endcard event so trackClickThrough runs only once; it is saved across
     * recreation.
     */
    private boolean lpFinished;

    private VideoAd adMedia;

    private FrameLayout rootLayout;

    private PlayerBroadcastReceiver adEvents;

    private BroadcastReceiver screenReceiver;

    private Options adSettings;

    private String redirectUrl;

    /**
     * Result of the last requestAudioFocus call. It starts as AUDIOFOCUS_REQUEST_FAILED, so
     * onPause abandons nothing before the first onResume.
     */
    private int audioFocusState;

    /**
     * Created only when the ad has viewability trackers; all tracking goes through dispatchEvent,
     * which skips it while it is null.
     */
    private EventTracker eventTracker;

    private boolean autoInstall;

    /**
     * Package-visible so the screen receiver built in onCreate can read them. resumed is true
     * between a successful resume broadcast in onResume and onPause; screenOff is true between a
     * screen-off event and the next user-present event. Playback restarts on unlock only when both
     * hold.
     */
    boolean resumed;

    boolean screenOff;

    /**
     * Set after the first sendClose so that finishPlayer and onDestroy, which may both run, send
     * the close broadcast only once; it is saved with the instance state.
     */
    private boolean closeNotified = false;

    /**
     * Saved state wins over the launching intent, and a fresh start takes the cancelable flag from
     * the global configuration and resets every progress flag. Each failure (no configuration,
     * disk cache setup failing, view construction throwing IllegalArgumentException) records a
     * report and ends through finishWithError, which broadcasts the failure and then the close.
     * The end card is built before the video view because it is passed into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Window features must be requested before setContentView, which runs near the end of this
        // method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.hideSystemUi();

        if (null != savedInstanceState) {
            this.adConfiguration = (AdMediaInfo) savedInstanceState
                    .getSerializable(AD_CONFIGURATION_EXTRA);
            this.broadcastId = savedInstanceState.getLong(BROADCAST_ID_EXTRA);
            this.secondaryBroadcastId = savedInstanceState.getLong(SECONDARY_BROADCAST_ID_EXTRA);
            this.endCreditsShown = savedInstanceState.getBoolean(END_CREDITS_EXTRA);
            this.cancelDialogShown = savedInstanceState.getBoolean(CANCEL_DIALOG_EXTRA);
            this.lpFinished = savedInstanceState.getBoolean(LANDING_PAGE_FINISH_EXTRA);
            this.autoInstall = savedInstanceState.getBoolean(AUTO_INSTALL_EXTRA);
            this.playerCancelable = savedInstanceState.getBoolean(CANCELABLE_EXTRA);
            this.closeNotified = savedInstanceState.getBoolean(STATE_CLOSE_NOTIFICATION);
        } else {
            Intent startIntent = this.getIntent();
            if (null != startIntent) {
                this.adConfiguration = (AdMediaInfo) startIntent
                        .getSerializableExtra(AD_CONFIGURATION_EXTRA);
                // -1 is the fallback when an identifier extra is missing.
                this.broadcastId = startIntent.getLongExtra(BROADCAST_ID_EXTRA, -1);
                this.secondaryBroadcastId = startIntent.getLongExtra(SECONDARY_BROADCAST_ID_EXTRA, -1);
            }
            this.endCreditsShown = false;
            this.cancelDialogShown = false;
            this.lpFinished = false;
            this.autoInstall = false;
            this.closeNotified = false;

            this.playerCancelable = VAMPConfiguration.getInstance().isPlayerCancelable();
        }

        // Reset on every creation; onResume overwrites it with the real request result.
        this.audioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        if (null == this.adConfiguration) {
            VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(),
                    VAMPPlayerError.UNSPECIFIED, "mAdConfiguration == null"));
            this.finishWithError(VAMPPlayerError.UNSPECIFIED);

            return;
        }

        this.adMedia = this.adConfiguration.getMetadata();
        this.adSettings = this.adConfiguration.getSource();
        this.adSettings.setEnabled(true);

        this.redirectUrl = this.adConfiguration.getLabel();

        this.releaseReceiverAndEvents();

        // If the activity was resumed while the screen was off, onResume skipped resumePlayback,
        // so playback is started here on unlock instead. Every user-present event clears
        // screenOff.
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    if (screenOff && resumed) {
                        resumePlayback();
                    }
                    screenOff = false;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOff = true;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        // Events addressed to secondaryBroadcastId reach adEventListener, which closes the player
        // on a close or failure event.
        this.adEvents = new PlayerBroadcastReceiver(this.secondaryBroadcastId, this.adEventListener);
        this.adEvents.register(this);

        // On this early exit the receivers registered above are unregistered by release, reached
        // through finishWithError and finishPlayer.
        if (!PlayerUtils.initDiskCache(this)) {
            VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(),
                    VAMPPlayerError.CACHE_SERVICE_ERROR,
                    "initializeDiskCache returned false."));
            this.finishWithError(VAMPPlayerError.CACHE_SERVICE_ERROR);
            return;
        }

        // With motion splitting off, a touch stream goes to a single child; the black background
        // fills any area the video does not cover.
        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setMotionEventSplittingEnabled(false);
        this.rootLayout.setBackgroundColor(Color.BLACK);

        FrameLayout innerLayout = new FrameLayout(this);
        innerLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        innerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        FrameLayout.LayoutParams innerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        innerLayoutParams.gravity = Gravity.CENTER;
        this.rootLayout.addView(innerLayout, innerLayoutParams);

        this.endCardView = new EndCardView(this,
                this.playerCancelable);
        // The end card's padding depends on orientation; onConfigurationChanged reapplies it when
        // the orientation changes.
        this.endCardView.applyPadding(getResources().getConfiguration().orientation);

        try {
            VideoAd videoAd = this.adConfiguration.getMetadata();
            this.videoPlayer = new PlayerView(this,
                    videoAd.getImagePath(),
                    videoAd.getVideoUrl(),
                    videoAd.getClickableText(),
                    this.endCardView);
            // autoInstall is false on a fresh start, or the saved toggle state after recreation.
            this.endCardView.loadAd(this.redirectUrl, this.autoInstall, videoAd);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(),
                    VAMPPlayerError.UNSPECIFIED, e.getMessage()));
            this.finishWithError(VAMPPlayerError.UNSPECIFIED);
            return;
        }
        this.videoPlayer.setVolume(3);
        this.videoPlayer.setListener(this);
        innerLayout.addView(this.videoPlayer, innerLayoutParams);

        this.setContentView(this.rootLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Viewability tracking is set up only when the ad lists viewability trackers; otherwise
        // eventTracker stays null and dispatchEvent drops every tracking event.
        VideoAd videoAd = adConfiguration.getMetadata();
        if (videoAd != null
                && !CollectionUtils.isEmpty(videoAd.getViewabilityTrackers())
                && adConfiguration != null) {
            eventTracker = new EventTracker(this, adConfiguration);
            eventTracker.attachTo(innerLayout);

            // Overlays are registered as friendly obstructions so they are not counted as covering
            // the video. These are the countdown view when the player is cancelable or the close
            // button otherwise, plus the information-mark button and the sound button area.
            addObstruction(
                    playerCancelable ? OverlayElement.countDownView : OverlayElement.closeButton);
            addObstruction(OverlayElement.iMarkButton);
            addObstruction(OverlayElement.soundButtonArea);
        }
    }

    /**
     * Routes control names from the player view, and some cases call this method again to reuse
     * another path. Example: "install_button" after the end card with an option set goes to
     * "clickable_text", which tracks the click, opens the click-through and then closes through
     * "close_button". Before the end card, the install button only toggles its label and the
     * clickable area resumes playback.
     */
    @Override
    public void onCtlClickEvent(String event) {
        switch (event) {
            case "close_button":
                this.finishPlayer();
                break;
            case "clickable_area":
                if (!this.endCreditsShown) {
                    this.resumePlayback();
                    break;
                }
                // once the end card is shown the area acts like the clickable text
            case "clickable_text":
                this.fireClickEvent();
                this.adMedia.openClickThrough(this);
                this.onCtlClickEvent("close_button");
                break;
            case "install_button":
                if (!this.endCreditsShown) {
                    if (null != this.endCardView) {
                        this.endCardView.toggleButtonText();
                    }
                } else {
                    if (this.adMedia.getOption() != null) {
                        this.onCtlClickEvent("clickable_text");
                        break;
                    }
                    // Without an option, the install button opens the redirect URL instead of the
                    // click-through, then tracks the click and closes like the clickable text.
                    this.adMedia.openRedirect(this, this.redirectUrl);

                    this.fireClickEvent();
                    this.onCtlClickEvent("close_button");
                }
                break;
            // The first show_endcard reports the click-through tracking. Because lpFinished is
            // saved, a recreated activity does not report it again.
            case "show_endcard":
                if (!this.lpFinished) {
                    this.lpFinished = true;
                    this.adMedia.trackClickThrough();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts the failure on broadcastId before finishing; finishPlayer then also sends the
     * close broadcast if it has not gone out yet.
     */
    @Override
    public void onError(VAMPPlayerError error) {
        PlayerBroadcastReceiver.sendFailure(this, this.broadcastId, error);
        this.finishPlayer();
    }

    /**
     * Asks the player view to pause, and drops the keep-screen-on flag so the screen may turn off
     * while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.resumed = false;
        this.pausePlayback();

        // The stored value is the result of requestAudioFocus, so focus is given up only when it
        // was granted.
        if (this.audioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            ((AudioManager) this.getSystemService(AUDIO_SERVICE))
                    .abandonAudioFocus(audioFocusListener);
        }

        this.clearKeepScreenOn();
    }

    /**
     * Seeks to the position stored in the media object, tells the tracker whether the player is
     * cancelable, and dispatches the impression tracking event.
     */
    @Override
    public void onPrepared() {
        this.videoPlayer.seek((int) this.adMedia.getPosition());
        if (this.eventTracker != null) {
            this.eventTracker.setCancelable(this.playerCancelable);
        }
        this.dispatchEvent(TrackingEvent.impression, null);
    }

    /**
     * Audio focus is requested before super.onResume, and the result is kept for onPause. Playback
     * resumes only if the resume action broadcast succeeds and the screen is not off; with the
     * screen off, the screen receiver resumes it on unlock. A failed broadcast only logs and
     * leaves resumed false.
     */
    @Override
    protected void onResume() {
        this.hideSystemUi();

        this.audioFocusState = ((AudioManager) this.getSystemService(AUDIO_SERVICE))
                .requestAudioFocus(this.audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

        super.onResume();

        if (!PlayerBroadcastReceiver
                .sendAction(this, this.broadcastId,
                        "jp.obnotia.vamp.player.action.resume")) {
            CommonUtils.logDebug(VAMPPlayerError.UNSPECIFIED.toString());
        } else {
            this.resumed = true;
            if( !screenOff){
                this.resumePlayback();
            }
        }

    }

    /**
     * Does nothing when there is no tracker, no ad session, or no view for the element in the end
     * card; an IllegalArgumentException from the session is printed and ignored.
     */
    private void addObstruction(OverlayElement element){
        if (eventTracker != null && this.endCardView != null && this.endCardView.hasView(element)) {
            View view = this.endCardView.getView(element);
            AdSession adSession = eventTracker.adSession;
            if (adSession != null) {
                try {
                    adSession.addFriendlyObstruction(view);
                    DebugLog.debug("addFriendlyObstruction Called.");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The close broadcast carries whether the ad was clicked, so it must be sent before release
     * clears adMedia; after adMedia is cleared the flag would always be false.
     */
    private void finishPlayer() {
        if (!closeNotified) {
            PlayerBroadcastReceiver
                    .sendClose(this, this.broadcastId, this.adMedia != null && this.adMedia.isClicked());
            closeNotified = true;
        }

        this.dispatchEvent(TrackingEvent.finish, null);

        this.release();
        this.finish();
    }

    /**
     * All tracking goes through here, so when there is no tracker (the ad has no viewability
     * trackers) events are dropped without error.
     */
    private void dispatchEvent(TrackingEvent event, VideoPlayerView position) {
        if (eventTracker == null) {
            return;
        }
        eventTracker.track(event, position);
    }

    /**
     * Used for failures in onCreate; the failure broadcast goes out before the close broadcast
     * that finishPlayer sends.
     */
    private void finishWithError(VAMPPlayerError playerError) {
        PlayerBroadcastReceiver.sendFailure(this, this.broadcastId, playerError);
        this.finishPlayer();
    }

    /**
     * Each step checks its field for null and then clears it, so a second call from onDestroy
     * after finishPlayer finds nothing left to release. A video that is still playing gets
     * notifyPaused before it is released.
     */
    private void release() {
        if (null != this.videoPlayer) {
            if (this.videoPlayer.isPlaying()) {
                this.videoPlayer.notifyPaused();
            }
            this.videoPlayer.release();
            this.videoPlayer = null;
        }

        this.releaseReceiverAndEvents();

        if (null != this.cancelDialog) {
            this.cancelDialog.dismiss();
            this.cancelDialog = null;
        }

        this.adMedia = null;
        this.adSettings = null;
        this.redirectUrl = null;
        this.adConfiguration = null;

        if (null != this.rootLayout) {
            PlayerUtils.removeFromParent(this.rootLayout);
            this.rootLayout = null;
        }
    }

    /**
     * Flags by API level: 19 and up get sticky immersive mode with the navigation and status bars
     * hidden, 16 to 18 hide both bars, and older versions hide only the navigation bar. Called
     * from onCreate, from onResume and, on 19 and up, when the cancel dialog is dismissed.
     */
    private void hideSystemUi() {
        View decorView = this.getWindow().getDecorView();

        @SuppressWarnings("deprecation")
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(flags);
    }

    /**
     * In the end state it only reapplies that state and returns, and a video that is already
     * playing is left alone. Otherwise it keeps the screen on and seeks to the stored position.
     * Unless the cancel dialog is up, it then reports the restart: a position above 0 counts as a
     * resume, and position 0 sends the play action broadcast. For the ad system tested here, the
     * resume goes out as a beacon instead of the media object's resume and the tracker event.
     */
    final void resumePlayback() {
        if (adMedia == null || this.videoPlayer == null) {
            return;
        }

        if (this.endCreditsShown) {
            this.removeSoundButtonObstruction();
            return;
        } else if (this.videoPlayer.isPlaying()) {
            return;
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.endCreditsShown = false;

        this.videoPlayer.hideLayers();
        this.videoPlayer.seek((int) this.adMedia.getPosition());
        if (!this.cancelDialogShown) {
            if (this.adMedia.getPosition() > 0) {
                if (this.adMedia.getAdSystem() != null
                        && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                    PlayerBroadcastReceiver
                            .sendBeacon(this, this.broadcastId, "resume",
                                    new HashMap<String, String>());
                } else {
                    this.adMedia.fireResume();
                    this.dispatchEvent(TrackingEvent.resume, null);
                }
            } else {
                PlayerBroadcastReceiver
                        .sendAction(this, this.broadcastId,
                                "jp.obnotia.vamp.player.action.play");
            }
        }
    }

    /**
     * Puts the activity into its end state. The screen may sleep, endCreditsShown becomes true,
     * and the player shows its image unless the ad has an option. The sound button area is also
     * removed from the friendly obstructions, and an IllegalArgumentException from that call is
     * printed and ignored.
     */
    private void removeSoundButtonObstruction() {
        this.clearKeepScreenOn();
        this.endCreditsShown = true;
        boolean showImage = true;

        if (this.adMedia != null && this.adMedia.getOption() != null) {
            showImage = false;
        }
        this.videoPlayer.showImage(showImage);

        OverlayElement element = OverlayElement.soundButtonArea;
        if (this.eventTracker != null
                && this.endCardView != null
                && this.endCardView.hasView(element)) {
            View view = this.endCardView.getView(element);
            AdSession adSession = this.eventTracker.adSession;
            if (adSession != null) {
                try {
                    adSession.removeFriendlyObstruction(view);
                    DebugLog.debug("removeFriendlyObstruction Called.");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing after release, when adMedia or the player is null.
     */
    private void pausePlayback() {
        if (adMedia != null && this.videoPlayer != null) {
            this.videoPlayer.notifyPaused();
        }
    }

    /**
     * A null or empty click-through URL tracks nothing. A URL starting with "http" tracks a click,
     * and any other form tracks an accepted invitation.
     */
    private void fireClickEvent() {
        if (null != this.adMedia.getClickThroughUrl()
                && this.adMedia.getClickThroughUrl().length() > 0) {
            this.dispatchEvent(this.adMedia.getClickThroughUrl().startsWith("http")
                            ? TrackingEvent.userInteractionCLICK
                            : TrackingEvent.userclickInteractionINVITATIONACCEPTED,
                    null);
        }
    }

    /**
     * Builds the dialog only when the player is cancelable and no dialog exists. Close tracks a
     * skip, broadcasts the cancel action and finishes; continue and cancel resume playback. Every
     * exit clears cancelDialogShown and cancelDialog, which lets the dialog be shown again later.
     */
    private void showCancelDialog() {
        VAMPConfiguration config = VAMPConfiguration.getInstance();
        if (this.playerCancelable && null == this.cancelDialog) {
            this.clearKeepScreenOn();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(config.getPlayerAlertTitleText())
                    .setMessage(config.getPlayerAlertBodyText())
                    .setPositiveButton(config.getPlayerAlertCloseButtonText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelDialogShown = false;
                                    cancelDialog = null;
                                    dispatchEvent(TrackingEvent.skipped, null);
                                    PlayerBroadcastReceiver.sendAction(
                                            VAMPPlayerActivity.this,
                                            broadcastId,
                                            "jp.obnotia.vamp.player.action.cancel"
                                    );
                                    finishPlayer();
                                }
                            })
                    .setNegativeButton(config.getPlayerAlertContinueButtonText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelDialogShown = false;
                                    cancelDialog = null;
                                    resumePlayback();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDialogShown = false;
                            cancelDialog = null;
                            resumePlayback();
                        }
                    });

            // Builder dismiss listeners need API 17; this one re-hides the system bars on 19 and
            // up, the levels where hideSystemUi uses sticky immersive mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideSystemUi();
                    }
                });
            }

            this.cancelDialog = builder.create();
            // The flag is set before show, so onPlayUpdate and onBackPressed already treat the
            // dialog as open.
            this.cancelDialogShown = true;
            this.cancelDialog.show();
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called at the start of onCreate and from release. The fields are nulled after unregistering,
     * so the same receiver is not unregistered twice.
     */
    private void releaseReceiverAndEvents() {
        if (null != this.screenReceiver) {
            unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }

        if (null != this.adEvents) {
            this.adEvents.unregister();
            this.adEvents = null;
        }
    }

    /**
     * Only close and failure events act, and both finish the player; a failure is first broadcast
     * on broadcastId. Play, complete and beacon events are ignored.
     */
    private PlayerBroadcastReceiver.PlayerEventListener adEventListener = new PlayerBroadcastReceiver.PlayerEventListener() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onClose(boolean isCancel, boolean isClicked) {
            VAMPPlayerActivity.this.finishPlayer();
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onFail(VAMPPlayerError error) {
            PlayerBroadcastReceiver.sendFailure(VAMPPlayerActivity.this, broadcastId, error);
            VAMPPlayerActivity.this.finishPlayer();
        }

        @Override
        public void onSendBeacon(String event, Map<String, String> params) {
        }
    };

    /**
     * Focus changes are ignored; the same listener object is passed to requestAudioFocus in
     * onResume and to abandonAudioFocus in onPause.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * When the ad is complete, back goes back in the end card's web view if it has history, or closes
     * the player otherwise. Before completion, back only opens the cancel dialog, and only when
     * the player is cancelable; in every other case it is ignored. Any exception, such as adMedia
     * already cleared, closes the player.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBackPressed() {
        try {
            if (this.adMedia.getState() == AdProgressState.COMPLETE) {
                if (this.endCreditsShown && this.endCardView != null && this.endCardView.canWebGoBack()) {
                    this.endCardView.webGoBack();
                } else {
                    this.finishPlayer();
                }
            } else if (this.playerCancelable
                    && !this.cancelDialogShown) {
                this.pausePlayback();
                this.showCancelDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishPlayer();
        }
    }

    @Override
    public void onBuffering(int targetPercentage) {
        // bufferStart is sent while the percentage is at or above the target and below 100.
        // Otherwise bufferEnd is sent.
        // The played share of the video in percent; 0 while the duration is not known.
        int duration = this.videoPlayer.getVideoPlayer().getDuration();
        int percentage = duration > 0 ? this.videoPlayer.getVideoPlayer().getCurrentTime() * 100 / duration : 0;
        // Example: a duration of 30000 ms and a current time of 9990 ms give 33 (integer division
        // truncates 33.3). With a target of 25 that sends bufferStart; at 100, or below 25,
        // bufferEnd is sent.
        this.dispatchEvent(percentage >= targetPercentage && 100 > percentage ? TrackingEvent.bufferStart : TrackingEvent.bufferEnd, null);
    }

    /**
     * Completion events fire only the first time; a repeated call just caches the fallback image
     * again and stores the position. Cancelable players fire their impression here, because
     * onProgress fires it only for non-cancelable ones. The completed action is then broadcast and
     * the end state entered, and the position is set to the duration so a later seek lands at the
     * end.
     */
    @Override
    public void onCompleted(int duration) {
        videoPlayer.cacheImage(this.adMedia.getFallbackUrl(),this.adMedia.getCacheNamespace());
        if (!this.adMedia.isCompleted()) {
            if (playerCancelable) {
                if (this.adMedia.getAdSystem() != null
                        && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                    PlayerBroadcastReceiver
                            .sendBeacon(this, this.broadcastId,
                                    "impression",
                                    new HashMap<String, String>());
                    this.adMedia.setState(AdProgressState.IMPRESSION);
                } else {
                    this.adMedia.fireImpression();
                }
            }
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem()
                    .equals("VAMP-AR")) {
                PlayerBroadcastReceiver
                        .sendBeacon(this, this.broadcastId,
                                "complete", new HashMap<String, String>());
                this.adMedia.setState(AdProgressState.COMPLETE);
            } else {
                this.adMedia.fireComplete();
            }
            this.dispatchEvent(TrackingEvent.complete, null);
            PlayerBroadcastReceiver
                    .sendAction(this, this.broadcastId,
                            "jp.obnotia.vamp.player.action.completed");
            this.removeSoundButtonObstruction();
        }
        this.adMedia.setPosition(duration);
    }

    /**
     * Reapplies the orientation-dependent end-card padding when the activity receives a
     * configuration change itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.endCardView.applyPadding(newConfig.orientation);
    }

    /**
     * Same path as back before completion, without the cancelable check here; showCancelDialog
     * still does nothing for non-cancelable players.
     */
    @Override
    public void onCtlClickCancel() {
        this.pausePlayback();
        this.showCancelDialog();
    }

    /**
     * Opens the fixed opt-out page in whatever app handles ACTION_VIEW for it.
     */
    @Override
    public void onCtlClickOptOutLink() {
        Uri url = Uri.parse("https://adnetwork.example/optout/");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    /**
     * Covers exits that do not go through finishPlayer. The close broadcast is sent if it is still
     * pending, and everything is released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (!closeNotified) {
            PlayerBroadcastReceiver
                    .sendClose(this, this.broadcastId, this.adMedia != null && this.adMedia.isClicked());
            closeNotified = true;
        }
        this.release();

        super.onDestroy();
    }

    /**
     * Reported like the progress events: a beacon for the ad system tested here, the media
     * object's fire method otherwise, and the volume tracking event in both cases.
     */
    @Override
    public void onMuted() {
        if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
            PlayerBroadcastReceiver
                    .sendBeacon(this, this.broadcastId,
                            "mute",
                            new HashMap<String, String>());
        } else {
            this.adMedia.fireMute();
        }
        this.dispatchEvent(TrackingEvent.volumeChangeOff, null);
    }

    /**
     * Once the end state is shown the full duration is stored, so a later seek does not go back
     * into the video; otherwise the paused millisecond is stored.
     */
    @Override
    public void onPaused(int msec, int duration) {
        if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
            PlayerBroadcastReceiver
                    .sendBeacon(this, this.broadcastId,
                            "pause",
                            new HashMap<String, String>());
        } else {
            this.adMedia.firePause();
        }
        this.adMedia.setPosition(this.endCreditsShown ? duration : msec);
        this.dispatchEvent(TrackingEvent.pause, null);
    }

    /**
     * Handles a cancelDialogShown flag restored as true with no dialog object: the player is
     * paused and showCancelDialog builds a new dialog, because cancelDialog is null.
     */
    @Override
    public void onPlayUpdate() {
        if (this.cancelDialogShown) {
            this.videoPlayer.notifyPaused();
            this.showCancelDialog();
        }
    }

    /**
     * Each call stores the position, updates the countdown, advances at most one tracking
     * milestone and sends a progress update. Example: a duration of 20000 ms and msec of 5500 give
     * a progress of 0.275, which in START state reports the first quartile.
     */
    @Override
    public void onProgress(int msec, int duration) {
        // onPrepared and resumePlayback seek to the stored position.
        this.adMedia.setPosition(msec);
        AdProgressState state = this.adMedia.getState();
        VideoPlayerView videoView = null;
        if (duration > 0) {
            // Remaining seconds round down and never go below 0: 20000 and 5500 give 14. The
            // countdown updates while the state is at most MIDPOINT, or in any state when msec is
            // above 0.
            int remainSec = Math.max((duration - msec) / 1000, 0);
            if (state.compareTo(AdProgressState.MIDPOINT) <= 0 || msec > 0) {
                this.videoPlayer.setRemainingTime(remainSec);
            }
        }
        float progress = (float) msec / (float) duration;

        // Start is reported once more than 1000 ms have played while the ad is still before start.
        // Non-cancelable players fire their impression here, and cancelable ones fire it in
        // onCompleted.
        if (this.adMedia.isBeforeStart() && msec > 1000) {
            if (!this.playerCancelable) {
                if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                    PlayerBroadcastReceiver
                            .sendBeacon(this, this.broadcastId,
                                    "impression",
                                    new HashMap<String, String>());
                    this.adMedia.setState(AdProgressState.IMPRESSION);
                } else {
                    this.adMedia.fireImpression();
                }
            }
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                PlayerBroadcastReceiver
                        .sendBeacon(this, this.broadcastId, "start",
                                new HashMap<String, String>());
                this.adMedia.setState(AdProgressState.START);
            } else {
                this.adMedia.fireStart();
                videoView = this.videoPlayer.getVideoPlayer();
                this.dispatchEvent(TrackingEvent.start, videoView);
            }
        } else if (state == AdProgressState.START && progress > 0.25) {
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                PlayerBroadcastReceiver
                        .sendBeacon(this, this.broadcastId,
                                "firstQuartile",
                                new HashMap<String, String>());
                this.adMedia.setState(AdProgressState.FIRST_QUARTILE);
            } else {
                this.adMedia.fireFirstQuartile();
            }
            this.dispatchEvent(TrackingEvent.firstQuartile, videoView);
        } else if (state == AdProgressState.FIRST_QUARTILE && progress > 0.5) {
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                PlayerBroadcastReceiver
                        .sendBeacon(this, this.broadcastId,
                                "midpoint",
                                new HashMap<String, String>());
                this.adMedia.setState(AdProgressState.MIDPOINT);
            } else {
                this.adMedia.fireMidpoint();
            }
            this.dispatchEvent(TrackingEvent.midpoint, videoView);
        } else if (state == AdProgressState.MIDPOINT && progress > 0.75) {
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                PlayerBroadcastReceiver
                        .sendBeacon(this, this.broadcastId,
                                "thirdQuartile",
                                new HashMap<String, String>());
                this.adMedia.setState(AdProgressState.THIRD_QUARTILE);
            } else {
                this.adMedia.fireThirdQuartile();
            }
            this.dispatchEvent(TrackingEvent.thirdQuartile, videoView);
        }

        // Progress goes out on every call until the state is COMPLETE. currentPercentage is
        // progress times 100 rounded up as a double, so 0.275 gives "28.0"; the media object gets
        // the same value as the int 28.
        if (state != AdProgressState.COMPLETE) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("currentTime", String.valueOf(msec));
            double ceil = Math.ceil(progress * 100);
            extras.put("currentPercentage", String.valueOf(ceil));
            if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
                PlayerBroadcastReceiver.sendBeacon(this, this.broadcastId,
                        "progress", extras);
            } else {
                this.adMedia.updateProgress(msec, (int) ceil);
            }
        }
    }

    /**
     * Runs after onCreate and re-reads the same keys. Only adMedia, adSettings and redirectUrl are
     * derived again; views built in onCreate are not rebuilt, apart from setting the end card's
     * toggle from autoInstall.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.adConfiguration = (AdMediaInfo) savedInstanceState
                .getSerializable(AD_CONFIGURATION_EXTRA);
        this.broadcastId = savedInstanceState.getLong(BROADCAST_ID_EXTRA);
        this.secondaryBroadcastId = savedInstanceState.getLong(SECONDARY_BROADCAST_ID_EXTRA);
        this.endCreditsShown = savedInstanceState.getBoolean(END_CREDITS_EXTRA);
        this.cancelDialogShown = savedInstanceState.getBoolean(CANCEL_DIALOG_EXTRA);
        this.lpFinished = savedInstanceState.getBoolean(LANDING_PAGE_FINISH_EXTRA);
        this.autoInstall = savedInstanceState.getBoolean(AUTO_INSTALL_EXTRA);
        this.playerCancelable = savedInstanceState.getBoolean(CANCELABLE_EXTRA);
        this.closeNotified = savedInstanceState.getBoolean(STATE_CLOSE_NOTIFICATION);
        if (this.endCardView != null) {
            this.endCardView.setToggled(this.autoInstall);
        }

        if (null != this.adConfiguration) {
            this.adMedia = this.adConfiguration.getMetadata();
            this.adSettings = this.adConfiguration.getSource();
            this.redirectUrl = this.adConfiguration.getLabel();
        }
    }

    /**
     * autoInstall is refreshed from the end card's toggle just before it is written, because the
     * toggle changes in the view and not in this field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(AD_CONFIGURATION_EXTRA, this.adConfiguration);
        outState.putLong(BROADCAST_ID_EXTRA, this.broadcastId);
        outState.putLong(SECONDARY_BROADCAST_ID_EXTRA, this.secondaryBroadcastId);
        outState.putBoolean(END_CREDITS_EXTRA, this.endCreditsShown);
        outState.putBoolean(CANCEL_DIALOG_EXTRA, this.cancelDialogShown);
        outState.putBoolean(LANDING_PAGE_FINISH_EXTRA, this.lpFinished);
        outState.putBoolean(CANCELABLE_EXTRA, this.playerCancelable);
        outState.putBoolean(STATE_CLOSE_NOTIFICATION, this.closeNotified);

        if (this.endCardView != null) {
            this.autoInstall = this.endCardView.isToggled();
        }
        outState.putBoolean(AUTO_INSTALL_EXTRA, this.autoInstall);
    }

    /**
     * Mirrors onMuted, reporting an unmute and the volume-on tracking event.
     */
    @Override
    public void onUnmuted() {
        if (this.adMedia.getAdSystem() != null && this.adMedia.getAdSystem().equals("VAMP-AR")) {
            PlayerBroadcastReceiver
                    .sendBeacon(this, this.broadcastId,
                            "unmute",
                            new HashMap<String, String>());
        } else {
            this.adMedia.fireUnmute();
        }
        this.dispatchEvent(TrackingEvent.volumeChangeOn, null);
    }
}
