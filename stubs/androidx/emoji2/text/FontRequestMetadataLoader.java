// Stand-in for AndroidX emoji2's font metadata loader: the context, the font provider's answer,
// the lock and the pending callback that the shared task reports to.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat.FontInfo;

import common.CommonUtils;

public final class FontRequestMetadataLoader {

    public final Context context;
    public final FontProviderHelper fontProviderHelper = new FontProviderHelper();
    public final Object lock = new Object();
    public CommonUtils callback;
    private final FontInfo answer;

    public FontRequestMetadataLoader(Context context, FontInfo answer, CommonUtils callback) {
        this.context = context;
        this.answer = answer;
        this.callback = callback;
    }

    /** The font provider's answer for this loader's request. */
    public FontInfo retrieveFontInfo() {
        return answer;
    }

    /** Cleans up once loading has ended: the callback is dropped, so nothing is reported twice. */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
