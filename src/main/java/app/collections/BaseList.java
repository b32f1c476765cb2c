/*
 * Read-only list base whose subclasses supply getSize and get. Iteration goes through an
 * ArrayIterator over this list, and toString renders each element through MappedFunction(0, this)
 * into bracketed, comma-separated text.
 */
package app.collections;

import java.util.Iterator;

/** Read-only list: iterated by ArrayIterator, printed element by element through MappedFunction. */
public abstract class BaseList extends AbstractCollectionBase {

    @Override
    public abstract Object get(int index);

    @Override
    public Iterator<Object> iterator() {
        return new ArrayIterator(this);
    }

    @Override
    public String toString() {
        MappedFunction render = new MappedFunction(0, this);
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < getSize(); i++) {
            // The separator goes before every element but the first, so an empty list prints [].
            if (i > 0) text.append(", ");
            text.append(render.invoke(get(i)));
        }
        return text.append(']').toString();
    }
}
