/*
 * Both entry points put the given service in the foreground with the overlay notification id and
 * the data-sync service type. The API 34 variant only forwards to the API 29 one.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.telnefen.tvoverlay.OverlayService;

/** Puts the overlay service in the foreground with its declared type (dataSync). */
public final class ForegroundServiceHelper {

    private ForegroundServiceHelper() {}

    public static void startForegroundApi34(Service service, Notification notification) {
        startForegroundApi29(service, notification);
    }

    public static void startForegroundApi29(Service service, Notification notification) {
        service.startForeground(OverlayService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
