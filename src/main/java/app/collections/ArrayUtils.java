package app.collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {}

    /** A fixed-size list backed by the array. */
    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
