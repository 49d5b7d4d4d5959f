/*
 * Puts a GL surface with a centred spinner on screen, reads the AR entries off the main thread,
 * then gives each Video entry an ArVideoHelper and a tracker target under the same title. The
 * tracker's found and lost callbacks start, resume or pause the helper of that title, and
 * mReadyToPlay pauses all the others. The renderer walks the same mVideos map on the GL thread
 * every frame, giving each helper a texture and drawing it. onPause unloads every helper and
 * forgets which titles were requested, so after resume each target found again starts a fresh
 * load.
 */
package ru.garreza.bayerconferenceprague2018.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ar.engine.ImageTracker;

import ru.garreza.bayerconferenceprague2018.ar.utils.LoadingDialogHandler;
import ru.garreza.bayerconferenceprague2018.datastore.model.ArVariable;
import ru.garreza.bayerconferenceprague2018.utility.ArJsonHelper;

/**
 * Plays the video of each "Video" entry in files/ar.json on its image target once the tracker
 * recognises the target; a tap plays or pauses the video of the target in view.
 */
public class EventArActivity extends AppCompatActivity implements ImageTracker.Callback {
    private static final String LOGTAG = "Ar_EventArActivity";

    GLSurfaceView mGlView;
    final ArRenderer mRenderer = new ArRenderer();
    /**
     * Created in onCreate with this activity as its callback, started in onResume and stopped in
     * onPause, so onTargetFound and onTargetLost arrive here only between those two.
     */
    ImageTracker mTracker;
    private LoadingDialogHandler mLoadingDialogHandler;
    /**
     * Title to helper. Replaced whole once ar.json is read, so the GL thread never walks a map
     * that changes under it.
     */
    volatile Map<String, ArVideoHelper> mVideos = new HashMap<>();
    /** Titles whose video was requested since the last unload. */
    private final Set<String> mLoadRequested = new HashSet<>();
    /** The target in view, whose video a tap plays or pauses. */
    private String mTrackedTitle = null;

    /**
     * Pauses every helper whose title differs from key, leaving only that video able to play.
     * Helpers call it when they are ready, and onTargetFound calls it directly before asking for a
     * load.
     */
    private final ArVideoHelper.OnReadyToPlayListener mReadyToPlay = new ArVideoHelper.OnReadyToPlayListener() {
        @Override
        public void onReadyToPlay(String key) {
            Log.d(LOGTAG, "onReadyToPlay " + key);
            // One video plays at a time
            for (Map.Entry<String, ArVideoHelper> entry : mVideos.entrySet()) {
                if (!entry.getKey().equals(key)) {
                    entry.getValue().pause();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A FrameLayout stacks the spinner above the GL view, which fills the screen.
        FrameLayout layout = new FrameLayout(this);
        mGlView = new GLSurfaceView(this);
        // The renderer uses GLES20 calls only, so it needs an OpenGL ES 2 context.
        mGlView.setEGLContextClientVersion(2);
        mGlView.setRenderer(mRenderer);
        mGlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null while no target is in view, so a tap does nothing then.
                if (mTrackedTitle != null) {
                    mVideos.get(mTrackedTitle).onSingleTap(false, mReadyToPlay);
                }
            }
        });
        layout.addView(mGlView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar loading = new ProgressBar(this);
        layout.addView(loading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        mTracker = new ImageTracker(this);
        mLoadingDialogHandler = new LoadingDialogHandler(this);
        // The handler shows and hides this spinner in answer to the two messages sent here and in
        // onPostExecute.
        mLoadingDialogHandler.mLoadingDialogContainer = loading;
        mLoadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);
        new LoadArTask().execute();
    }

    /**
     * Reads files/ar.json off the main thread, since ArJsonHelper unzips every target while it
     * parses.
     */
    private class LoadArTask extends AsyncTask<Void, Void, List<ArVariable>> {
        @Override
        protected List<ArVariable> doInBackground(Void... params) {
            return ArJsonHelper.getInstance().getArVars(EventArActivity.this);
        }

        @Override
        protected void onPostExecute(List<ArVariable> arVariables) {
            // Built in a local map and published only at the end, so the renderer and the
            // callbacks see either the empty map or the full one, never a half-filled one.
            Map<String, ArVideoHelper> videos = new HashMap<>();
            for (ArVariable arVariable : arVariables) {
                // Image and Object entries are skipped; only Video entries get a helper and a
                // target.
                if (arVariable.getType() == ArVariable.ArType.Video) {
                    String title = arVariable.getTitle();
                    // The object field names a file in the app's files folder, e.g. object "a.mp4"
                    // gives the path of files/a.mp4.
                    String movie = new File(getFilesDir(), arVariable.getObject()).getPath();
                    videos.put(title, new ArVideoHelper(EventArActivity.this, movie, title));
                    // The target data is read from a folder named by the title in the files
                    // folder. A failed load is only logged; the helper is still kept, but the
                    // tracker will never report that title.
                    if (!mTracker.loadTarget(title, new File(getFilesDir(), title))) {
                        Log.d(LOGTAG, "target " + title + " is not unzipped");
                    }
                }
            }
            mVideos = videos;
            mLoadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);
        }
    }

    @Override
    public void onTargetFound(String title) {
        Log.d(LOGTAG, "onTargetFound " + title);
        mTrackedTitle = title;
        ArVideoHelper helper = mVideos.get(title);
        // Set.add is true only the first time a title is seen since the last unload, so the video
        // is requested once and later sightings just resume it.
        if (mLoadRequested.add(title)) {
            // The player starts by itself once prepared
            mReadyToPlay.onReadyToPlay(title);
            // The load starts from the helper's own seek position, so the video continues where it
            // stood rather than from the start.
            helper.requestLoad(helper.getSeekPosition(), true);
        } else {
            helper.startPlaying(mReadyToPlay);
        }
    }

    @Override
    public void onTargetLost(String title) {
        Log.d(LOGTAG, "onTargetLost " + title);
        // The video pauses whether or not this target was the one a tap controls.
        mVideos.get(title).pause();
        // Another target may have been found after this one, so the tapped title is cleared only
        // when it still names the lost target.
        if (title.equals(mTrackedTitle)) {
            mTrackedTitle = null;
        }
    }

    /**
     * Gives each helper a texture in the current GL context and draws its frame; a requested video
     * loads on the next frame.
     */
    class ArRenderer implements GLSurfaceView.Renderer {
        /** Helpers that have a texture in the current GL context. */
        private final Set<ArVideoHelper> mTextured = new HashSet<>();

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context has none of the old textures
            mTextured.clear();
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            for (ArVideoHelper helper : mVideos.values()) {
                // Set.add is true once per helper per GL context, so each helper gets exactly one
                // texture until onSurfaceCreated clears the set.
                if (mTextured.add(helper)) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    helper.setVideoPlaybackTextureID(textures[0]);
                    helper.setupSurfaceTexture();
                }
                helper.load();
                helper.onDrawFrame();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlView.onResume();
        // The tracker starts only after the GL view is running again, and stops in onPause before
        // the helpers are unloaded.
        mTracker.start();
    }

    @Override
    protected void onPause() {
        mTracker.stop();
        // Cleared so a tap after resume does nothing until a target is found again.
        mTrackedTitle = null;
        mGlView.onPause();
        for (ArVideoHelper helper : mVideos.values()) {
            helper.unload();
        }
        // Every video was just unloaded, so forgetting the requests makes the next onTargetFound
        // request a fresh load instead of resuming a player that no longer exists.
        mLoadRequested.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs over the final map; helpers exist only if LoadArTask finished.
        for (ArVideoHelper helper : mVideos.values()) {
            helper.destroy();
        }
        ArJsonHelper.getInstance().reset(this);
        super.onDestroy();
    }
}
