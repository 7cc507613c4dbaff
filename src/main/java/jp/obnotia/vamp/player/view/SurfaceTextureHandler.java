/*
 * Feeds TextureView surface events into a VideoPlayerView by writing its package-visible fields
 * directly. A new texture is attached to an existing media player or starts playback, a destroyed
 * texture is cleared, a size change may re-seek, and the first frame update notifies the owning
 * PlayerView once.
 */
package jp.obnotia.vamp.player.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class SurfaceTextureHandler implements TextureView.SurfaceTextureListener {

    final VideoPlayerView player;

    SurfaceTextureHandler(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        player.surfaceTexture = surface;

        // With a media player present the texture is wrapped in a new Surface for it; otherwise
        // playback is started from scratch.
        if (player.mediaPlayer != null && player.surfaceTexture != null) {
            player.mediaPlayer.setSurface(new Surface(player.surfaceTexture));

        } else {
            player.startPlayback();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        player.surfaceTexture = null;
        player.onSurfaceDestroyed(true);
        // Returning false means the texture is not released by the TextureView here, per the
        // SurfaceTextureListener contract.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Re-seeks to the saved position only while playing, when the new size equals the video's
        // own size and a non-zero position was saved.
        if (player.mediaPlayer != null && player.state == VideoPlayerView.State.PLAYING && player.videoWidth == width && player.videoHeight == height && player.savedPosition != 0) {
            player.seekTo(player.savedPosition);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // firstFrameShown makes this block run once; a pending stop is reported only if the
        // display state was PLAYING, and the cast requires the owner view to be a PlayerView.
        if (!player.firstFrameShown) {
            player.firstFrameShown = true;
            if (player.stopPending) {
                if (player.displayState == VideoPlayerView.State.PLAYING && player.view != null) {
                    ((PlayerView) player.view).onVideoStopped();
                }

                player.stopPending = false;
            }

            if (player.view != null) {
                ((PlayerView) player.view).notifyPlayUpdate();
            }
        }
    }

}
