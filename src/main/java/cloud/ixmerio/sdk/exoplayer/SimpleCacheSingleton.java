package cloud.ixmerio.sdk.exoplayer;

import android.content.Context;

import cloud.ixmerio.sdk.common.IxmeRioCommon;

import k.b.a.c.r4.c;
import k.b.a.c.z4.w0.r_2;

/**
 * Holds one cache per process, so all players share the same directory and size limit.
 */
public final class SimpleCacheSingleton {
   private static SimpleCacheSingleton instance;
   public static final Companion Companion = new Companion();
   private final CustomLeastRecentlyUsedCacheEvictor customEvictor;
   private final r_2 simpleCache;

   public SimpleCacheSingleton(Context context, long maxCacheSize) {
      super();
      this.customEvictor = new CustomLeastRecentlyUsedCacheEvictor(maxCacheSize);
      // The evictor gets maxCacheSize as its limit, and the cache lives in the SDK cache
      // directory.
      this.simpleCache = new r_2(IxmeRioCommon.Companion.getCacheDirectory(context), this.customEvictor, new c(context));
   }

   public final r_2 getSimpleCache() {
      return this.simpleCache;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Only the first call's context and maxCacheSize are used. Later calls get the existing
       * instance whatever size they pass.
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
