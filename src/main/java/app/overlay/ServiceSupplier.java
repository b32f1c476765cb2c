package app.overlay;

import com.telnefen.tvoverlay.OverlayService;

import kotlin.jvm.functions.Function0;

public final class ServiceSupplier implements Function0 {

    @Override
    public final Object invoke() {
        // Every call delegates to OverlayService.logTime; nothing is cached here.
        return OverlayService.logTime();
    }
}
