package ru.garreza.bayerconferenceprague2018.ar;

import android.app.Activity;
import android.util.Log;

/**
 * Загрузка содержимого AR
 */
class ArVideoHelper {
    private static final String LOGTAG = "Ar_ArVideoHelper";
    /**
     * Passed to OnReadyToPlayListener each time playback starts, so the listener can tell which AR
     * object began playing.
     */
    private final String mArObjKey;
    private VideoPlayerHelper mVideoPlayerHelper = null;
    private String mMovieName = null;
    private int mSeekPosition = 0;
    private boolean mShouldPlayImmediately = false;
    private boolean mWasPlaying = false;
    private boolean mLoadRequested = false;
    private int mLostTrackingSince = -1;
    /**
     * Stays -1 until setVideoPlaybackTextureID is called, which has to happen before
     * setupSurfaceTexture.
     */
    private int mVideoPlaybackTextureID = -1;

    private VideoPlayerHelper.MEDIA_TYPE mCanRequestType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    /**
     * Snapshot of the player status, refreshed only in onDrawFrame; getStatus, hasVideoStream and
     * hasErrorState read this copy and lag the player by up to one frame.
     */
    private VideoPlayerHelper.MEDIA_STATE mCurrentStatus = VideoPlayerHelper.MEDIA_STATE.NOT_READY;

    // Height to width ratio of the video
    private float mVideoQuadAspectRatio = 0.0f;

    private float mTexCoordTransformationMatrix[] = new float[16];  // the transformation matrix as returned by the MediaPlayer
    private float mVideoQuadTextureCoordsTransformed[] = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    private float mVideoQuadTextureCoords[] = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f}; // order 1 2, 0 3
    // (counterclockwise) is
    // important!


    ArVideoHelper(Activity activity, String movieName, String arObjKey) {
        mMovieName = movieName;
        mVideoPlayerHelper = new VideoPlayerHelper();
        mVideoPlayerHelper.init();
        mVideoPlayerHelper.setActivity(activity);
        mArObjKey = arObjKey;
        Log.d(LOGTAG, "status " + mVideoPlayerHelper.getStatus());
    }

    private VideoPlayerHelper getVideoPlayerHelper() {
        return mVideoPlayerHelper;
    }

    // Store/Retrieve seek position for playback position on pause
    void setSeekPosition(int pos) {
        mSeekPosition = pos;
    }

    int getSeekPosition() {
        return mSeekPosition;
    }

    // Sets an internal flag to immediately start playing the media content
    boolean shouldPlayImmediately() {
        return mShouldPlayImmediately;
    }

    void requestLoad(int seekPosition, boolean playImmediately) {
        Log.d(LOGTAG, "requestLoad");
        // Only records the request; the player loads later, in load(), once setupSurfaceTexture
        // has run.
        mLoadRequested = true;
        setUp(seekPosition, playImmediately);
    }


    // predata some data right before start playing
    void setUp(int seekPosition, boolean playImmediately) {
        Log.d(LOGTAG, "setUp");
        mSeekPosition = seekPosition;
        mShouldPlayImmediately = playImmediately;
    }

    public void startFullScreen(){
        // Acts only while playing: restarts fullscreen from mSeekPosition, which is -1 after any
        // play() unless unload or setUp stored a position since.
        if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
            mVideoPlayerHelper.pause();
            mVideoPlayerHelper.play(true, mSeekPosition);
        }
    }



    // Hook that currently does nothing
    public void resume(boolean trackedTargetsEmpty) {
    }

    // HOOK to free up resources during onPause
    public void unload() {
        Log.d(LOGTAG, "unload");
        if (mVideoPlayerHelper.isPlayableOnTexture())
        {
            // remember position and playback state
            mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
            // Kept so the caller can check wasPlaying() when restoring playback after a pause.
            mWasPlaying = mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING;
        }

        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.unload();
        }

        mLoadRequested = false;
    }


    public void destroy() {
        Log.d(LOGTAG, "destroy");
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.deinit();
        }

        // After this, most methods dereference the helper without a check, so the object must not
        // be used again.
        mVideoPlayerHelper = null;
    }


    public void setCanRequestType(VideoPlayerHelper.MEDIA_TYPE canRequestType) {
        Log.d(LOGTAG, "setCanRequestType " + canRequestType);
        mCanRequestType = canRequestType;
    }

    public void load() {
        if (mLoadRequested) {
            Log.d(LOGTAG, "load "+ mMovieName+", "+"mCanRequestType="+mCanRequestType+", mShouldPlayImmediately="+mShouldPlayImmediately+", seekposition="+mSeekPosition);
            mVideoPlayerHelper.load(mMovieName, mCanRequestType, mShouldPlayImmediately, mSeekPosition);
            // Cleared so repeated calls do nothing until requestLoad is called again.
            mLoadRequested = false;
        }
    }

    int getVideoPlaybackTextureID() {
        return mVideoPlaybackTextureID;
    }


    void setupSurfaceTexture() {
        Log.d(LOGTAG, "setupSurfaceTexture");
        // Setup the Renderer of the Video to the surface
        VideoPlayerHelper.MEDIA_TYPE requestedType;
        // If the video can render onto the texture it may play on the target or fullscreen;
        // otherwise it is fullscreen only.
        if (getVideoPlayerHelper().setupSurfaceTexture(mVideoPlaybackTextureID)) {
            requestedType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
        } else {
            requestedType = VideoPlayerHelper.MEDIA_TYPE.FULLSCREEN;
        }
        setCanRequestType(requestedType);
        load();
    }


    public VideoPlayerHelper.MEDIA_STATE getStatus() {
        return mCurrentStatus;
    }

    void setVideoPlaybackTextureID(int videoPlaybackTextureID) {
        mVideoPlaybackTextureID = videoPlaybackTextureID;
    }

    public boolean wasPlaying() {
        return mWasPlaying;
    }

    public void startPlaying(OnReadyToPlayListener listener) {
        Log.d(LOGTAG, "startPlaying "+mVideoPlayerHelper.getStatus().toString());
        // A STOPPED video is not restarted here, unlike onSingleTap.
        if (mVideoPlayerHelper.isPlayableOnTexture() &&
                ((mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.READY)
                        || (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PAUSED)))
        {
            play(false, listener);
        }
    }

    private void play(boolean fullScreen, final OnReadyToPlayListener listener) {
        Log.d(LOGTAG, "Ira: " + mArObjKey);
        // The listener runs before playback starts and must not be null.
        listener.onReadyToPlay(mArObjKey);
        // Play on texture
        mVideoPlayerHelper.play(fullScreen, getSeekPosition());
        // The stored seek position is used once; later plays pass -1.
        setSeekPosition(-1);
    }

    public void onSingleTap(boolean fullScreen, final OnReadyToPlayListener listener) {
        Log.d(LOGTAG, mVideoPlayerHelper.getStatus().toString());
        if (mVideoPlayerHelper.isPlayableOnTexture()) {
            if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PAUSED
                    || mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.READY
                    || mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.STOPPED) {
                play(fullScreen, listener);
            } else if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                mVideoPlayerHelper.pause();
            }
        } else {
            if (mVideoPlayerHelper.isPlayableFullscreen())
            {
                // Fullscreen-only media always starts with seek position -1, ignoring
                // mSeekPosition.
                mVideoPlayerHelper.play(true, -1);
            }
        }
    }

    public void pause() {
        mVideoPlayerHelper.pause();
    }

    // The render function for the playback of this target trakable
    public void onDrawFrame() {
        if (mVideoPlayerHelper.isPlayableOnTexture()) {
            // Update video texture with image data only if we are playing
            if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                mVideoPlayerHelper.updateVideoData();
            }
            // Runs every frame even when paused, so the aspect ratio and texture coordinates
            // follow the latest player values.
            setVideoDimensions();
        }
        mCurrentStatus = mVideoPlayerHelper.getStatus();
    }


    // Updates the translation texture matrix for the quad for video playback
    private void setVideoDimensions() {
        // The quad originaly comes as a perfect square, however, the video
        // often has a different aspect ration such as 4:3 or 16:9,
        // To mitigate this we have 2 options:
        // 1) Consider the width of the quad as the screen size.
        // This will result in incorrect Y dimensions of the video (to short)
        // but it contains the full video
        // 2) Consider the height of the quad as the screen size.
        // This will result in Video that is wider than the quad but it will
        // have the correct ration.
        // We have choosen to go for the second option and thus set the video
        // ratio
        float videoWidth = mVideoPlayerHelper.getVideoWidth();
        float videoHeight = mVideoPlayerHelper.getVideoHeight();
        // For 1280x720 this gives 0.5625. A width of 0 gives Infinity, or NaN if the height is
        // also 0.
        mVideoQuadAspectRatio = videoHeight / videoWidth;
        // / Sets the texture transform matrix
        mVideoPlayerHelper.getSurfaceTextureTransformMatrix(mTexCoordTransformationMatrix);
        float temp[];
        // Each corner is transformed from the untouched mVideoQuadTextureCoords, so repeating this
        // every frame does not compound the matrix.
        temp = uvMultMat4f(mVideoQuadTextureCoordsTransformed[0], mVideoQuadTextureCoordsTransformed[1], mVideoQuadTextureCoords[0], mVideoQuadTextureCoords[1], mTexCoordTransformationMatrix);
        mVideoQuadTextureCoordsTransformed[0] = temp[0];
        mVideoQuadTextureCoordsTransformed[1] = temp[1];
        temp = uvMultMat4f(mVideoQuadTextureCoordsTransformed[2], mVideoQuadTextureCoordsTransformed[3], mVideoQuadTextureCoords[2], mVideoQuadTextureCoords[3], mTexCoordTransformationMatrix);
        mVideoQuadTextureCoordsTransformed[2] = temp[0];
        mVideoQuadTextureCoordsTransformed[3] = temp[1];
        temp = uvMultMat4f(mVideoQuadTextureCoordsTransformed[4], mVideoQuadTextureCoordsTransformed[5], mVideoQuadTextureCoords[4], mVideoQuadTextureCoords[5], mTexCoordTransformationMatrix);
        mVideoQuadTextureCoordsTransformed[4] = temp[0];
        mVideoQuadTextureCoordsTransformed[5] = temp[1];
        temp = uvMultMat4f(mVideoQuadTextureCoordsTransformed[6], mVideoQuadTextureCoordsTransformed[7], mVideoQuadTextureCoords[6], mVideoQuadTextureCoords[7], mTexCoordTransformationMatrix);
        mVideoQuadTextureCoordsTransformed[6] = temp[0];
        mVideoQuadTextureCoordsTransformed[7] = temp[1];
    }

    float getVideoQuadAspectRatio() {
        return mVideoQuadAspectRatio;
    }

    /**
     * Returns the live array, not a copy; callers see it change on each frame.
     */
    float[] getVideoQuadTextureCoordsTransformed() {
        return mVideoQuadTextureCoordsTransformed;
    }

    /**
     * Applies a column-major 4x4 matrix to (u, v, 0, 1) and keeps x and y. With m5 = -1 and m13 =
     * 1 (a vertical flip), v = 0.25 becomes 0.75.
     */
    private float[] uvMultMat4f(float resultX, float resultY, float x, float y, float[] pMat) {
        float[] result = new float[2];
        result[0] = pMat[0] * x + pMat[4] * y + pMat[12] * 1.f;
        result[1] = pMat[1] * x + pMat[5] * y + pMat[13] * 1.f;
        return result;

    }

    public boolean hasVideoStream() {
        return mCurrentStatus == VideoPlayerHelper.MEDIA_STATE.PAUSED
                || mCurrentStatus == VideoPlayerHelper.MEDIA_STATE.STOPPED
                || mCurrentStatus == VideoPlayerHelper.MEDIA_STATE.PLAYING;
    }

    /**
     * NOT_READY also counts, so this is true while a video is still loading.
     */
    public boolean hasErrorState() {
        return mCurrentStatus == VideoPlayerHelper.MEDIA_STATE.ERROR
                || mCurrentStatus == VideoPlayerHelper.MEDIA_STATE.NOT_READY;
    }

    interface OnReadyToPlayListener {
        void onReadyToPlay(String key);
    }
}
