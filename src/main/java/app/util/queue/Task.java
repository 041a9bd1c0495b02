/*
 * A Callable marked as a Task; it adds no methods of its own.
 */
package app.util.queue;

import java.util.concurrent.Callable;

public interface Task extends Callable {
}
