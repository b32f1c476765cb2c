package app.overlay;

import com.telnefen.tvoverlay.OverlayService;

import functions.TaskSupplier;

public final class ServiceSupplier implements TaskSupplier {

    @Override
    public final Object invoke() {
        // Every call delegates to OverlayService.logTime; nothing is cached here.
        return OverlayService.logTime();
    }
}
