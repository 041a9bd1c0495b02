/*
 * Minimal queue contract: offer, poll, clear and an emptiness check.
 */
package app.util.queue;

public interface BasicQueue {
   void clear();

   boolean isEmpty();

   boolean offer(Object value);

   Object poll();
}
