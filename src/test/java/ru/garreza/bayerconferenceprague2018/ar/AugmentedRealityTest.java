/*
 * Exercises the augmented-reality path: the augmented command starts EventArActivity, which
 * unpacks the poster targets. Tracker found and lost events then start and pause the target's
 * video through MediaPlayer. arFiles copies the test resources ar.json and poster.zip into the
 * app's files folder before each test. Destroying the activity removes the unpacked files again.
 * The other tests cover unzipping on its own and storing AR variables.
 */
package ru.garreza.bayerconferenceprague2018.ar;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import ru.garreza.bayerconferenceprague2018.datastore.ARSQlHelper;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.ArVariable;
import ru.garreza.bayerconferenceprague2018.net.CommandHandler;
import ru.garreza.bayerconferenceprague2018.utility.ArDataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garreza.bayerconferenceprague2018.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir();

    @Before
    public void arFiles() throws IOException {
        // They go to files/ar.json and files/ar/poster.zip under the app's files folder, where the
        // activity and ArDataBaseHelper read them.
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/ar/ar.json"), new File(files, "files/ar.json"));
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/ar/poster.zip"), new File(files, "files/ar/poster.zip"));
    }

    @Test
    public void recognisedTargetPlaysItsVideo() {
        // Registers the video with a duration of 60000 ms and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(files, "files/ar/poster.mp4").getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the activity creates; the one-element array lets the lambda store
        // it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);

        CommandHandler.getInstance().init(context);
        // The message is parsed directly, with no web socket involved.
        CommandHandler.getInstance().parseWebSocketMessage("{\"command\":\"augmented\"}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventArActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EventArActivity> controller = Robolectric.buildActivity(EventArActivity.class, intent).setup();
        EventArActivity activity = controller.get();
        // The second child of the GL view's parent is the loading view, which turns GONE once
        // unpacking has finished.
        View loading = ((ViewGroup) activity.mGlView.getParent()).getChildAt(1);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // Unpacking writes poster.xml under a poster folder at the files root.
        assertTrue(new File(files, "poster/poster.xml").exists());

        // No GL thread runs here, so the renderer's callbacks are called directly.
        activity.mRenderer.onSurfaceCreated(null, null);
        activity.mTracker.found("poster");
        activity.mRenderer.onDrawFrame(null);
        // A found target starts playback on the next drawn frame.
        waitFor(() -> player[0] != null && player[0].isPlaying());
        activity.mGlView.performClick();
        // A click on the GL view pauses the video.
        assertFalse(player[0].isPlaying());
        activity.mTracker.lost("poster");
        activity.mTracker.found("poster");
        // Losing the target and then finding it again resumes playback, even after the click had
        // paused it.
        assertTrue(player[0].isPlaying());
        activity.mTracker.lost("poster");
        assertFalse(player[0].isPlaying());

        controller.pause();
        // Pausing the activity releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        controller.stop().destroy();
        // Destroying the activity deletes the unpacked target files.
        assertFalse(new File(files, "poster/poster.xml").exists());
    }

    @Test
    public void arDataBaseHelperUnzipsTheTargets() throws IOException {
        new ArDataBaseHelper(context).unzipArFiles();
        // The zip's entry poster/data/poster.dat is unpacked under the files root and holds the
        // text dat.
        assertEquals("dat", FileUtils.readFileToString(new File(files, "poster/data/poster.dat"), "UTF-8"));
    }

    @Test
    public void arVariablesAreStoredAfterTheEventVariables() {
        // Reads the event variables first, so the event database exists before ARSQlHelper stores
        // into it.
        new EventSQLiteHelper(context).getAllEventVariable();
        ARSQlHelper helper = new ARSQlHelper(context);
        ArVariable variable = new ArVariable();
        variable.setTitle("poster");
        variable.setType(ArVariable.ArType.Video);
        variable.setObject("files/ar/poster.mp4");
        helper.insertArVariable(variable);
        ArVariable read = helper.getArVariableByTitle("poster");
        assertEquals(ArVariable.ArType.Video, read.getType());
        assertEquals("files/ar/poster.mp4", read.getObject());
    }
}
