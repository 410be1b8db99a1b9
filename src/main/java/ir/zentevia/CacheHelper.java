package ir.zentevia;

/**
 * Caching settings of the ad library: the default cache timeout and whether ads are cached on
 * disk and in memory.
 */
public final class CacheHelper {

    /**
     * The timeout is 0 until it is set. Both caches are on until turned off.
     */
    private static int defaultCacheTimeout;
    private static boolean diskCachingEnabled = true;
    private static boolean memoryCachingEnabled = true;

    public static void setDefaultCacheTimeout(int defaultTimeout) {
        defaultCacheTimeout = defaultTimeout;
    }

    public static void setDiskCachingEnabled(boolean isEnabled) {
        diskCachingEnabled = isEnabled;
    }

    public static void setMemoryCachingEnabled(boolean isEnabled) {
        memoryCachingEnabled = isEnabled;
    }
}
