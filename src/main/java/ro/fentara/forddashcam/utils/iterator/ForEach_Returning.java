/*
 * Callback that produces one value of type T for an index.
 */
package ro.fentara.forddashcam.utils.iterator;

public interface ForEach_Returning<T> {
	  T next(int index);
}
