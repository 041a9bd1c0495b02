/*
 * Builds object pools. Each pool wraps a new SimplePool of the given maximum size together with
 * the caller's factory and one shared CrashReportPolicy.
 */
package app.ui.pool;

import app.crashreport.CrashReportPolicy;
import app.objectpool.ObjectPool;
import app.pools.SimplePool;

public abstract class PoolFactory {
   public static final CrashReportPolicy policy = new CrashReportPolicy(20);

   public static ObjectPool createPool(int maxSize, ObjectFactory factory) {
      SimplePool pool = new SimplePool(maxSize);
      return new ObjectPool(pool, factory, policy);
   }
}
