package ralroto.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A simple cache that keeps each entry for a fixed expiration time.
 * On every <code>put</code>, <code>get</code> or <code>remove</code> call,
 * expired entries are removed and disposed if the cleanup period has elapsed.
 */

public class CacheMap<K, V> {

    public static final String WARNING_API_NOT_SUPPORTED =
            "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE " +
                    "NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    String name;
    long expiration;
    long period;
    HashMap<Object, Entry> map;

    long nextClean = 0;

    LogStream log;

    class Entry {
        V value;
        long expiration;

        Entry(V value, long expiration) {
            this.value = value;
            this.expiration = expiration;
        }
    }

    /**
     * The expiration and cleanup period are given
     * in seconds.
     */

    public CacheMap(String name, long expiration, long period) {
        this.name = name;
        // Seconds are converted to milliseconds: an expiration of 600 becomes 600000.
        this.expiration = expiration * 1000;
        this.period = period * 1000;
        this.map = new HashMap<>();

        this.log = LogStream.getInstance();
    }

    /**
     * This method may be overridden to
     * dispose cache objects properly.
     */

    protected void dispose(V val) {
    }

    void clean() {
        // nextClean starts at 0, so the first call scans. After that, scans happen at most once
        // per period and only when the cache is used. Until a scan runs, get can return an entry
        // past its expiration.
        if (System.currentTimeMillis() <= this.nextClean) {
            return;
        }

        if (LogStream.level >= 4) {
            this.log.println(this.name + ": checking for expired entries ...");
        }

        Map.Entry<Object, CacheMap<K, V>.Entry> me;
        CacheMap<K, V>.Entry e;
        Iterator<Map.Entry<Object, CacheMap<K, V>.Entry>> iter = this.map.entrySet().iterator();
        int n = this.map.size();

        while (iter.hasNext()) {
            me = iter.next();
            e = me.getValue();
            if (System.currentTimeMillis() > e.expiration) {
                // Removal goes through the iterator; removing from the map directly during the
                // loop would throw ConcurrentModificationException.
                iter.remove();
                if (LogStream.level >= 4) {
                    // Only String keys are printed in the log.
                    String k = (me.getKey() instanceof String) ? ": " + me.getKey() : "";
                    this.log.println(this.name + ": disposing entry" + k);
                }
                this.dispose(e.value);
            }
        }

        this.nextClean = System.currentTimeMillis() + this.period;
        n -= this.map.size();
        if (LogStream.level >= 4 && n > 0) {
            this.log.println(this.name + ": " + n + " entries disposed: size=" + this.map.size());
        }
    }

    /**
     * Return the value from the cache by key. This call will also check and clean
     * the table if the clean period has elapsed.
     */

    public V get(K key) {
        V ret = null;
        CacheMap<K, V>.Entry e;

        this.clean();

        e = this.map.get(key);
        if (e != null) {
            ret = e.value;
        }
        return ret;
    }

    /**
     * Put the object and key into the table. The entry expires
     * at now plus the expiration time. A replaced value is disposed,
     * unless it is the value put again, and returned. This call will also check and clean
     * the table if the clean period has elapsed.
     */

    public V put(K key, V val) {
        V ret = null;
        CacheMap<K, V>.Entry e;

        this.clean();

        // Replacing a key resets its expiration to now plus the full expiration time.
        e = this.map.put(key, new Entry(val, System.currentTimeMillis() + this.expiration));
        if (e != null) {
            ret = e.value;
            if (e.value != val) {
                this.dispose(e.value);
            }
        }

        return ret;
    }

    /**
     * Remove the specified key from the cache. This call will also check and clean
     * the table if the clean period has elapsed.
     */

    public V remove(K key) {
        V ret = null;
        CacheMap<K, V>.Entry e;

        this.clean();

        e = this.map.remove(key);
        if (e != null) {
            // The returned value has already been passed to dispose.
            this.dispose(e.value);
            ret = e.value;
        }

        return ret;
    }

    /**
     * The count includes expired entries that have not been scanned out yet.
     */
    public int size() {
        return this.map.size();
    }
}
