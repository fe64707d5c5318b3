// Stand-in for Fabric (io.fabric.sdk.android), a crash reporting service that can't be had here:
// it only keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... started) {
        kits.addAll(Arrays.asList(started));
        Log.d("Fabric", "stand-in started with " + kits.size() + " kit(s)");
    }
}
