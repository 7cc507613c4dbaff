package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * The video surface: a TextureView playing one file with a MediaPlayer. The MediaPlayer is built
 * when the surface arrives or when playback is asked for, whichever comes first. Prepared,
 * progress (every PROGRESS_INTERVAL_MS while playing), buffering, completion and errors go to the
 * VideoPlayerListener.
 */
public class VideoPlayerView extends TextureView {

    /**
     * Receives the events of the video.
     */
    public interface VideoPlayerListener {
        void notifyPrepared();

        void notifyProgress(int currentPosition, int totalDuration);

        void notifyBuffering(int percentage);

        void notifyCompleted();

        void notifyError(VAMPPlayerError errorType);
    }

    enum State {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        ERROR,
    }

    private static final int PROGRESS_INTERVAL_MS = 200;

    /**
     * The state of the MediaPlayer.
     */
    State state = State.IDLE;

    /**
     * The state asked for by start and pause; the MediaPlayer catches up once prepared.
     */
    State displayState = State.IDLE;

    MediaPlayer mediaPlayer;

    SurfaceTexture surfaceTexture;

    int videoWidth;

    int videoHeight;

    /**
     * Last position asked for by seekTo or reached before a pause, in ms.
     */
    int savedPosition;

    boolean firstFrameShown;

    /**
     * A pause asked for before the first frame was drawn.
     */
    boolean stopPending;

    VideoPlayerListener view;

    private String videoUrl;

    private String framePath;

    private float volume = 1.0f;

    private boolean muted;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING && view != null) {
                view.notifyProgress(getCurrentPosition(), getDuration());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureHandler(this));
    }

    public void setListener(VideoPlayerListener listener) {
        this.view = listener;
    }

    /**
     * @param url Path or URL of the video to play
     */
    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    /**
     * @param path Path of the frame kept from the end of the video
     */
    public void setFramePath(String path) {
        this.framePath = path;
    }

    /**
     * Builds a MediaPlayer for the video and prepares it; the listener hears notifyPrepared.
     */
    void startPlayback() {
        if (videoUrl == null) {
            return;
        }
        releaseMediaPlayer();
        firstFrameShown = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyVolume();
                if (view != null) {
                    view.notifyPrepared();
                }
                if (displayState == State.PLAYING) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                displayState = State.COMPLETED;
                handler.removeCallbacks(progressUpdater);
                if (view != null) {
                    view.notifyProgress(getDuration(), getDuration());
                    view.notifyCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.debug("MediaPlayer error what=" + what + " extra=" + extra);
                state = State.ERROR;
                handler.removeCallbacks(progressUpdater);
                if (view != null) {
                    view.notifyError(VAMPPlayerError.UNSPECIFIED);
                }
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (view != null) {
                    view.notifyBuffering(percent);
                }
            }
        });
        try {
            mediaPlayer.setDataSource(videoUrl);
            if (surfaceTexture != null) {
                mediaPlayer.setSurface(new Surface(surfaceTexture));
            }
            state = State.PREPARING;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.debug(VAMPPlayerError.UNSPECIFIED.toString(), e);
            state = State.ERROR;
            // Posted, so the error arrives after start returns, as MediaPlayer's errors do.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.notifyError(VAMPPlayerError.UNSPECIFIED);
                    }
                }
            });
        }
    }

    private boolean isPrepared() {
        return mediaPlayer != null && (state == State.PREPARED || state == State.PLAYING
                || state == State.PAUSED || state == State.COMPLETED);
    }

    /**
     * Plays from the current position, building the MediaPlayer first when there is none.
     */
    public void start() {
        displayState = State.PLAYING;
        setVisibility(View.VISIBLE);
        if (mediaPlayer == null) {
            startPlayback();
        } else if (isPrepared() && state != State.PLAYING) {
            mediaPlayer.start();
            state = State.PLAYING;
            handler.post(progressUpdater);
        }
    }

    public void pause() {
        displayState = State.PAUSED;
        if (!firstFrameShown) {
            stopPending = true;
        }
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            state = State.PAUSED;
            savedPosition = mediaPlayer.getCurrentPosition();
            handler.removeCallbacks(progressUpdater);
        }
    }

    public void seekTo(int msec) {
        savedPosition = msec;
        if (isPrepared()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /**
     * @return Length of the video in ms, 0 before it is prepared
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * @return Position in ms; the saved position while there is no prepared MediaPlayer
     */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : savedPosition;
    }

    /**
     * @return Position in ms
     */
    public int getCurrentTime() {
        return getCurrentPosition();
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    /**
     * @param value Volume level: 1 or more plays at full volume, 0 or less is silent
     */
    public void setVolume(int value) {
        volume = Math.max(0, Math.min(1, value));
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float v = muted ? 0.0f : volume;
            mediaPlayer.setVolume(v, v);
        }
    }

    /**
     * @return The frame on the surface, or null when there is none
     */
    public Bitmap captureFrame() {
        return isAvailable() ? getBitmap() : null;
    }

    public void setPlayerVisibility(int visibility) {
        setVisibility(visibility);
    }

    /**
     * Keeps the position; with release the MediaPlayer is dropped and rebuilt when the surface
     * comes back.
     */
    void onSurfaceDestroyed(boolean release) {
        if (isPrepared()) {
            savedPosition = mediaPlayer.getCurrentPosition();
        }
        if (release) {
            releaseMediaPlayer();
        }
    }

    private void releaseMediaPlayer() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = State.IDLE;
    }

    public void release() {
        releaseMediaPlayer();
        displayState = State.IDLE;
        setSurfaceTextureListener(null);
        view = null;
        framePath = null;
    }
}
