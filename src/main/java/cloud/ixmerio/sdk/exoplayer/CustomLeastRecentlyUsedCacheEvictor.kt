package cloud.ixmerio.sdk.exoplayer

import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor

/**
 * The replay cache's evictor: drops the least recently used spans once the cache passes
 * [maxBytes].
 */
class CustomLeastRecentlyUsedCacheEvictor(maxBytes: Long) : CacheEvictor by LeastRecentlyUsedCacheEvictor(maxBytes)
