// Stand-in for AndroidX's typeface compat factory: builds a Typeface from the font provider's answer.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import provider.FontInfo;

import java.io.File;

public class TypefaceFactory {

    public static final TypefaceFactory impl = new TypefaceFactory();

    /** The first font whose result is OK and whose file exists, in the given style; null when none is. */
    public Typeface createFromFontInfo(Context context, FontInfo[] infos, int style) {
        for (FontInfo info : infos) {
            if (info.resultCode == 0 && info.uri != null && info.uri.getPath() != null
                    && new File(info.uri.getPath()).isFile()) {
                return Typeface.create(Typeface.createFromFile(info.uri.getPath()), style);
            }
        }
        return null;
    }
}
