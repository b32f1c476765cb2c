package app.overlay;

import android.content.Context;
import android.graphics.Typeface;

import androidx.activity.j_2;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.os.TraceCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.p_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.z_2;

import com.telnefen.tvoverlay.OverlayService;

import common.CommonUtils;
import fonts.FontHelper;
import kotlin.jvm.internal.Intrinsics;
import ui.DeferredAction;

import java.nio.ByteBuffer;

/**
 * Runnable shared by several posted tasks; {@code kind} selects which one runs on {@code target}.
 */
public final class OverlayTask implements Runnable {

    public final int kind;
    public final Object target;

    public OverlayTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind picks the task. Any value above 3 reaches default, which only casts target and
        // fails on a null one.
        switch (this.kind) {
            case 0:
                OverlayService.initWebSocket((OverlayService) this.target);
                return;
            case 1:
                j_2 holder = (j_2) this.target;
                // The runnable in field b runs at most once: it is cleared after running, and null
                // means nothing to do. If run throws, the field stays set.
                Runnable runnable = holder.b;
                if (runnable == null) {
                    return;
                }
                runnable.run();
                holder.b = null;
                return;
            case 2:
                {
                    // Loads the emoji font and its metadata, then reports the result to the pending callback.
                    p_2 loader = (p_2) this.target;
                    Object lock = loader.d;
                    synchronized (lock) {
                        // Nothing is loaded when field h is already null on entry.
                        if (loader.h == null) {
                            return;
                        }
                    }
                    try {
                        FontInfo fontInfo = loader.b();
                        int resultCode = fontInfo.getResultCode();
                        if (resultCode == 2) {
                            Object pendingLock = loader.d;
                            synchronized (pendingLock) {
                            }
                        }
                        // Any nonzero result code goes to onFailed through the outer catch.
                        if (resultCode != 0) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                        }
                        MetadataRepo metadataRepo;
                        try {
                            // Each beginSection has exactly one endSection on both the success and
                            // the failure path, so the nested trace sections stay balanced.
                            TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            FontHelper fontHelper = loader.c;
                            Context context = loader.a;
                            fontHelper.getClass();
                            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, new FontInfo[]{fontInfo}, 0);
                            ByteBuffer buffer = TypefaceCompatUtil.mmap(loader.a, null, fontInfo.getUri());
                            // Both the typeface and the mapped file are required; either one
                            // missing is reported as a failure.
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
                        synchronized (loader.d) {
                            // Field h is read again under lock d because it may be null by now.
                            // The callback runs while the lock is held.
                            CommonUtils callback = loader.h;
                            if (callback != null) {
                                callback.onLoaded(metadataRepo);
                            }
                        }
                        // This runs on success, and again at the failure path below.
                        loader.a();
                    } catch (Throwable error) {
                        synchronized (loader.d) {
                            CommonUtils callback = loader.h;
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                        loader.a();
                    }
                    return;
                }
            case 3:
                z_2 owner = (z_2) this.target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // ON_PAUSE is dispatched before the ON_STOP check, so when both fire they arrive
                // in lifecycle order. Field d is set only after ON_STOP.
                if (owner.b == 0) {
                    owner.c = true;
                    owner.f.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    owner.f.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.d = true;
                    return;
                }
                return;
            default:
                ((DeferredAction) this.target).getClass();
                return;
        }
    }
}
