// Stand-in for AndroidX's font provider answer: a result code (0 is OK) and the font file's Uri.
package provider;

import android.net.Uri;

public final class FontInfo {

    public final int resultCode;
    public final Uri uri;

    public FontInfo(int resultCode, Uri uri) {
        this.resultCode = resultCode;
        this.uri = uri;
    }
}
