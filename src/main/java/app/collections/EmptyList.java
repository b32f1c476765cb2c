/*
 * Single shared list with no elements: the size is always zero, and every index lookup throws
 * IndexOutOfBoundsException naming the index asked for.
 */
package app.collections;

import java.io.Serializable;
import java.util.RandomAccess;

/** The shared list of no elements. */
public final class EmptyList extends BaseList implements RandomAccess, Serializable {

    public static final EmptyList INSTANCE = new EmptyList();

    private EmptyList() {}

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }
}
