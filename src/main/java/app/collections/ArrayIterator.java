/*
 * Read-only iterator whose source is fixed by the constructor used: a BaseList (kind 0), an Object
 * array (kind 1), or a fresh iterator taken from a DropSequence (kind 2). For kinds 0 and 1, index
 * walks forward from 0. For kind 2 it counts down the elements still to skip, and those are
 * discarded lazily on the first hasNext or next call. remove always throws.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import sequences.DropSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over a list (kind 0), an array (kind 1), or another iterator
 * after skipping its first {@code index} elements (kind 2).
 */
public class ArrayIterator implements Iterator, KMappedMarker {

    public final int kind;
    public final Object source;
    /**
     * Holds the position of the next element for kinds 0 and 1. For kind 2 it holds the number of
     * leading elements still to discard, reaching 0 once skipping is done.
     */
    public int index;

    public ArrayIterator(Object[] array) {
        kind = 1;
        Intrinsics.checkNotNullParameter(array, "array");
        this.source = array;
    }

    @Override
    public final boolean hasNext() {
        return switch (kind) {
            case 0 -> index < ((BaseList) source).getSize();
            case 1 -> index < ((Object[]) source).length;
            // Each pass discards one element and decrements index. With a skip of 2 over a, b, c,
            // the first call consumes a and b and then reports true for c.
            default -> {
                while (true) {
                    Iterator iterator = (Iterator) source;
                    if (this.index <= 0 || !iterator.hasNext()) {
                        yield iterator.hasNext();
                    }
                    iterator.next();
                    this.index--;
                }
            }
        };
    }

    @Override
    public final Object next() {
        return switch (kind) {
            case 0 -> {
                if (!hasNext()) throw new NoSuchElementException();
                int i = index++;
                yield ((BaseList) source).get(i);
            }
            case 1 -> {
                try {
                    // index++ yields the old value and then advances. On overflow the catch
                    // restores it, so repeated calls keep failing at the same position instead of
                    // drifting.
                    yield ((Object[]) source)[index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
            default -> {
                while (true) {
                    Iterator iterator = (Iterator) source;
                    if (this.index <= 0 || !iterator.hasNext()) {
                        // If the source runs out during skipping, this next call lets the wrapped
                        // iterator throw its own exception.
                        yield iterator.next();
                    }
                    iterator.next();
                    this.index--;
                }
            }
        };
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public ArrayIterator(BaseList list) {
        kind = 0;
        this.source = list;
    }

    public ArrayIterator(DropSequence sequence) {
        kind = 2;
        // The iterator is created once, here, and the sequence's count becomes the initial skip
        // budget.
        source = sequence.sequence.iterator();
        index = sequence.count;
    }
}
