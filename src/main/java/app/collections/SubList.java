/*
 * Fixed-size window over a BaseList that maps index i to source index fromIndex + i, with the size
 * computed once at construction.
 */
package app.collections;

import common.CommonUtils;

import java.util.RandomAccess;

public final class SubList extends BaseList implements RandomAccess {

    public final BaseList source;
    public final int fromIndex;
    public final int size;

    public SubList(BaseList source, int fromIndex, int toIndex) {
        this.source = source;
        this.fromIndex = fromIndex;
        // Bounds are checked against the source size only at construction, and the final size
        // field is never recomputed.
        CommonUtils.checkRangeIndexes(fromIndex, toIndex, source.getSize());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int getSize() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.size);
        }
        // For example, with fromIndex 3, index 2 reads source element 5.
        return this.source.get(index + this.fromIndex);
    }
}
