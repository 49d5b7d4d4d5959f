/*
 * Stand-in for an image-recognition AR engine, which no package registry serves. The engine looks
 * for its loaded image targets in camera frames and reports each target it recognises, by title,
 * and the loss of it. This stand-in sees no camera: a run tells it which target is in view
 * (found) or has left it (lost), and it reports that the way the engine would.
 */
package ar.engine;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ImageTracker {

    public interface Callback {
        void onTargetFound(String title);

        void onTargetLost(String title);
    }

    private final Callback mCallback;
    private final Set<String> mTargets = new HashSet<>();
    private final Set<String> mTracked = new HashSet<>();
    private boolean mRunning = false;

    public ImageTracker(Callback callback) {
        mCallback = callback;
    }

    /**
     * The engine reads the target's image data from the folder its zip was unzipped to; without
     * that folder the target is not loaded and false is returned.
     */
    public boolean loadTarget(String title, File dataDir) {
        if (!dataDir.isDirectory()) {
            return false;
        }
        mTargets.add(title);
        return true;
    }

    public void start() {
        mRunning = true;
    }

    /** Stops tracking; targets in view are dropped without a loss report. */
    public void stop() {
        mRunning = false;
        mTracked.clear();
    }

    /** A loaded target came into view: reported once while it stays tracked. */
    public void found(String title) {
        if (mRunning && mTargets.contains(title) && mTracked.add(title)) {
            mCallback.onTargetFound(title);
        }
    }

    public void lost(String title) {
        if (mTracked.remove(title)) {
            mCallback.onTargetLost(title);
        }
    }
}
