/*
 * An iterator over nothing: hasNext is always false, next returns null instead of throwing, and
 * remove throws IllegalStateException.
 */
package ro.fentara.forddashcam.utils.iterator;

import java.util.Iterator;

public class EmptyIterator<T> implements Iterator<T> {
    @Override
    public void remove() {
        throw new IllegalStateException("Nothing to remove on an empty iterator.");
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next(){
        return null;
    }
}
