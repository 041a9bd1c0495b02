/*
 * Joins the indexed queue and Disposable contracts in one type.
 */
package app.util.queue;

import app.disposable.Disposable;

public interface CloseableIndexedQueue extends IndexedQueue, Disposable {
}
