/*
 * Hosts ad playback by stacking three children in a black frame: a VideoPlayerView, an ImageView
 * for the end-card picture above it, and the given PlayerControls overlay on top. It listens to
 * both the video player and the controls and forwards their events to one PlayerListener through
 * the notify methods. hideLayers puts the views in the playback state and showImage switches them
 * to the end card, decoding the image file at most once. release tears the children down and drops
 * the listener.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.ad.PlayerUtils;
import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;

public class PlayerView extends FrameLayout implements VideoPlayerView.VideoPlayerListener, PlayerControls.ControlsListener {

    /**
     * File path of the end-card image; empty or null means no image is shown.
     */
    private String imagePath;

    /**
     * Set once the image decodes, so later showImage calls skip decoding again.
     */
    private boolean imageLoaded;

    private VideoPlayerView videoPlayer;

    private ImageView imageView;

    PlayerListener listener;

    private PlayerControls controls;

    /**
     * Mutes the player, shows the sound-off icon in place of the sound-on icon, then tells the
     * listener.
     */
    public void mute() {
        videoPlayer.mute();

        if (controls != null) {
            if (controls.soundOnIcon != null) {
                controls.soundOnIcon.setVisibility(View.INVISIBLE);
            }
            if (controls.soundOffIcon != null) {
                controls.soundOffIcon.setVisibility(View.VISIBLE);
            }
        }

        if (listener != null) {
            listener.onMuted();
        }
    }

    /**
     * Mirror of mute: sound back on, sound-on icon shown, listener told.
     */
    public void unmute() {
        videoPlayer.unmute();

        if (controls != null) {
            if (controls.soundOnIcon != null) {
                controls.soundOnIcon.setVisibility(View.VISIBLE);
            }
            if (controls.soundOffIcon != null) {
                controls.soundOffIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (listener != null) {
            listener.onUnmuted();
        }
    }

    public interface PlayerListener {

        void onPrepared();

        void onProgress(int current, int total);

        void onError(VAMPPlayerError errorType);

        void onCtlClickEvent(String clickKey);

        void onCtlClickCancel();

        void onCtlClickOptOutLink();

        void onBuffering(int percentage);

        void onCompleted(int duration);

        void onPaused(int currentPos, int totalDuration);

        void onPlayUpdate();

        void onMuted();

        void onUnmuted();
    }

    /**
     * A null controls object is rejected before any child is built. Children are added video
     * first, image second and controls last, so the controls draw on top and the image covers the
     * video when shown.
     */
    public PlayerView(@NonNull Context context, String imagePath, String videoUrl, String clickableText, PlayerControls controls) {
        super(context);

        if (controls == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.imagePath = imagePath;
        imageLoaded = false;

        setBackgroundColor(Color.BLACK);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setMotionEventSplittingEnabled(false);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        videoPlayer = new VideoPlayerView(context);
        videoPlayer.setListener(this);
        videoPlayer.setVideoUrl(videoUrl);

        addView(videoPlayer, lp);

        imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setVisibility(View.INVISIBLE);

        addView(imageView, lp);

        this.controls = controls;
        this.controls.setListener(this);
        // Opt-out taps on the info mark and cancel taps on the countdown are routed back through
        // adapters holding this view.
        this.controls.infoMarkView.setOptOutListener(new OptOutAdapter(this));

        this.controls.countDownView.setListener(new CancelAdapter(this));

        addView(this.controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Clickable text is only passed on when non-empty, leaving the controls without one
        // otherwise.
        if (!ProgressParser.isNullOrEmpty(clickableText)) {
            this.controls.setClickableText(clickableText);
        }

    }


    /**
     * Releases the video player and controls, recycles the decoded bitmap before clearing the
     * image view, then drops the listener and detaches this view from its parent.
     */
    public void release() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        if (controls != null) {
            controls.release();
            controls = null;
        }

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            imageView.setImageDrawable(null);
            imageView = null;
        }

        listener = null;
        PlayerUtils.removeFromParent(this);
    }

    public void notifyBuffering(int percentage) {
        if (listener != null) {
            listener.onBuffering(percentage);
        }
    }

    public void notifyProgress(int currentPosition, int totalDuration) {
        if (listener != null) {
            listener.onProgress(currentPosition, totalDuration);
        }
    }

    public void notifyCtlClick(String clickKey) {
        if (listener != null) {
            listener.onCtlClickEvent(clickKey);
        }
    }

    /**
     * Builds a ".jpg" cache file name from the URL and info key, stores the current video frame
     * there only when it is not already cached, logs a failed write at debug level, and points the
     * player at the cached frame either way.
     */
    public void cacheImage(String url, String infoKey) {
        String filename = PlayerUtils.getCachePath(url, infoKey) + ".jpg";
        if (!PlayerUtils.isCached(filename, infoKey)) {
            boolean success = PlayerUtils.putBitmap(filename, infoKey, videoPlayer.captureFrame());
            if (!success) {
                CommonUtils.logDebug(VAMPPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }

        videoPlayer.setFramePath(PlayerUtils.getCachePath(filename, infoKey));
    }

    public void notifyError(VAMPPlayerError errorType) {
        if (listener != null) {
            listener.onError(errorType);
        }
    }

    public void onVideoStopped() {
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Switches to the end card: controls first, then the player is made visible and rewound to 0.
     * A missing image file clears the bitmap and leaves imageLoaded false, so a later call tries
     * again.
     */
    public void showImage(boolean isEnable) {
        if (controls != null) {
            controls.showEndCard(isEnable);
        }

        if (videoPlayer != null) {
            videoPlayer.setPlayerVisibility(View.VISIBLE);
            videoPlayer.seekTo(0);
        }

        if (imageView != null) {
            if (!imageLoaded && imagePath != null && imagePath.length() > 0) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
                    imageLoaded = true;
                } else {
                    imageView.setImageBitmap(null);
                }

            }

            // The image view is shown only after a successful decode; otherwise the video player
            // stays exposed underneath.
            imageView.setVisibility((imageLoaded) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public VideoPlayerView getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * Playback always resumes after the seek.
     */
    public void seek(int position) {
        videoPlayer.seekTo(position);
        videoPlayer.start();
    }

    /**
     * Returns the controls to the playback layout and hides the end-card image.
     */
    public void hideLayers() {
        if (controls != null) {
            controls.showVideo();
        }

        if (videoPlayer != null) {
            videoPlayer.setPlayerVisibility(View.INVISIBLE);
        }

        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setVolume(int value) {
        videoPlayer.setVolume(value);
    }

    /**
     * The number is shown as plain text, so 5 becomes "5".
     */
    public void setRemainingTime(int remainingSeconds) {
        if (controls != null) {
            controls.countDownView.setText("" + remainingSeconds);
        }
    }

    public boolean isPlaying() {
        return videoPlayer.isPlaying();
    }

    /**
     * The total duration is read from the player at the moment of completion.
     */
    public void notifyCompleted() {
        if (listener != null) {
            listener.onCompleted(videoPlayer.getDuration());
        }
    }

    public void notifyPlayUpdate() {
        if (listener != null) {
            listener.onPlayUpdate();
        }
    }

    /**
     * Each preparation starts unmuted at position 0 before the listener hears of it; the unmute
     * call also fires onUnmuted first.
     */
    public void notifyPrepared() {
        unmute();
        videoPlayer.seekTo(0);

        if (listener != null) {
            listener.onPrepared();
        }
    }

    /**
     * Does nothing when the player is not playing, so onPaused is reported only for a real pause,
     * with the position and duration read after pausing.
     */
    public void notifyPaused() {
        if (!videoPlayer.isPlaying()) {
            return;
        }

        videoPlayer.pause();
        if (listener != null) {
            listener.onPaused(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
        }
    }

}
