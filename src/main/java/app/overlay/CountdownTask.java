/*
 * Per-second countdown step for the overlay service. While seconds remain, it decrements the
 * count, refreshes the UI and reposts itself one second later on the main handler. At zero it
 * refreshes once more, logs, and stops rescheduling.
 */
package app.overlay;

import com.telnefen.tvoverlay.OverlayService;

public final class CountdownTask implements Runnable {

    public final OverlayService service;

    public CountdownTask(OverlayService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (service.secondsRemaining > 0) {
            service.secondsRemaining--;
            service.updateOverlayUI();
            service.mainHandler.postDelayed(this, 1000L);
        } else {
            service.updateOverlayUI();
            OverlayLogger.log(OverlayService.Companion, "\u23f1\ufe0f Local countdown reached 0 \u2014 waiting for server status");
        }
    }
}
