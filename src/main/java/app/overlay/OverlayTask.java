/*
 * Dispatches on kind. 0 starts the service's web socket setup, 1 runs an executor's pending
 * runnable, and 2 loads emoji font metadata and notifies the loader's callback. 3 sends process
 * lifecycle pause and stop events, and any other kind only touches its target. kind and target are
 * fixed at construction, and target must be the type that the kind's branch casts to, or run
 * throws ClassCastException.
 */
package app.overlay;

import android.graphics.Typeface;

import androidx.activity.ReportFullyDrawnExecutorImpl;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.os.TraceCompat;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.telnefen.tvoverlay.OverlayService;

import common.CommonUtils;
import kotlin.jvm.internal.Intrinsics;
import ui.DeferredAction;

import java.nio.ByteBuffer;

/**
 * Runnable shared by several posted tasks; {@code kind} selects which one runs on {@code target}.
 */
public final class OverlayTask implements Runnable {

    /**
     * Selects the branch in run and must agree with the runtime type of target.
     */
    public final int kind;
    public final Object target;

    public OverlayTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OverlayService.initWebSocket((OverlayService) this.target);
                return;
            case 1:
                ReportFullyDrawnExecutorImpl executor = (ReportFullyDrawnExecutorImpl) this.target;
                // The pending runnable runs at most once: it is cleared after running, and null
                // means nothing to do. If run throws, the field stays set.
                Runnable runnable = executor.runnable;
                if (runnable == null) {
                    return;
                }
                runnable.run();
                executor.runnable = null;
                return;
            case 2:
                {
                    // Loads the emoji font and its metadata, then reports the result to the pending callback.
                    FontRequestMetadataLoader loader = (FontRequestMetadataLoader) this.target;
                    synchronized (loader.lock) {
                        // Nothing is loaded when the callback is already null on entry.
                        if (loader.callback == null) {
                            return;
                        }
                    }
                    try {
                        FontInfo fontInfo = loader.retrieveFontInfo();
                        int resultCode = fontInfo.getResultCode();
                        if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                            synchronized (loader.lock) {
                            }
                        }
                        // Any result code other than OK, including font-unavailable, ends in this
                        // exception, which the outer catch reports through onFailed.
                        if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                        }
                        MetadataRepo metadataRepo;
                        try {
                            // Trace sections are nested, and each beginSection is matched by an
                            // endSection on both the normal path and the exception path. A failure
                            // while creating the repository closes the inner section, rethrows,
                            // and the outer catch closes the outer one.
                            TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            loader.fontProviderHelper.getClass();
                            Typeface typeface = TypefaceCompat.createFromFontInfo(loader.context, null, new FontInfo[]{fontInfo}, Typeface.NORMAL);
                            ByteBuffer buffer = TypefaceCompatUtil.mmap(loader.context, null, fontInfo.getUri());
                            // Building the metadata repository needs both the mapped font file and
                            // the typeface. If either is missing, the load fails.
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                TraceCompat.beginSection("EmojiCompat.MetadataRepo.create");
                                metadataRepo = new MetadataRepo(typeface, CommonUtils.readMetadata(buffer));
                            } catch (Throwable createError) {
                                TraceCompat.endSection();
                                throw createError;
                            }
                            TraceCompat.endSection();
                        } catch (Throwable buildError) {
                            TraceCompat.endSection();
                            throw buildError;
                        }
                        TraceCompat.endSection();
                        synchronized (loader.lock) {
                            // The callback is read again under the lock because it may be null by
                            // now. It runs while the lock is held.
                            CommonUtils callback = loader.callback;
                            if (callback != null) {
                                callback.onLoaded(metadataRepo);
                            }
                        }
                        loader.cleanUp();
                    } catch (Throwable error) {
                        synchronized (loader.lock) {
                            CommonUtils callback = loader.callback;
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                        loader.cleanUp();
                    }
                    return;
                }
            case 3:
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // ON_PAUSE is dispatched before the ON_STOP check, so when both fire they arrive
                // in lifecycle order. stopSent is set only after ON_STOP.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP requires pauseSent. For example, resumed 0 and started 0 sends both
                // events in one run. Resumed 1 and started 0 sends neither, unless a pause was
                // already recorded.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                    return;
                }
                return;
            default:
                ((DeferredAction) this.target).getClass();
                return;
        }
    }
}
