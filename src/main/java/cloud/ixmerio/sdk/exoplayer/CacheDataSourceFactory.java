/*
 * Factory for player data sources that read through a process-wide disk cache and fill it from the
 * default upstream source.
 */
package cloud.ixmerio.sdk.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public final class CacheDataSourceFactory implements DataSource.Factory {
   private final Context context;
   private final DefaultDataSource.Factory defaultDatasourceFactory;
   private final long maxCacheSize;
   private final long maxFileSize;

   public CacheDataSourceFactory(Context context, DefaultDataSource.Factory defaultDatasourceFactory, long maxCacheSize, long maxFileSize) {
      super();
      this.context = context;
      this.defaultDatasourceFactory = defaultDatasourceFactory;
      this.maxCacheSize = maxCacheSize;
      this.maxFileSize = maxFileSize;
   }

   @Override
   public DataSource createDataSource() {
      // maxCacheSize only matters on the first call that builds the singleton; later factories
      // with another size still get the original cache.
      SimpleCache cache = SimpleCacheSingleton.Companion.getInstance(this.context, this.maxCacheSize).getSimpleCache();
      // Flags value 3 combines FLAG_BLOCK_ON_CACHE and FLAG_IGNORE_CACHE_ON_ERROR; maxFileSize is
      // the sink's fragment size, so cached data is split into files of at most that many bytes.
      return new CacheDataSource(cache, this.defaultDatasourceFactory.createDataSource(), new FileDataSource(), new CacheDataSink(cache, this.maxFileSize), 3, null);
   }
}
