/*
 * Callback that receives one element at a time and returns nothing.
 */
package ro.fentara.forddashcam.utils.iterator;

public interface ForEach_Void<T> {
	  void next(T element);
}
