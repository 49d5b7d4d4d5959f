/*
 * Wraps one MediaPlayer and mirrors its lifecycle in mCurrentState, which load and the MediaPlayer
 * callbacks move between READY, PLAYING, PAUSED, STOPPED and ERROR. The calls go in order: init
 * and setActivity, then setupSurfaceTexture on the GL thread, then load; play, pause and the
 * getters follow, and unload or deinit end it. Texture playback needs the SurfaceTexture before
 * load, because load wraps it in the player's Surface; afterwards the GL thread latches frames
 * with updateVideoData and reads the transform matrix. A fullscreen-only video never creates a
 * player and is played by handing its file to another activity.
 */
package ru.garreza.bayerconferenceprague2018.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Plays one AR video through a MediaPlayer onto the SurfaceTexture of a GL texture, or hands it to
 * the system's video player for fullscreen playback.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String LOGTAG = "Ar_VideoPlayerHelper";

    public enum MEDIA_STATE {
        NOT_READY, READY, PLAYING, PAUSED, STOPPED, ERROR
    }

    /**
     * ON_TEXTURE_FULLSCREEN plays on the texture and can also go fullscreen; FULLSCREEN only goes
     * fullscreen.
     */
    public enum MEDIA_TYPE {
        ON_TEXTURE_FULLSCREEN, FULLSCREEN
    }

    /**
     * Stays null for a fullscreen-only video and after unload, so getVideoWidth and getVideoHeight
     * need a texture video loaded.
     */
    private MediaPlayer mMediaPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    private Activity mParentActivity = null;
    private String mMovieName = null;
    /** Null until load and again after unload. */
    private MEDIA_TYPE mVideoType = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    /**
     * Set by load and read in onPrepared, which starts playback when it is true.
     */
    private boolean mShouldPlayImmediately = false;
    /**
     * -1 leaves the player where it stands; any other value is a position in milliseconds to seek
     * to before starting.
     */
    private int mSeekPosition = -1;

    /**
     * Resets only the state and type; an existing player and texture are kept.
     */
    public void init() {
        mCurrentState = MEDIA_STATE.NOT_READY;
        mVideoType = null;
    }

    /**
     * The player is released first because it draws onto the texture that is released next.
     */
    public void deinit() {
        unload();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    public void setActivity(Activity activity) {
        mParentActivity = activity;
    }

    /**
     * Must run on the GL thread that owns the texture. Returns false when no SurfaceTexture can be
     * made, so the video can only play fullscreen.
     */
    public boolean setupSurfaceTexture(int textureID) {
        // A repeated call, such as after a new GL context, releases the old texture before
        // wrapping the new ID.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        try {
            mSurfaceTexture = new SurfaceTexture(textureID);
        } catch (Surface.OutOfResourcesException e) {
            Log.e(LOGTAG, "setupSurfaceTexture " + e.getMessage());
            mSurfaceTexture = null;
            return false;
        }
        return true;
    }

    /**
     * On texture the player prepares asynchronously: the state is READY once prepared and, with
     * playImmediately, PLAYING from seekPosition (-1 keeps the start). A fullscreen-only video is
     * READY at once.
     */
    public void load(String filename, MEDIA_TYPE requestedType, boolean playImmediately, int seekPosition) {
        Log.d(LOGTAG, "load " + filename + " as " + requestedType);
        mMovieName = filename;
        mVideoType = requestedType;
        // No MediaPlayer is made; play(true, ...) later opens the file by its name alone.
        if (requestedType == MEDIA_TYPE.FULLSCREEN) {
            mCurrentState = MEDIA_STATE.READY;
            return;
        }
        mShouldPlayImmediately = playImmediately;
        mSeekPosition = seekPosition;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(filename);
            // Needs setupSurfaceTexture to have succeeded first, since the Surface wraps
            // mSurfaceTexture.
            mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
            // Returns at once; the state stays NOT_READY, so play does nothing until onPrepared
            // runs.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(LOGTAG, "load " + e.getMessage());
            // Only an IOException from setDataSource lands here; ERROR makes play and
            // getCurrentPosition refuse the player.
            mCurrentState = MEDIA_STATE.ERROR;
        }
    }

    public void unload() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Clearing the type makes both isPlayable checks false until the next load.
        mVideoType = null;
        mCurrentState = MEDIA_STATE.NOT_READY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOGTAG, "onPrepared " + mMovieName);
        mCurrentState = MEDIA_STATE.READY;
        // Example: load(name, ON_TEXTURE_FULLSCREEN, true, 5000) ends here with a seek to 5000 ms
        // and a start.
        if (mShouldPlayImmediately) {
            play(false, mSeekPosition);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // STOPPED still passes the guard in play, so a finished video can be started again.
        mCurrentState = MEDIA_STATE.STOPPED;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOGTAG, "onError " + what + ", " + extra);
        mCurrentState = MEDIA_STATE.ERROR;
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion and the state stays ERROR.
        return true;
    }

    /**
     * Fullscreen opens the movie file in the system's video player. On texture playback starts
     * only from READY, PAUSED or STOPPED, seeking first unless seekPosition is -1.
     */
    public void play(boolean fullScreen, int seekPosition) {
        if (fullScreen) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(mMovieName)), "video/*");
            mParentActivity.startActivity(intent);
            return;
        }
        // NOT_READY covers both before onPrepared and after unload, when there may be no player to
        // call.
        if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            return;
        }
        if (seekPosition != -1) {
            mMediaPlayer.seekTo(seekPosition);
        }
        mMediaPlayer.start();
        mCurrentState = MEDIA_STATE.PLAYING;
    }

    public void pause() {
        // Only a playing video is paused; in READY, PAUSED or STOPPED this does nothing.
        if (mCurrentState == MEDIA_STATE.PLAYING) {
            mMediaPlayer.pause();
            mCurrentState = MEDIA_STATE.PAUSED;
        }
    }

    public MEDIA_STATE getStatus() {
        return mCurrentState;
    }

    public boolean isPlayableOnTexture() {
        return mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    }

    public boolean isPlayableFullscreen() {
        // Any loaded type can play fullscreen, so this is false only before load or after unload.
        return mVideoType != null;
    }

    /**
     * -1 while the player is not prepared.
     */
    public int getCurrentPosition() {
        if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            return -1;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Latches the newest video frame into the texture; GL thread only.
     */
    public void updateVideoData() {
        // Needs the SurfaceTexture from setupSurfaceTexture and must run on the thread whose GL
        // context holds that texture.
        mSurfaceTexture.updateTexImage();
    }

    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    public void getSurfaceTextureTransformMatrix(float[] mtx) {
        mSurfaceTexture.getTransformMatrix(mtx);
    }
}
