// Stand-in for AndroidX emoji2's font metadata loader: the context, the font provider's answer,
// the lock and the pending callback that the shared task reports to.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat.FontInfo;

import common.CommonUtils;
import fonts.FontHelper;

public final class p_2 {

    public final Context a;
    public final FontHelper c = new FontHelper();
    public final Object d = new Object();
    public CommonUtils h;
    private final FontInfo answer;

    public p_2(Context context, FontInfo answer, CommonUtils callback) {
        this.a = context;
        this.answer = answer;
        this.h = callback;
    }

    /** The font provider's answer for this loader's request. */
    public FontInfo b() {
        return answer;
    }

    /** Cleans up once loading has ended: the callback is dropped, so nothing is reported twice. */
    public void a() {
        synchronized (d) {
            h = null;
        }
    }
}
