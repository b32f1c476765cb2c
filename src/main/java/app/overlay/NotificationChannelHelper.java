package app.overlay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telnefen.tvoverlay.OverlayService;

/** API 26+ notification channel, receiver and foreground-start calls, kept apart from the SDK checks. */
public final class NotificationChannelHelper {

    private NotificationChannelHelper() {}

    /** The service's channel sits in no group, so there is none to prepare. */
    public static void initChannelGroup() {}

    public static NotificationChannel buildChannel() {
        return new NotificationChannel(OverlayService.CHANNEL_ID, "TelneFen Overlay Service", NotificationManager.IMPORTANCE_LOW);
    }

    /** Sets what the ongoing service notification needs before the channel is created. */
    public static void registerChannel(NotificationChannel channel) {
        channel.setDescription("Keeps the venue overlay connected");
        channel.setShowBadge(false);
    }

    public static void registerWakeReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
