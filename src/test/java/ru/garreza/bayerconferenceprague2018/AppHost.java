/*
 * A Robolectric test used as a launcher. start resolves the launcher activity through the package
 * manager, builds it through the full lifecycle, walks the decor view tree printing every visible
 * text, and draws the tree into a PNG. It asserts nothing, so it fails only if something throws.
 */
package ru.garreza.bayerconferenceprague2018;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start (bin/start): Robolectric creates the application and the manifest's
 * launcher activity as Android does; this prints the texts on the screen and saves a screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Restricting the intent to the app's own package keeps launcher activities of other
        // packages out of the resolution.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The explicit class name makes the intent the activity receives match the one it was
        // resolved from.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before it is read.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        TestSupport.waitFor(() -> true);

        System.out.println("Screen of " + info.activityInfo.name + ":");
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("  [action bar] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // This uses the decor view's laid-out size, so a zero width or height makes createBitmap
        // throw; native graphics mode is what makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the directory the test runs in, and the target folder must
        // already exist for the stream to open.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, which prints as "(hint) null" when there is no
            // hint either.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        // The walk is depth-first, so texts print in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
