/*
 * Covers the startup path of a build that carries the event PIN in R.string.pin, so MainActivity
 * checks it without any typing. BuiltInPinActivity answers R.string.pin from a static field, which
 * lets the test choose the PIN before the activity starts and change it before the retry. A wrong
 * PIN must bring up the incorrect_pin toast and the again button. After the PIN changes, clicking
 * again must hide the button and open GarreZaWebView.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.res.Resources;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.TestSupport;

import static org.junit.Assert.assertEquals;

/** A build whose R.string.pin holds the event PIN: checked at once, retried with btn_again. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInPinTest {

    /** MainActivity as a build with a built-in PIN sees it: only R.string.pin reads otherwise. */
    public static class BuiltInPinActivity extends MainActivity {
        /**
         * Static, so it can be set before Robolectric creates the activity; it is read at every
         * lookup, so a change takes effect on the next check.
         */
        static String pin;
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built on the first call and cached, so every later call returns the
            // same Resources.
            if (resources == null) {
                final Resources base = super.getResources();
                resources = new Resources(base.getClassLoader()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) with R.string.pin is redirected; every other id goes
                        // to the real resources.
                        return id == R.string.pin ? pin : base.getString(id);
                    }
                };
                // Gives the wrapper the base's implementation, so layouts, drawables and every
                // other lookup resolve as they would without it.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    @Test
    public void builtInPinIsCheckedAtOnceAndRetriedAfterAFailure() {
        BuiltInPinActivity.pin = "NOSUCHEVENT";
        BuiltInPinActivity activity = Robolectric.setupActivity(BuiltInPinActivity.class);
        View again = activity.findViewById(R.id.btn_again);
        // The check runs off the click path, so the test waits until the again button appears and
        // does not read it at once.
        TestSupport.waitFor(() -> again.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());

        // The retry reads R.string.pin again, so changing the static field here is what the second
        // check sees.
        BuiltInPinActivity.pin = "PUSH2018";
        again.performClick();
        // The button is hidden as soon as the click runs, before the new check finishes.
        assertEquals(View.INVISIBLE, again.getVisibility());
        PinSignInTest.assertOpens(GarreZaWebView.class, PinSignInTest.next(activity));
    }
}
