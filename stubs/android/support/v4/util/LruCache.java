// Stands in for the Android support library's android.support.v4.util.LruCache (not served on Maven
// Central): the same least-recently-used cache the platform's android.util.LruCache keeps.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) { super(maxSize); }
}
