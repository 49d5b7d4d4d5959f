/*
 * Stand-in for the Fabric SDK, which no registry serves: it keeps the context and the kits it is
 * given and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Context sContext;
    private static final List<Object> sKits = new ArrayList<>();

    public static void with(Context context, Object... kits) {
        sContext = context.getApplicationContext();
        sKits.addAll(Arrays.asList(kits));
    }
}
