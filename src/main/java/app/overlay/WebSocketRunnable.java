/*
 * Runnable form of four WebSocketManager callbacks, chosen by a fixed id. 0 logs an empty URL, 1
 * logs a connect call, 2 reports a connection, and any other id logs an empty table id. Each run
 * passes the stored manager to the selected static method.
 */
package app.overlay;

import com.telnefen.tvoverlay.WebSocketManager;

public final class WebSocketRunnable implements Runnable {

    public final int id;
    public final WebSocketManager manager;

    public WebSocketRunnable(WebSocketManager manager, int id) {
        this.id = id;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                WebSocketManager.logEmptyUrl(manager);
                return;
            case 1:
                WebSocketManager.logConnectCalled(manager);
                return;
            case 2:
                WebSocketManager.reportConnected(manager);
                return;
            default:
                WebSocketManager.logEmptyTableId(manager);
                return;
        }
    }
}
