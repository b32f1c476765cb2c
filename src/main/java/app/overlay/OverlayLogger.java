package app.overlay;

import android.util.Log;

import com.telnefen.tvoverlay.OverlayService;

import kotlin.jvm.functions.Function1;

public final class OverlayLogger {

    /** Logs the message and forwards it to the registered log listener, if any. */
    public static final void log(OverlayService.Companion companion, String msg) {
        // This only fails fast on a null companion.
        companion.getClass();
        Log.d("OverlayService", msg);
        // The listener is read once, so the null check and the call see the same value.
        Function1 logListener = OverlayService.logListener;
        if (logListener != null) {
            logListener.invoke(msg);
        }
    }
}
