/*
 * Adapts socket.io emitter callbacks to static WebSocketManager handlers, passing the stored
 * manager and the event arguments. Ids 0 through 4 select status, connect, disconnect,
 * connect-error and countdown. Any other id goes to the pre-alert handler.
 */
package app.overlay;

import com.telnefen.tvoverlay.WebSocketManager;

import io.socket.emitter.Emitter;

public final class WebSocketListener implements Emitter.Listener {

    /**
     * Fixed at construction, so each listener object serves exactly one handler. Each event needs
     * its own instance with the matching id.
     */
    public final int id;
    public final WebSocketManager target;

    public WebSocketListener(WebSocketManager target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void call(Object[] args) {
        switch (this.id) {
            case 0:
                WebSocketManager.handleStatusChanged(this.target, args);
                return;
            case 1:
                WebSocketManager.handleConnected(this.target, args);
                return;
            case 2:
                WebSocketManager.handleDisconnect(this.target, args);
                return;
            case 3:
                WebSocketManager.handleConnectError(this.target, args);
                return;
            case 4:
                WebSocketManager.handleCountdown(this.target, args);
                return;
            default:
                WebSocketManager.handlePreAlert(this.target, args);
                return;
        }
    }
}
