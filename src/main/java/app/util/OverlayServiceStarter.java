package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telnefen.tvoverlay.OverlayService;

/** Starts OverlayService with an action, in the foreground from Android O on. */
public final class OverlayServiceStarter {

    private OverlayServiceStarter() {}

    /** True when the start went through, false when the system refused it. */
    public static boolean startOverlayServiceSafely(Context context, String action, String source) {
        Intent intent = new Intent(context, OverlayService.class).setAction(action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i("OverlayServiceStarter", "Started " + action + " (" + source + ")");
            return true;
        } catch (Exception e) {
            Log.e("OverlayServiceStarter", "Start " + action + " (" + source + ") failed", e);
            return false;
        }
    }
}
