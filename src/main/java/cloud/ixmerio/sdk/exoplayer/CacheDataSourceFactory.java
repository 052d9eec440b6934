package cloud.ixmerio.sdk.exoplayer;

import android.content.Context;

import k.b.a.c.z4.d0_2;
import k.b.a.c.z4.g0_2;
import k.b.a.c.z4.w0.c;
import k.b.a.c.z4.w0.d;
import k.b.a.c.z4.w0.r_2;
import k.b.a.c.z4.w_2;

/**
 * Every source it creates uses the one process-wide cache. maxCacheSize only counts on the first
 * call that builds that cache.
 */
public final class CacheDataSourceFactory implements w_2.a {
   private final Context context;
   private final d0_2.a defaultDatasourceFactory;
   private final long maxCacheSize;
   private final long maxFileSize;

   public CacheDataSourceFactory(Context context, d0_2.a defaultDatasourceFactory, long maxCacheSize, long maxFileSize) {
      super();
      this.context = context;
      this.defaultDatasourceFactory = defaultDatasourceFactory;
      this.maxCacheSize = maxCacheSize;
      this.maxFileSize = maxFileSize;
   }

   @Override
   public w_2 createDataSource() {
      r_2 cache = SimpleCacheSingleton.Companion.getInstance(this.context, this.maxCacheSize).getSimpleCache();
      // Each call wraps a fresh upstream source from the default factory around the same shared
      // cache.
      return new d(cache, this.defaultDatasourceFactory.createDataSource(), new g0_2(), new c(cache, this.maxFileSize), 3, null);
   }
}
