/*
 * Builds a list backed by the given varargs array, or returns the shared EmptyList instance when
 * no elements are passed.
 */
package app.collections;

import common.CommonUtils;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class Collections extends CommonUtils {

    public static List listOf(Object... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        return elements.length > 0 ? ArraysKt.asList(elements) : EmptyList.INSTANCE;
    }
}
