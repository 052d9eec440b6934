/*
 * Holds the one SimpleCache that the exoplayer data sources share, created lazily by
 * Companion.getInstance in the SDK cache directory with an evictor built from maxCacheSize.
 */
package cloud.ixmerio.sdk.exoplayer;

import android.content.Context;

import cloud.ixmerio.sdk.common.IxmeRioCommon;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public final class SimpleCacheSingleton {
   private static SimpleCacheSingleton instance;
   public static final Companion Companion = new Companion();
   private final CustomLeastRecentlyUsedCacheEvictor customEvictor;
   private final SimpleCache simpleCache;

   /**
    * SimpleCache allows only one instance per directory at a time, so objects should come from
    * getInstance rather than this constructor.
    */
   public SimpleCacheSingleton(Context context, long maxCacheSize) {
      super();
      this.customEvictor = new CustomLeastRecentlyUsedCacheEvictor(maxCacheSize);
      this.simpleCache = new SimpleCache(IxmeRioCommon.getCacheDirectory(context), this.customEvictor, new StandaloneDatabaseProvider(context));
   }

   public final SimpleCache getSimpleCache() {
      return this.simpleCache;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * The first call fixes the context and maxCacheSize; later calls return that instance and
       * ignore their arguments, e.g. a call with a larger size still gets the first size.
       */
      public final synchronized SimpleCacheSingleton getInstance(Context context, long maxCacheSize) {
         SimpleCacheSingleton singleton = SimpleCacheSingleton.instance;
         if (singleton == null) {
            synchronized (SimpleCacheSingleton.class) {
               singleton = SimpleCacheSingleton.instance;
               if (singleton == null) {
                  singleton = new SimpleCacheSingleton(context, maxCacheSize);
                  SimpleCacheSingleton.instance = singleton;
               }
            }
         }
         return singleton;
      }
   }
}
