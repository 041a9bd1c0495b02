/*
 * Adds peekAt, which returns an int for an index, to the basic queue.
 */
package app.util.queue;

public interface IndexedQueue extends BasicQueue {
   int peekAt(int index);
}
