/*
 * Static helpers check index ranges, pull the emoji metadata out of an OpenType font buffer, and
 * start the overlay service. Instance callbacks record the outcome of a font metadata load. Each
 * of onLoaded and onFailed sets its own field and clears the other, so only the latest outcome is
 * kept.
 */
package common;

import android.content.Context;
import android.util.Log;

import androidx.emoji2.text.MetadataRepo;

import app.util.OverlayServiceStarter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared helpers, and the callback that a font metadata load reports to: the last result is kept.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    private static final int META_TABLE = 0x6D657461;   // "meta"
    private static final int EMOJI_DATA = 0x456D6A69;   // "Emji"

    public MetadataRepo loaded;
    public Throwable failure;

    /**
     * toIndex is exclusive, so toIndex equal to size passes. Bounds are checked before order: with
     * size 5, (0, 6) throws IndexOutOfBoundsException and (3, 2) throws IllegalArgumentException.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /** The emoji metadata ("Emji" in the OpenType "meta" table) of a mapped font file. */
    public static ByteBuffer readMetadata(ByteBuffer font) throws IOException {
        // duplicate leaves the caller's position and limit untouched, and OpenType data is
        // big-endian.
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        // The table count is an unsigned 16-bit value at offset 4 of the font header.
        int tableCount = buffer.getShort(4) & 0xFFFF;
        for (int i = 0; i < tableCount; i++) {
            // Table records follow the 12-byte header, 16 bytes each: tag, checksum, offset,
            // length. The table offset is read at record + 8.
            int record = 12 + 16 * i;
            if (buffer.getInt(record) != META_TABLE) continue;
            int meta = buffer.getInt(record + 8);
            // In the meta table, the data map count sits at offset 12 and maps start at 16, 12
            // bytes each: tag, offset from the table start, length.
            int mapCount = buffer.getInt(meta + 12);
            for (int j = 0; j < mapCount; j++) {
                int map = meta + 16 + 12 * j;
                if (buffer.getInt(map) == EMOJI_DATA) {
                    // With meta at 28 and a map offset of 28, as in the test font, the position
                    // becomes 56, the limit 56 plus the data length, and slice returns just those
                    // bytes.
                    buffer.position(meta + buffer.getInt(map + 4));
                    buffer.limit(buffer.position() + buffer.getInt(map + 8));
                    return buffer.slice();
                }
            }
        }
        // Reached when there is no meta table or no Emji map. For example, 12 zero bytes give a
        // table count of 0.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Returns false instead of throwing when the system refuses the start.
     */
    public static boolean sendServiceAction(Context context, String action, String reason) {
        return OverlayServiceStarter.startOverlayServiceSafely(context, action, reason);
    }

    public void onLoaded(MetadataRepo metadataRepo) {
        loaded = metadataRepo;
        failure = null;
    }

    public void onFailed(Throwable error) {
        Log.w(TAG, "Font metadata load failed", error);
        loaded = null;
        failure = error;
    }
}
