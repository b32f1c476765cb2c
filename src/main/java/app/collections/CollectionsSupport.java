package app.collections;

import java.util.AbstractList;

/** Read-only list whose size comes from {@link #getSize()}. */
public abstract class CollectionsSupport extends AbstractList<Object> {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
