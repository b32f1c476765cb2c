/*
 * Turns screen-on and user-present broadcasts into a reconnect request to OverlayService. Null or
 * other actions are ignored. Accepted actions are logged and forwarded through
 * CommonUtils.sendServiceAction using the application context.
 */
package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnefen.tvoverlay.OverlayService;

import common.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Listens for screen-on / user-present broadcasts so the app reconnects when the device wakes.
 */
public final class ScreenWakeReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action == null) return;
        boolean screenWoke = action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(Intent.ACTION_USER_PRESENT);
        if (!screenWoke) return;
        Log.i("ScreenWakeReceiver", "Screen wake: " + action);
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The reason string is "wake:" plus the raw action, for example
        // wake:android.intent.action.SCREEN_ON.
        CommonUtils.sendServiceAction(applicationContext, OverlayService.ACTION_RECONNECT_WEBSOCKET, "wake:" + action);
    }
}
