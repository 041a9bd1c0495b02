/*
 * Factory handed to PoolFactory.createPool to create the objects its pool holds.
 */
package app.ui.pool;

public interface ObjectFactory {
   Object createObject();
}
